/*
 * Helpers for streams and for telling file types apart by their leading bytes. copyStream reads a
 * stream fully into memory and turns a null stream or a read failure into KDBizException.
 * getFileTypeWithByteArr compares the start of the bytes against the magic arrays in a fixed
 * order, and for zip content it opens the archive to tell docx from ofd. validFileType chains the
 * two over a markable stream and rewinds the stream afterwards. closeResource turns close failures
 * into a warning log.
 */
package kd.ai.cvp.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 流处理工具：关闭资源、复制流、按文件内容（魔数）识别文件类型
 */
public final class StreamHandleUtils {

    private static final Log logger = LogFactory.getLog(StreamHandleUtils.class);

    private static final String APPID = "ai-cvp-mservice";

    private static final byte[] PDF = {'%', 'P', 'D', 'F'};
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};
    private static final byte[] JPG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF};
    private static final byte[] BMP = {'B', 'M'};
    private static final byte[] ZIP = {'P', 'K', 0x03, 0x04};
    private static final byte[] OLE2 = {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0};

    private StreamHandleUtils() {
    }

    /**
     * 安静关闭资源，允许为空
     */
    public static void closeResource(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            logger.warn("关闭资源失败", e);
        }
    }

    /**
     * 读取流的全部字节（不关闭流）
     */
    public static byte[] copyStream(InputStream in) {
        // A null stream is reported as a missing file with code 40002; PDFPageNumUtil checks for
        // null first and returns 0 instead.
        if (in == null) {
            throw new KDBizException(new ErrorCode("40002",
                    ResManager.loadKDString("文件不存在，请核实后重试。", "StreamHandleUtils_001", APPID)));
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } catch (IOException e) {
            logger.error("读取文件流失败", e);
            throw new KDBizException(new ErrorCode("40000",
                    ResManager.loadKDString("读取文件失败，请稍后重试。", "StreamHandleUtils_002", APPID)));
        }
    }

    /**
     * 按文件内容识别类型：pdf、png、jpg、bmp、docx、ofd、doc，无法识别时返回空串
     */
    public static String getFileTypeWithByteArr(byte[] bytes) throws IOException {
        // An empty array fails the length check in every startsWith call and so also returns "".
        if (bytes == null) {
            return "";
        }
        if (startsWith(bytes, PDF)) {
            return "pdf";
        }
        if (startsWith(bytes, PNG)) {
            return "png";
        }
        if (startsWith(bytes, JPG)) {
            return "jpg";
        }
        if (startsWith(bytes, BMP)) {
            return "bmp";
        }
        if (startsWith(bytes, OLE2)) {
            return "doc";
        }
        // The zip prefix alone gives no type; zipType decides, and a zip with neither marker entry
        // comes back as "" like unknown content.
        if (startsWith(bytes, ZIP)) {
            return zipType(bytes);
        }
        return "";
    }

    /**
     * 校验流的文件类型是否属于 types（逗号分隔），匹配时返回空串，否则返回提示信息；
     * 流需支持 mark，校验后流被重置到原位置，调用方可再次读取
     */
    public static String validFileType(InputStream in, String types) throws IOException {
        // The Integer.MAX_VALUE limit lets reset succeed after copyStream has read the stream to
        // its end; a stream without mark support fails at reset with an IOException.
        in.mark(Integer.MAX_VALUE);
        String fileType;
        try {
            fileType = getFileTypeWithByteArr(copyStream(in));
        } finally {
            in.reset();
        }
        // For example, with types "PDF, jpeg" and a jpg file, the item " jpeg" is trimmed and
        // lower-cased and matches through the jpg alias. An unrecognised file ("") matches no item
        // at all.
        for (String type : types.split(",")) {
            String t = type.trim().toLowerCase(Locale.ROOT);
            if (!fileType.isEmpty() && (t.equals(fileType) || ("jpg".equals(fileType) && "jpeg".equals(t)))) {
                return "";
            }
        }
        logger.info("文件类型校验不通过，识别类型：{}，允许类型：{}", fileType, types);
        return String.format(ResManager.loadKDString("文件类型不支持，仅支持以下类型：%s", "StreamHandleUtils_003", APPID), types);
    }

    /** 按 zip 条目名称区分 docx 与 ofd */
    private static String zipType(byte[] bytes) throws IOException {
        // Entries are read in archive order, and the first entry whose name equals one of the two
        // exact paths, ignoring case, decides the type.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                if ("word/document.xml".equalsIgnoreCase(name)) {
                    return "docx";
                }
                if ("OFD.xml".equalsIgnoreCase(name)) {
                    return "ofd";
                }
            }
        }
        return "";
    }

    private static boolean startsWith(byte[] bytes, byte[] magic) {
        if (bytes.length < magic.length) {
            return false;
        }
        for (int i = 0; i < magic.length; i++) {
            if (bytes[i] != magic[i]) {
                return false;
            }
        }
        return true;
    }
}
