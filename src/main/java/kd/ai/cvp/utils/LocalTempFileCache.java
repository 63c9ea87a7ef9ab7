/*
 * Stores streams as files in one folder under java.io.tmpdir, using each id directly as the file
 * name. Saves create the folder on demand and overwrite an existing file, reads reopen the file by
 * id, and removal only logs failures. OcrControlUtils.splitPdfNew writes its PDF pieces here and
 * returns the ids for later reads.
 */
package kd.ai.cvp.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 本地临时文件缓存：文件保存在 java.io.tmpdir 下的 cvp-local-temp 目录，按 id 存取
 */
public final class LocalTempFileCache {

    private static final Log logger = LogFactory.getLog(LocalTempFileCache.class);

    private static final String FOLDER_NAME = "cvp-local-temp";

    private LocalTempFileCache() {
    }

    /**
     * 保存流为本地临时文件，返回新的 id
     */
    public static String saveToLocalTempPath(InputStream in) throws IOException {
        // A UUID without dashes gives a 32-character hex name.
        return saveToLocalTempPath(in, UUID.randomUUID().toString().replace("-", ""));
    }

    /**
     * 以指定 id 保存流为本地临时文件（已存在时覆盖），返回该 id
     */
    public static String saveToLocalTempPath(InputStream in, String id) throws IOException {
        // Creating the folder on every save means a cleared temp directory does not break later
        // writes.
        Files.createDirectories(folder().toPath());
        Files.copy(in, pathOf(id), StandardCopyOption.REPLACE_EXISTING);
        return id;
    }

    /**
     * 读取临时文件，返回支持 mark/reset 的缓冲流
     */
    public static InputStream getInputStream(String id) throws IOException {
        return new BufferedInputStream(Files.newInputStream(pathOf(id)));
    }

    /**
     * 删除临时文件，失败时只记录日志
     */
    public static void remove(String id) {
        if (id == null || id.isEmpty()) {
            return;
        }
        try {
            Files.deleteIfExists(pathOf(id));
        } catch (IOException | RuntimeException e) {
            logger.warn("删除本地临时文件失败：{}", id, e);
        }
    }

    /**
     * 批量删除临时文件
     */
    public static void batchRemove(List<String> ids) {
        if (ids == null) {
            return;
        }
        for (String id : ids) {
            remove(id);
        }
    }

    private static File folder() {
        // The tmpdir property is read on each call, so ids resolve to the same folder only while
        // that property stays unchanged.
        return new File(System.getProperty("java.io.tmpdir"), FOLDER_NAME);
    }

    private static Path pathOf(String id) {
        return new File(folder(), id).toPath();
    }
}
