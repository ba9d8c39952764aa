package LordaVo;

import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Launches the game through MenuCanvas after a one-time trial check. exitApp works through the
 * static instance, so exitApp needs the constructor to have run.
 */
public class CatMID extends MIDlet {

    /** MIDlet's Canvas */
    private MenuCanvas canvas = new MenuCanvas();
    private static CatMID midletInstance;
    /**
     * This is static, so it outlives pause and resume cycles. startApp can be called again, but
     * the trial check runs only once per process.
     */
    private static boolean isMasTrialStarted = false;

    public CatMID() {
        // set the static reference to the current MIDlet instance
        CatMID.midletInstance = this;
    }

    protected void startApp() throws MIDletStateChangeException {

        // Check the launch trial only once
        if (!isMasTrialStarted) {
            // Check if the trial is expired
            if (TrialOnLaunches.expirationOnLaunches(this)) {
                // On expiry, startApp returns without calling startMainApp, so the game canvas is
                // not shown.
                return;
            } else {
                // set flag that the trial has been checked
                isMasTrialStarted = true;
                TrialOnLaunches.setIsCheckedExpiration();
            }
        }
        // Run main app start code
        startMainApp();
    }

    /**
     * Exits midlet.
     */
    public static void exitApp() {
        midletInstance.destroyApp(true);
        midletInstance.notifyDestroyed();
        // Clearing the reference means a second exitApp call throws NullPointerException.
        midletInstance = null;
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
    }

    /** Shows the canvas, creating it if needed. */
    public void startMainApp() {
        if (canvas == null) {
            canvas = new MenuCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }
}
