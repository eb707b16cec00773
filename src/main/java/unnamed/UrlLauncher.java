/*
 * Opens a URL through the MIDlet's platformRequest, either on the calling thread or on a worker
 * thread that the caller polls. It also offers display, exit and application-property helpers. The
 * shared instance is XMIDlet.game; openUrl calls its requestUrl, which runs run() and then reads
 * the result field that run() wrote.
 */
package unnamed;

import com.jalsatix.midlet.XMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class UrlLauncher implements Runnable {

 private XMIDlet midlet;

 private boolean asyncMode;

 private boolean soundPaused;

 private int result;

 private String url;

 public Thread worker;

 public Game busyIndicator;

    /**
     * setUseSystemFont only matters if XFont.getInstance has not run yet, because the first font
     * instance is cached. A result of -1 means no answer yet.
     */
    public UrlLauncher(XMIDlet midlet) {
        asyncMode = false;
        soundPaused = false;
        result = -1;
        url = "";
        this.midlet = midlet;
        Image2.setSmoothing(false);
        XFont.setUseSystemFont(true);
        Input.setViewport(false, -1, -1);
        Input.setFullscreen(false);
        Input.setFlags(false, false, false);
        Input.setBackground(null, null);
        Input.setSmooth(true);
        Input.setClipping(true);
        Input.setSize(true, 176, 208);
    }

    public static Display getDisplay() {
        return Display.getDisplay(XMIDlet.game.midlet);
    }

    public static void exitApp() {
        getDisplay().setCurrent(null);
        XMIDlet.game.midlet.destroyApp(true);
    }

    /**
     * A missing property comes back as an empty string, not null.
     */
    public static String getAppProperty2(String key) {
        String value = ((MIDlet) XMIDlet.game.midlet).getAppProperty(key);

        if (value == null) {
            value = "";
        }

        return value;
    }

    public static boolean openUrl(String url, boolean asyncMode) {
        if (asyncMode) {
            Game.stop();
        }

        System.out.println("[URL] = " + url);

        final boolean opened = XMIDlet.game.requestUrl(url, asyncMode);

        if (opened) {
            Game.stop();
        }

        return opened;
    }

    /**
     * In async mode the caller sleeps in 500 ms steps until run() replaces -1 in result. An async
     * request then returns true even if platformRequest failed, while a synchronous one returns
     * true only on success.
     */
    private boolean requestUrl(String url, boolean async) {
        this.url = url;
        result = -1;

        if (async) {
            Thread worker = new Thread(this);
            worker.start();
            while (result == -1) {
                XTools.sleep(500L);
            }
        } else {
            if (soundPaused) {
                Input.setPaused(false);
            }
            run();
            if (soundPaused) {
                Input.setPaused(true);
            }
        }
        if (result == 1) {
            return true;
        } else {
            return async;
        }
    }

    public final void run() {
        result = -1;
        boolean success = false;
        try {
            success = midlet.platformRequest(url);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (success) {
            result = 1;
        } else {
            result = 0;
        }
    }

    public static boolean isAppActive() {
        return XMIDlet.game.soundPaused;
    }
}
