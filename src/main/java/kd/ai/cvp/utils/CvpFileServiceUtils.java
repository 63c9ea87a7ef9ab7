/*
 * Moves files between the attachment file service and the shared temporary file cache.
 * attFile2TempFile checks that an attachment exists, streams it into the cache and returns the
 * cache url; saveFile stores raw bytes the same way, and getFileIn reads a cached file back. Every
 * cached file is kept for TEMP_FILE_SECONDS, and a missing file is reported as a KDBizException
 * with code 40002.
 */
package kd.ai.cvp.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 文件服务工具：附件转临时文件、临时文件存取
 */
public final class CvpFileServiceUtils {

    private static final Log logger = LogFactory.getLog(CvpFileServiceUtils.class);

    private static final String APPID = "ai-cvp-mservice";

    /** 临时文件有效期（秒） */
    private static final int TEMP_FILE_SECONDS = 7200;

    private CvpFileServiceUtils() {
    }

    /**
     * 附件复制到临时文件缓存，返回临时文件 url
     */
    public static String attFile2TempFile(String url) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        if (StringUtils.isEmpty(url) || !service.exists(url)) {
            throw fileNotExist();
        }
        String realPath = service.getFileServiceExt().getRealPath(url);
        // Keeps only the part after the last '/' or '\', so both separator styles work: a real
        // path "x/y\scan.pdf" gives "scan.pdf"; with no separator the max is -1 and the whole path
        // is kept.
        String fileName = realPath.substring(Math.max(realPath.lastIndexOf('/'), realPath.lastIndexOf('\\')) + 1);
        InputStream in = null;
        try {
            in = service.getInputStream(realPath);
            String tempUrl = tempFileCache().saveAsUrl(fileName, in, TEMP_FILE_SECONDS);
            logger.info("附件 {} 已转存为临时文件 {}", url, tempUrl);
            return tempUrl;
        } finally {
            // Runs even when saveAsUrl throws, so the attachment stream is closed on every path.
            StreamHandleUtils.closeResource(in);
        }
    }

    /**
     * 保存文件，返回其 url
     */
    public static String saveFile(StorageTypeEnum type, String name, byte[] bytes) {
        return tempFileCache().saveAsUrl(name, new ByteArrayInputStream(bytes), TEMP_FILE_SECONDS);
    }

    /**
     * 读取文件流，文件不存在时抛出 40002
     */
    public static InputStream getFileIn(StorageTypeEnum type, String url) {
        TempFileCache cache = tempFileCache();
        if (StringUtils.isEmpty(url) || !cache.exists(url)) {
            throw fileNotExist();
        }
        return cache.getInputStream(url);
    }

    private static TempFileCache tempFileCache() {
        return CacheFactory.getCommonCacheFactory().getTempFileCache();
    }

    /**
     * Returns rather than throws, so callers write "throw fileNotExist()"; the code 40002 is the
     * same one IeUtils.paramError uses for bad input.
     */
    private static KDBizException fileNotExist() {
        return new KDBizException(new ErrorCode("40002",
                ResManager.loadKDString("文件不存在，请核实后重试。", "CvpFileServiceUtils_001", APPID)));
    }
}
