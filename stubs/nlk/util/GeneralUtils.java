// Stand-in for the host server's class: its log.
package nlk.util;

public class GeneralUtils {

    public static void log(String msg, String srmn) {
        System.out.println(srmn + " " + msg);
    }
}
