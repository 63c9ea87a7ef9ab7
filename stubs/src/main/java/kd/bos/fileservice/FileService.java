// Stand-in for the host platform: attachments are local files (a url is a path, relative to the working folder).
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class FileService {
    private final FileServiceExt ext = new FileServiceExt();

    /** True when the url names an existing regular file. */
    public boolean exists(String url) {
        return url != null && new File(url).isFile();
    }

    /** Opens the file; a KDException with BosErrorCode.downloadFailed when that fails. */
    public InputStream getInputStream(String path) {
        try {
            return new FileInputStream(path);
        } catch (IOException e) {
            KDException ke = new KDException(BosErrorCode.downloadFailed);
            ke.initCause(e);
            throw ke;
        }
    }

    public FileServiceExt getFileServiceExt() {
        return ext;
    }
}
