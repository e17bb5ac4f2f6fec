/*
 * Starts the game. The constructor stores the MIDlet in a static field that quit uses, and
 * startApp runs a launch-based trial check once per run before it shows the game canvas.
 */
package miretro;

import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main MIDlet class for Sky Force game.
 */
public class SkyMIDlet extends MIDlet {
    GameScreen gameCanvas = new GameScreen(this);

    protected void startApp() throws MIDletStateChangeException {
        // The flag is static, so a startApp that follows pauseApp skips the check.
        if (!isMasTrialStarted) {
            // When the trial has expired, startApp returns without showing the canvas.
            if (TrialOnLaunches.expirationOnLaunches(this))
                return;
            else {
                isMasTrialStarted = true;
                TrialOnLaunches.setIsCheckedExpiration();
            }
        }
        startGame();
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void destroyApp(boolean unconditional) {
    }
    public void pauseApp() {
    }

    public void startGame() {
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    public SkyMIDlet() {
        instance = this;
    }

    // Licensing state — set to true once trial check passes
    private static boolean isMasTrialStarted = false;
    static SkyMIDlet instance;
}
