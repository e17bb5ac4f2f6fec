/*
 * Plays one seven-frame explosion at a point: start arms it with a duration, and each update picks
 * the frame from elapsed ticks, draws it 8 px above y, and deactivates it after duration ticks.
 */
package miretro;

import javax.microedition.lcdui.Image;

public class Explosion {

    static Image explosionImage = GameScreen.loadPackedImage("/r", 3400, 861);

    static final short[] frameRects = {
        /*  x:      y:   w:  h:  */
        152, 0, 18, 17,
        130, 0, 22, 22,
        55, 0, 25, 24,
        80, 0, 25, 24,
        28, 0, 27, 24,
        0, 0, 28, 24,
        105, 0, 25, 24
    };

    int x, y;
    int frame;
    int duration;
    int frameLength;
    boolean active;
    int timer;

    public Explosion() {
    }

    public void start(int x, int y, int duration) {
        this.x = x;
        this.y = y;
        active = true;
        this.duration = duration;
        // Integer division: for 14 each frame lasts 2 ticks, and any remainder stays on the last
        // frame; below 7, frameLength is 0 and every tick shows frame 6.
        frameLength = duration / 7;
    }

    public void update() {

        if (!active) {
            return;
        }

        if (timer < frameLength) {
            frame = 0;
        } else if (timer < frameLength * 2) {
            frame = 1;
        } else if (timer < frameLength * 3) {
            frame = 2;
        } else if (timer < frameLength * 4) {
            frame = 3;
        } else if (timer < frameLength * 5) {
            frame = 4;
        } else if (timer < frameLength * 6) {
            frame = 5;
        } else {
            frame = 6;
        }

        // The tick that reaches duration returns without drawing, so the explosion is drawn
        // duration times, for timer 0 to duration - 1.
        if (timer >= duration) {
            timer = 0;
            active = false;
            return;
        } else {
            timer++;
        }

        GameScreen.drawSprite(explosionImage, frame, x, y - 8, frameRects);

    }

}
