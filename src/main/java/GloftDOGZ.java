// The MIDlet: shows the game's canvas (GameState), starts its frame loop and holds the clock.
// Public with a public constructor because the phone (or the emulator) creates it.
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftDOGZ extends MIDlet {
    static GloftDOGZ instance;
    static final Clock clock = new Clock();

    public GloftDOGZ() {
        instance = this;
    }

    protected void startApp() {
        clock.resume();
        // startApp runs again after each pause: the canvas and its thread are made once
        if (Display.getDisplay(this).getCurrent() == null) {
            GameState canvas = new GameState();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
        clock.pause();
    }

    protected void destroyApp(boolean unconditional) {
        DataReader.stopSound(0);
    }
}
