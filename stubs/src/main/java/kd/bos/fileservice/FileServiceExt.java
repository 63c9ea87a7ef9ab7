// Stand-in for the host platform: the real path of an attachment is its url with forward slashes.
package kd.bos.fileservice;

public class FileServiceExt {

    public String getRealPath(String url) {
        return url.replace('\\', '/');
    }
}
