package com.ralnoro.visuals;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Finds the images of the visual components on the class path.
 */
public final class Resources {

    private Resources() {
    }

    /**
     * Returns the image of the file name (a class path resource, absolute or relative to this
     * package), or null when there is none.
     */
    public static ImageIcon getImageIcon(String filename) {
        if (filename == null) {
            return null;
        }
        // Class.getResource takes a relative name from this package and a name starting with '/'
        // from the class path root.
        URL url = Resources.class.getResource(filename);
        if (url == null) {
            // ClassLoader names take no leading slash, so it is stripped. A relative name is
            // looked up here from the class path root.
            url = Resources.class.getClassLoader().getResource(filename.startsWith("/") ? filename.substring(1) : filename);
        }
        return url == null ? null : new ImageIcon(url);
    }
}
