import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Lifecycle entry point; the static canvas lets the display survive pause and resume.
 */
public class Midlet extends MIDlet {
    public static Midlet instance;
    public static GameCanvas canvas;
    public static int startCount = 0;

    public void startApp() {
        // The first start builds and initialises the game; later starts only re-show the canvas.
        if (startCount == 0) {
            new GameCanvas(this).startThread();
            startCount++;
        } else {
            showCanvas();
        }
    }

    public void pauseApp() {
        notifyPaused();
    }

    public void destroyApp(boolean forced) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        // Cleared after notifyDestroyed so a later showCanvas builds a fresh canvas and thread.
        canvas = null;
    }

    public void registerInstance() {
        Midlet.instance = this;
    }

    public void showCanvas() {
        // Guards against a second canvas and a second game-loop thread on repeated calls.
        if (Midlet.canvas == null) {
            Midlet.canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(Midlet.canvas);
            new Thread(Midlet.canvas).start();
        }
    }

    public void initInstance() {
        registerInstance();
    }

    public void showGame() {
        showCanvas();
    }
}
