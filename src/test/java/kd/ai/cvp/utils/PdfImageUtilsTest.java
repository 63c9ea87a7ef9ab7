/*
 * Checks the PDF and image helpers: PDF page counting, parsing of algorithm result JSON, PDF
 * splitting, PDF-to-image and first-page extraction, and image downscaling. PDFs are built in
 * memory and re-read with PDFBox, so page counts, page order and widths can be checked on what
 * comes back. setUp seeds an empty store before each test.
 */
package kd.ai.cvp.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.ai.cvp.TestFiles;
import kd.ai.cvp.entity.AlgoResultData;
import kd.bos.exception.KDBizException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;

public class PdfImageUtilsTest {

    @Before
    public void setUp() {
        TestFiles.store("{}");
    }

    private static InputStream in(byte[] b) {
        return new ByteArrayInputStream(b);
    }

    private static int pages(InputStream in) throws Exception {
        // try-with-resources closes the loaded document after counting.
        try (PDDocument doc = PDDocument.load(in)) {
            return doc.getNumberOfPages();
        }
    }

    @Test
    public void pageCounters() throws Exception {
        assertEquals(3, PDFPageNumUtil.getPdfPageNumByBufferedArrNew(in(TestFiles.pdf(3))));
        // Bytes with a PDF header but no pages give 0 instead of throwing.
        assertEquals(0, PDFPageNumUtil.getPdfPageNumByBufferedArrNew(in("%PDF-1.7 no pages".getBytes())));
        assertEquals(3, CommonUtil.validOrGetPdfNum(in(TestFiles.pdf(3))));
    }

    @Test
    public void algoResultParsing() {
        // Text that is not JSON gives an AlgoResultData with errorCode 40000 rather than an
        // exception.
        assertEquals(40000, OcrDistinguisUtils.getAlgoResultData("OPM-Invoice", 2, "not json").getErrorCode());
        AlgoResultData preset = OcrDistinguisUtils.getAlgoResultData("OPM-Invoice", 2,
                "{\"errorCode\":0,\"data\":{\"k\":\"v\"}}");
        // For the preset template, an object under "data" is wrapped into a one-element JSONArray.
        assertEquals("v", ((JSONArray) preset.getData()).getJSONObject(0).getString("k"));
        assertEquals(1, ((JSONArray) preset.getData()).size());
        AlgoResultData pages = OcrDistinguisUtils.getAlgoResultData("OPM-Invoice", 2,
                "{\"errorCode\":0,\"data\":[{},{}]}");
        // An array under "data" stays an array with its two elements.
        assertEquals(2, ((JSONArray) pages.getData()).size());
        AlgoResultData custom = OcrDistinguisUtils.getAlgoResultData("CUST-001", 1,
                "{\"errorCode\":0,\"data\":{\"k\":\"v\"}}");
        // For the custom template, the object under "data" stays a JSONObject.
        assertEquals("v", ((JSONObject) custom.getData()).getString("k"));
    }

    @Test
    public void splitPdfKeepsPageOrder() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument doc = PDDocument.load(TestFiles.pdf(5))) {
            for (int i = 0; i < 5; i++) {
                // Each page gets its own width, 100 + i, so a piece's first page shows where it
                // came from.
                doc.getPage(i).setMediaBox(new PDRectangle(100 + i, 100));
            }
            doc.save(out);
        }
        List<String> ids = OcrControlUtils.splitPdfNew(in(out.toByteArray()), "split-test", 2);
        try {
            assertEquals(3, ids.size());
            // Five pages in chunks of 2 give pieces of 2, 2 and 1. Piece k starts at page 2k, so
            // its first width is 100 + 2k: 100, 102, 104.
            int[] sizes = {2, 2, 1};
            for (int k = 0; k < 3; k++) {
                try (PDDocument piece = PDDocument.load(LocalTempFileCache.getInputStream(ids.get(k)))) {
                    assertEquals(sizes[k], piece.getNumberOfPages());
                    assertEquals(100 + 2 * k, piece.getPage(0).getMediaBox().getWidth(), 0.01);
                }
            }
        } finally {
            // The pieces live in LocalTempFileCache under the returned ids, so they are removed
            // even when an assertion fails.
            LocalTempFileCache.batchRemove(ids);
        }
    }

    @Test
    public void pdfToImagesAndFirstPage() throws Exception {
        List<InputStream> images = OcrControlUtils.getImageInputStreamsByPdfInputStream(in(TestFiles.pdf(3)));
        assertEquals(3, images.size());
        for (InputStream image : images) {
            assertNotNull(ImageIO.read(image));
        }
        // The first-page stream is itself a PDF of one page.
        assertEquals(1, pages(OcrControlUtils.getPDFFirstInputStream(in(TestFiles.pdf(3)))));
    }

    @Test
    public void zipImage() throws Exception {
        BufferedImage big = ImageIO.read(OcrControlUtils.getZipImageInputStream(in(TestFiles.png(3000, 1000)), true));
        assertEquals(2048, big.getWidth());
        // 3000×1000 is scaled to width 2048, and 1000 × 2048 / 3000 = 682.67 rounds to a height of
        // 683.
        assertEquals(683, big.getHeight());
        byte[] small = TestFiles.png(100, 50);
        // An image already within bounds comes back byte for byte, not re-encoded.
        assertArrayEquals(small, StreamHandleUtils.copyStream(OcrControlUtils.getZipImageInputStream(in(small), true)));
        byte[] junk = "not an image".getBytes();
        // With the flag false, unreadable bytes pass through unchanged. With it true, they are
        // refused with 40002.
        assertArrayEquals(junk, StreamHandleUtils.copyStream(OcrControlUtils.getZipImageInputStream(in(junk), false)));
        try {
            OcrControlUtils.getZipImageInputStream(in(junk), true);
            throw new AssertionError("unreadable image accepted");
        } catch (KDBizException e) {
            assertEquals("40002", e.getErrorCode().getCode());
        }
    }
}
