/*
 * Stand-in for the GigaGet downloader's us.shandian.giga.util.Utility (outside library, not served
 * by any registry): only the verbose-log switch that MTDownloader sets.
 */
package us.shandian.giga.util;

public class Utility {
    /* when true, the download missions log each step */
    public static boolean DEBUG = false;
}
