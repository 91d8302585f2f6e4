import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: makes the game canvas once, shows it and runs it on its own thread. */
public final class MP extends MIDlet {
    public static FontUtil main;
    public static MP midlet;
    public static byte replic;
    public static byte aimtype;
    public static byte sound;
    /** True while the phone has paused the application. */
    public static boolean canvasHidden;

    /** True once the sound question and the logos have been shown. */
    public boolean introShown;

    protected void startApp() {
        canvasHidden = false;
        // startApp runs again on every resume. The canvas and its thread are made only on the
        // first call, while main is still null.
        if (main == null) {
            midlet = this;
            main = new FontUtil();
            Display.getDisplay(this).setCurrent(main);
            new Thread(main).start();
        }
    }

    protected void pauseApp() {
        canvasHidden = true;
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
