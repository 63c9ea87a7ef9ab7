/*
 * Counts PDF pages by reading the whole stream into memory and counting /Type /Page matches in its
 * raw bytes, without a PDF parser, so 0 can mean the page objects were not visible rather than
 * absent.
 */
package kd.ai.cvp.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PDF 页码数工具：直接按文件内容统计页对象
 */
public final class PDFPageNumUtil {

    /** 匹配 /Type /Page 与 /Type/Page，不匹配 /Pages 等其它名称 */
    private static final Pattern PAGE_PATTERN = Pattern.compile("/Type\\s*/Page(?![A-Za-z0-9])");

    private PDFPageNumUtil() {
    }

    /**
     * 统计 PDF 中 /Type /Page 对象的个数；未找到（如页对象位于压缩对象流中）时返回 0
     */
    public static int getPdfPageNumByBufferedArrNew(InputStream in) throws IOException {
        if (in == null) {
            return 0;
        }
        // ISO-8859-1 maps every byte to exactly one char, so binary content decodes without loss
        // or errors.
        String text = new String(StreamHandleUtils.copyStream(in), StandardCharsets.ISO_8859_1);
        Matcher matcher = PAGE_PATTERN.matcher(text);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }
}
