package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * One lcdui Image, made only by the static factories.
 */
public final class Image2 {

    /**
     * Entries are never removed, so every image loaded through loadCached stays in memory. A
     * failed load caches its 1x1 placeholder too.
     */
    private static Hashtable cache = new Hashtable();

    final Image image;

    private Image2(Image image) {
        this.image = image;
    }

    /**
     * Loads a resource image; a missing leading "/" is added. On failure the error is shown and
     * a 1x1 image is returned, never null.
     */
    public static Image2 load(String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        try {
            return new Image2(Image.createImage(path));
        } catch (Exception e) {
            XTools.showError("Image2.load " + path, e);
            return create(1, 1);
        }
    }

    /** load through a cache: the same path gives the same object. */
    public static Image2 loadCached(String path, boolean flag) {
        // The key is the path as passed in, before load adds the leading "/". "a.png" and "/a.png"
        // therefore become two separate entries.
        Image2 img = (Image2) cache.get(path);
        if (img == null) {
            img = load(path);
            cache.put(path, img);
        }
        return img;
    }

    /** A mutable w x h image. */
    public static Image2 create(int w, int h) {
        return new Image2(Image.createImage(w, h));
    }

    public static Image2 fromArgb(int[] argb, int w, int h, boolean alpha) {
        return new Image2(Image.createRGBImage(argb, w, h, alpha));
    }

    /** steps colours from "from" to "to", interpolated per channel, first = from, last = to. */
    public static int[] createGradient(int steps, int from, int to) {
        int[] colors = new int[steps];
        for (int i = 0; i < steps; i++) {
            int c = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = (from >> shift) & 0xFF;
                int b = (to >> shift) & 0xFF;
                // With one step the colour is just "from". For example, 3 steps from 0x000000 to
                // 0x0000FF give blue values 0, 127 and 255. Only bits 0..23 are built, so the
                // alpha byte is always 0.
                int v = steps > 1 ? a + (b - a) * i / (steps - 1) : a;
                c |= v << shift;
            }
            colors[i] = c;
        }
        return colors;
    }

    /** Ignored: images are never scaled. */
    public static void setSmoothing(boolean on) {
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    /** A Graphics2 over this (mutable) image. */
    public Graphics2 getGraphics() {
        // lcdui gives a Graphics only for mutable images. An Image2 made by load throws
        // IllegalStateException here.
        return new Graphics2(image.getGraphics(), image.getWidth(), image.getHeight());
    }
}
