// Stand-in for the host platform: temporary files in a folder under java.io.tmpdir instead of the file cache.
package kd.bos.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * A url is "tempfile/&lt;uuid&gt;/&lt;name&gt;"; the file is &lt;tmpdir&gt;/kd-tempfilecache/&lt;uuid&gt;/&lt;name&gt;.
 * The expiry time is not used.
 */
public class TempFileCache {
    private static final String PREFIX = "tempfile/";
    private final File root = new File(System.getProperty("java.io.tmpdir"), "kd-tempfilecache");

    /** Copies the stream to a new file and returns its url. */
    public String saveAsUrl(String name, InputStream in, int seconds) {
        String id = UUID.randomUUID().toString();
        File dir = new File(root, id);
        try {
            Files.createDirectories(dir.toPath());
            Files.copy(in, new File(dir, name).toPath());
        } catch (IOException e) {
            throw new RuntimeException("临时文件保存失败: " + name, e);
        }
        return PREFIX + id + "/" + name;
    }

    /** True only for a url of this cache whose file exists. */
    public boolean exists(String url) {
        File f = fileOf(url);
        return f != null && f.isFile();
    }

    /** Opens the file; a KDException with BosErrorCode.downloadFailed when that fails. */
    public InputStream getInputStream(String url) {
        File f = fileOf(url);
        try {
            if (f == null) {
                throw new IOException("not a temp file url: " + url);
            }
            return new FileInputStream(f);
        } catch (IOException e) {
            KDException ke = new KDException(BosErrorCode.downloadFailed);
            ke.initCause(e);
            throw ke;
        }
    }

    /** Deletes the file and its folder. */
    public void remove(String url) {
        File f = fileOf(url);
        if (f != null) {
            f.delete();
            f.getParentFile().delete();
        }
    }

    private File fileOf(String url) {
        if (url == null || !url.startsWith(PREFIX)) {
            return null;
        }
        return new File(root, url.substring(PREFIX.length()));
    }
}
