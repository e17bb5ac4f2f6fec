/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. The game asks for one
 * but calls none of its members, so it has none.
 */
package com.nokia.mid.ui;

/**
 * Has no members, unlike Nokia's DirectGraphics.
 */
public interface DirectGraphics {
}
