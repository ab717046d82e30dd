package com.jalrelin.voip.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

/**
 * Miscellaneous utility methods which do not fit anywhere else.
 */
public final class Util {
    private static final Logger log = LogUtil.get(Util.class);

    private Util() {
    }

    /**
     * Returns text version of local IP.
     *
     * @return
     */
    public static String getIntIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            log.log(Level.WARNING, "Failed to determine local IP address", e);
        }
        return null;
    }

    /**
     * Returns text version of external IP, or a message saying no internet.
     *
     * @return
     */
    public static String getExtIp() {
        String[] services = {
            "http://checkip.amazonaws.com",
            "http://icanhazip.com/",
            "http://ifconfig.me/ip"
        };

        BufferedReader rdr = null;
        for (String service : services) {
            try {
                rdr = new BufferedReader(new InputStreamReader(new URL(service).openStream()));
                String ip = rdr.readLine();
                if (ip != null) {
                    // Validate
                    InetAddress.getByName(ip);
                    return ip;
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "IP lookup service " + service + " failed.", e);
            } finally {
                safeClose(rdr);
            }
        }
        return "NO INTERNET";
    }

    /**
     * Closes a java.io.Closeable, while logging (only) any IOException (unlike
     * the Closeable.close() method, which forces the caller to catch the
     * exception).
     *
     * @param closeable
     */
    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                log.log(Level.FINER, "Close failed", e);
            }
        }
    }

    /**
     * Closes a java.lang.AutoCloseable, while logging (only) any Exception
     * (unlike the AutoCloseable.close() method, which forces the caller to catch
     * the exception).
     *
     * @param closeable
     */
    public static void safeClose(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                log.log(Level.FINER, "Close failed", e);
            }
        }
    }

    /**
     * Loads the image with the given name as a resource relative to this
     * class. This will block until the image has loaded.
     *
     * @param name
     * @return
     */
    public static Image getImage(String name) {
        Image image = Toolkit.getDefaultToolkit().createImage(Util.class.getResource(name));
        waitForImage(image);
        return image;
    }

    /**
     * Changes the transparency value in the image specified.
     *
     * @param img
     * @param alpha 0 is completely transparent; 255 is opaque
     * @param useExistingAlpha
     * @return
     */
    public static Image changeAlpha(Image img, int alpha, boolean useExistingAlpha) {
        int w = img.getWidth(null);
        int h = img.getHeight(null);

        int[] p = new int[w * h];
        PixelGrabber pg = new PixelGrabber(img, 0, 0, w, h, p, 0, w);
        try {
            pg.grabPixels();
        } catch (InterruptedException exception) {
            return null;
        }

        alpha = (alpha & 0xFF) << 24;
        if (useExistingAlpha) {
            // only change pixels which are not fully transparent
            for (int i = p.length - 1; i >= 0; i--) {
                if ((p[i] & 0xFF000000) != 0) {
                    p[i] = (p[i] & 0x00FFFFFF) | alpha;
                }
            }
        } else {
            for (int i = p.length - 1; i >= 0; i--) {
                p[i] = (p[i] & 0x00FFFFFF) | alpha;
            }
        }

        MemoryImageSource mis = new MemoryImageSource(w, h, ColorModel.getRGBdefault(), p, 0, w);
        return Toolkit.getDefaultToolkit().createImage(mis);
    }

    /**
     * Blocks until the image has completely loaded.
     *
     * @param img
     */
    public static void waitForImage(Image img) {
        MediaTracker mt = new MediaTracker(new JPanel());
        mt.addImage(img, 1);
        try {
            mt.waitForAll();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Centers a window on top of a parent component. If parent is null, centers
     * the window in the screen.
     *
     * @param window
     * @param parent
     */
    public static void centerWindow(Window window, Component parent) {
        parent = getParentWindow(parent);
        Point offset = new Point();
        Dimension parentSize;
        if (parent == null) {
            parentSize = Toolkit.getDefaultToolkit().getScreenSize();
        } else {
            parentSize = parent.getSize();
            offset = parent.getLocation();
        }

        window.setLocation(
                offset.x + (parentSize.width - window.getWidth()) / 2,
                offset.y + (parentSize.height - window.getHeight()) / 2
        );
    }

    /**
     * Polls up the component tree until a Window is located.
     *
     * @param c
     * @return null if no Window is found
     */
    public static Window getParentWindow(Component c) {
        while (c != null && !(c instanceof Window)) {
            c = c.getParent();
        }

        return (Window) c;
    }

    /**
     * Checks for equality between objects, handling objects which might be
     * null.
     *
     * @param obj1
     * @param obj2
     * @return the result of obj1.equals(obj2), taking into account null
     * value(s)
     */
    public static boolean equals(final Object obj1, final Object obj2) {
        if (obj1 == obj2) {
            return true;
        } else if (obj1 != null) {
            return obj1.equals(obj2);
        } else {
            return false;
        }
    }

    /**
     * Compares obj1 to obj2, handling objects which might be null; null sorts
     * first.
     *
     * @param <T>
     * @param obj1
     * @param obj2
     * @return the result of obj1.compareTo(obj2), taking into account null
     * value(s)
     */
    public static <T extends Comparable<T>> int compare(final T obj1, final T obj2) {
        if (obj1 == null) {
            return obj2 == null ? 0 : -1;
        } else if (obj2 == null) {
            return 1;
        } else {
            return obj1.compareTo(obj2);
        }
    }

    /**
     * Returns true if the string is null, empty or contains all whitespace.
     *
     * @param string
     * @return
     */
    public static boolean empty(String string) {
        if (string != null) {
            int len = string.length();
            for (int i = 0; i < len; i++) {
                if (string.charAt(i) > ' ') {
                    return false;
                }
            }
        }
        return true;
    }
}
