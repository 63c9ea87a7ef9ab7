// Stand-in for the host platform: no resource bundles, the given text is returned as is.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
