/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that fills the
 * whole screen. The emulator's default device already sends the Nokia key codes (arrows -1..-4,
 * select -5, soft keys -6 and -7) to keyPressed.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Accepts commands, unlike Nokia's FullCanvas, where addCommand throws IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
