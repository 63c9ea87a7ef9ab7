package kd.ai.cvp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import kd.bos.context.RequestContext;
import kd.bos.stub.MemoryStore;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;

/**
 * Test inputs made on the fly, and a fresh store and request context.
 */
public final class TestFiles {

    private TestFiles() {
    }

    /** Empties the store, fills it from the JSON and sets a new request context. */
    public static void store(String json) {
        MemoryStore.clear();
        MemoryStore.fill(json);
        RequestContext.set(new RequestContext());
    }

    public static byte[] pdf(int pages) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage(PDRectangle.A6));
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    public static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** A docx of the given paragraphs followed by a 2x2 table of cells a, b, c, d. */
    public static byte[] docx(String... paragraphs) throws IOException {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String p : paragraphs) {
                doc.createParagraph().createRun().setText(p);
            }
            XWPFTable table = doc.createTable(2, 2);
            table.getRow(0).getCell(0).setText("a");
            table.getRow(0).getCell(1).setText("b");
            table.getRow(1).getCell(0).setText("c");
            table.getRow(1).getCell(1).setText("d");
            doc.write(out);
            return out.toByteArray();
        }
    }

    /** Writes the bytes to a new file and returns its path, as an attachment url. */
    public static String file(String suffix, byte[] bytes) throws IOException {
        File f = File.createTempFile("cvp-test", suffix);
        f.deleteOnExit();
        Files.write(f.toPath(), bytes);
        return f.getPath();
    }
}
