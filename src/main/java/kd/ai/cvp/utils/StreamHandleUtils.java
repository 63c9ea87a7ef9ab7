package kd.ai.cvp.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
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

    /** 魔数判断需要读取的字节数 */
    private static final int HEADER_SIZE = 8;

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
        if (bytes == null) {
            return "";
        }
        return detectType(new ByteArrayInputStream(bytes));
    }

    /**
     * 校验流的文件类型是否属于 types（逗号分隔），匹配时返回空串，否则返回提示信息；
     * 流需支持 mark，校验后流被重置到原位置
     */
    public static String validFileType(InputStream in, String types) throws IOException {
        String message = ResManager.loadKDString("文件类型不支持，仅支持以下类型：%s", "StreamHandleUtils_003", APPID);
        String allowed = types == null ? "" : types;
        if (in == null) {
            return String.format(message, allowed);
        }
        if (!in.markSupported()) {
            throw new IOException("stream does not support mark/reset");
        }
        String fileType;
        // docx/ofd 需要读取 zip 目录，因此 readlimit 取最大值
        in.mark(Integer.MAX_VALUE);
        try {
            fileType = detectType(in);
        } finally {
            in.reset();
        }
        if (!fileType.isEmpty()) {
            for (String type : allowed.split(",")) {
                String t = type.trim().toLowerCase(Locale.ROOT);
                if (t.equals(fileType) || ("jpg".equals(fileType) && "jpeg".equals(t))) {
                    return "";
                }
            }
        }
        logger.info("文件类型校验不通过，识别类型：{}，允许类型：{}", fileType, allowed);
        return String.format(message, allowed);
    }

    private static String detectType(InputStream in) throws IOException {
        byte[] header = new byte[HEADER_SIZE];
        int n = readFully(in, header);
        if (startsWith(header, n, PDF)) {
            return "pdf";
        }
        if (startsWith(header, n, PNG)) {
            return "png";
        }
        if (startsWith(header, n, JPG)) {
            return "jpg";
        }
        if (startsWith(header, n, BMP)) {
            return "bmp";
        }
        if (startsWith(header, n, OLE2)) {
            return "doc";
        }
        if (startsWith(header, n, ZIP)) {
            return zipType(new SequenceHeaderStream(header, n, in));
        }
        return "";
    }

    /** 按 zip 条目名称区分 docx 与 ofd */
    private static String zipType(InputStream in) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                if (name.startsWith("/")) {
                    name = name.substring(1);
                }
                if ("word/document.xml".equalsIgnoreCase(name)) {
                    return "docx";
                }
                if ("OFD.xml".equalsIgnoreCase(name)) {
                    return "ofd";
                }
            }
        } catch (ZipException e) {
            logger.warn("zip 文件目录读取失败", e);
        }
        return "";
    }

    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            int len = in.read(buffer, total, buffer.length - total);
            if (len == -1) {
                break;
            }
            total += len;
        }
        return total;
    }

    private static boolean startsWith(byte[] header, int length, byte[] magic) {
        if (length < magic.length) {
            return false;
        }
        for (int i = 0; i < magic.length; i++) {
            if (header[i] != magic[i]) {
                return false;
            }
        }
        return true;
    }

    /** 已读出的文件头加上剩余的流；关闭时不关闭原始流 */
    private static final class SequenceHeaderStream extends FilterInputStream {
        private final byte[] header;
        private final int length;
        private int pos;

        SequenceHeaderStream(byte[] header, int length, InputStream rest) {
            super(rest);
            this.header = header;
            this.length = length;
        }

        @Override
        public int read() throws IOException {
            if (pos < length) {
                return header[pos++] & 0xFF;
            }
            return super.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            if (pos < length) {
                int count = Math.min(len, length - pos);
                System.arraycopy(header, pos, b, off, count);
                pos += count;
                return count;
            }
            return super.read(b, off, len);
        }

        @Override
        public long skip(long n) throws IOException {
            if (pos < length) {
                int count = (int) Math.min(Math.max(n, 0), length - pos);
                pos += count;
                return count;
            }
            return super.skip(n);
        }

        @Override
        public int available() throws IOException {
            return (length - pos) + super.available();
        }

        @Override
        public boolean markSupported() {
            return false;
        }

        @Override
        public void close() {
            // 原始流由调用方关闭
        }
    }
}
