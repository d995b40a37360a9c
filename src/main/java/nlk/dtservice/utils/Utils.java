/*
 * Holds one shared constant, a MIME type string.
 */
package nlk.dtservice.utils;

public class Utils {

    public static final String DT_MIMETYPE = "x-nlk-dt/thread";
}
