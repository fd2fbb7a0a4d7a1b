/*
 * Supplies HTML snippets for building the application's HTML text: line and paragraph breaks,
 * colour font tags, and file links and images. Image paths are resolved once, at class
 * initialisation, against Boot.HOME_DIR.
 */
package com.pelvelia.ui;

import com.pelvelia.start.Boot;

import java.io.File;

public class Tags {
    public static final String NEW_LINE = "<br>";
    public static final String PARA = "<p>";
    public static final String HR = "<hr>";
    public static final String FONT_NAVY = "<font color=\"#000080\">";
    public static final String FONT_WARN = "<font color=\"#800000\">";
    public static final String FONT_CLOSE = "</font>";

    public static String getHref(String href, String text) {
        return "<a href=\"file://" + href + "\" >" + text + "</a>";
    }

    public static String getCertImage() {
        return "<img src=\"file:///" + certImage + "\" align=\"middle\" >";
    }

    /**
     * Wraps the zoom image, without a border, in a link to the given file path.
     */
    public static String getViewImage(String href) {
        return "<a href=\"file://" + href + "\" ><img src=\"file:///" +
                viewImage + "\" border=0 ></a>";
    }

    public static String getLogImage() {
        return "<center><img src=\"file:///" +
                logImage + "\"  ></center>";
    }

    /**
     * Static fields declared below the methods are still set before any of those methods can be
     * called from outside, because class initialisation runs first.
     */
    private static String certImage =
            new File(Boot.HOME_DIR,
                     "log/world_cert.gif").toString();
    private static String viewImage =
            new File(Boot.HOME_DIR,
                     "log/Zoom24.gif").toString();
    private static String logImage =
            new File(Boot.HOME_DIR,
                     "log/log.jpg").toString();

}
