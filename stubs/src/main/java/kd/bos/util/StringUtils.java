// Stand-in for the host platform: the empty text.
package kd.bos.util;

public class StringUtils {

    public static String getEmpty() {
        return "";
    }
}
