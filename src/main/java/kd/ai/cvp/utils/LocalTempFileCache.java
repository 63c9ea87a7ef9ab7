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
        return saveToLocalTempPath(in, UUID.randomUUID().toString().replace("-", ""));
    }

    /**
     * 以指定 id 保存流为本地临时文件（已存在时覆盖），返回该 id
     */
    public static String saveToLocalTempPath(InputStream in, String id) throws IOException {
        File folder = folder();
        if (!folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory()) {
            throw new IOException("cannot create temp folder: " + folder);
        }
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
        return new File(System.getProperty("java.io.tmpdir"), FOLDER_NAME);
    }

    /** id 中除字母、数字、下划线和横线外的字符替换为下划线，文件不会落到目录之外 */
    private static Path pathOf(String id) throws IOException {
        if (id == null || id.isEmpty()) {
            throw new IOException("empty temp file id");
        }
        String name = id.replaceAll("[^\\p{L}\\p{N}_-]", "_");
        return new File(folder(), name).toPath();
    }
}
