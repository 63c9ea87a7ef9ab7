/*
 * Checks CommonUtil.fileValid's page counting and refusals, the markdown table builder and the
 * table output-type choice. The valid helper stores the bytes as a temporary file first, because
 * fileValid works from the stored file's url.
 */
package kd.ai.cvp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import kd.ai.cvp.TestFiles;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.Enum.TableOutputTypeEnum;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.PicAndPdfTableVO;
import kd.bos.exception.KDBizException;

import org.junit.Test;

/** The file, table and output-type rules of document layout extraction. */
public class FileValidTest {
    /**
     * Allowed extensions passed to every fileValid call. gif is not among them.
     */
    private static final String TYPES = "jpg,jpeg,png,bmp,pdf,doc,docx,ofd,wps";

    private static int valid(String name, byte[] bytes, String pageList, long maxSize, int maxPages) {
        String url = CvpFileServiceUtils.saveFile(StorageTypeEnum.TMP, name, bytes);
        // Returns only the page count from the validation result. A refusal comes out as a
        // KDBizException instead.
        return CommonUtil.fileValid(url, name, pageList, TYPES, maxSize, maxPages).getPageNum();
    }

    @Test
    public void countsPagesByType() throws Exception {
        assertEquals(3, valid("a.pdf", TestFiles.pdf(3), null, 52428800L, 500));
        assertEquals(1, valid("a.png", TestFiles.png(20, 10), null, 52428800L, 500));
        assertEquals(1, valid("a.docx", TestFiles.docx("x"), null, 52428800L, 500));
        // A page list "1,3" counts the selected pages, 2, not the file's 3.
        assertEquals(2, valid("a.pdf", TestFiles.pdf(3), "1,3", 52428800L, 500));
    }

    @Test
    public void rejectsTypeSizePagesAndPageList() throws Exception {
        byte[] pdf = TestFiles.pdf(3);
        // Each row is name, maximum size in bytes, maximum pages and page list. In turn they fail
        // on type, on size (100 bytes is smaller than the PDF), on page count (3 > 2) and on page
        // 4 being past the end.
        Object[][] cases = {
            {"a.gif", 52428800L, 500, null},
            {"a.pdf", 100L, 500, null},
            {"a.pdf", 52428800L, 2, null},
            {"a.pdf", 52428800L, 500, "1,4"},
        };
        for (Object[] c : cases) {
            try {
                valid((String) c[0], pdf, (String) c[3], (Long) c[1], (Integer) c[2]);
                // fail throws an AssertionError, which the KDBizException catch does not swallow.
                fail("accepted " + Arrays.toString(c));
            } catch (KDBizException e) {
                assertEquals("40002", e.getErrorCode().getCode());
            }
        }
    }

    @Test
    public void markdownTablePadsShortRowsAndEscapesPipes() {
        DocTotalRecLayoutDataVO vo = new DocTotalRecLayoutDataVO();
        vo.setTable(new PicAndPdfTableVO());
        // A table with no rows gives an empty string rather than a header-only table.
        assertEquals("", CommonUtil.buildMarkDownTab(true, vo));
        vo.getTable().setRows(Arrays.asList(Arrays.asList("a|b", "c"), Arrays.asList("d")));
        // The first row becomes the header, the pipe in "a|b" is backslash-escaped, and the short
        // row "d" is padded with an empty cell.
        assertEquals("| a\\|b | c |\n| --- | --- |\n| d |  |", CommonUtil.buildMarkDownTab(true, vo));
    }

    @Test
    public void outputTypeKeepsKnownTypesElseJson() {
        // "markdown" is kept from a list, but "html" alone and null both fall back to json.
        assertEquals("markdown", TableOutputTypeEnum.getOutputType("markdown,html"));
        assertEquals("json", TableOutputTypeEnum.getOutputType("html"));
        assertEquals("json", TableOutputTypeEnum.getOutputType(null));
    }
}
