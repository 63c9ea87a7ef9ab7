/*
 * Drives the OCR image entry points of OcrServiceImpl against seeded entity data and checks the
 * JSON answers they return. Before each test, the temp-file cache is initialised first and
 * java.io.tmpdir is then pointed at a per-test folder; check uses that folder to prove no local
 * temp file survives a call. The tests cover parameter and file-type refusals (40002), custom
 * template refusals (40003), the PDF page limit, and calls that pass every check and end with
 * 40004. One test also checks what is logged and recorded for such a call.
 */
package kd.ai.cvp.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.ai.cvp.TestFiles;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OcrImageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String tmpdir;
    private String png;

    @Before
    public void setUp() throws Exception {
        // The JSON maps entity names to rows. Both tables the assertions read start empty.
        // Template CUST-001 has an algoid and CUST-002 has an empty one, so the two
        // custom-template cases take different paths.
        TestFiles.store("{\"ap_finapbill\":[],\"cvp_api_invoke_info\":[],\"cvp_template\":["
                + "{\"id\":1,\"number\":\"CUST-001\",\"name\":\"t1\",\"algoid\":\"a1\"},"
                + "{\"id\":2,\"number\":\"CUST-002\",\"name\":\"t2\",\"algoid\":\"\"}]}");
        // A 20×10 PNG as bare Base64 with no data-URI header. The tests add the header themselves
        // where it matters.
        png = Base64.getEncoder().encodeToString(TestFiles.png(20, 10));
        // CacheFactory's singleton builds its TempFileCache, whose root is read from
        // java.io.tmpdir at construction. Touching it here, before the property is switched, fixes
        // that root to the real temp folder.
        CacheFactory.getCommonCacheFactory(); // the host's file cache keeps its own folder
        tmpdir = System.getProperty("java.io.tmpdir");
        // Later temp files placed under java.io.tmpdir land in the rule's folder, where check
        // looks for leftovers.
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
    }

    @After
    public void tearDown() {
        // Restores the property so tests that run later in the same JVM don't use this test's
        // deleted folder.
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /** Parses the answer and checks that no local temp file is left behind. */
    private JSONObject check(String answer) {
        // list returns null when the cvp-local-temp folder was never created, so both "no folder"
        // and "empty folder" pass.
        String[] left = new File(tmp.getRoot(), "cvp-local-temp").list();
        assertTrue(left == null || left.length == 0);
        return JSON.parseObject(answer);
    }

    private JSONObject ocr(String bo, String template, String data, String type) {
        return check(new OcrServiceImpl().ocrImage(bo, template, data, type));
    }

    @Test
    public void invoicePngIsRefusedByLicenceAndRecorded() {
        // stderr is swapped for a buffer to inspect what the call logs, and restored in finally so
        // a failing call doesn't leave it redirected.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        JSONObject r;
        try {
            r = check(new OcrServiceImpl().distinguishOcrImage("ap_finapbill", "OPM-Invoice",
                    "data:image/png;base64," + png));
        } finally {
            System.setErr(err);
        }
        // the log keeps no more of the image than a short prefix
        assertFalse(log.toString().contains(png.substring(0, 40)));
        assertEquals(40004, r.getIntValue("errorCode"));
        // Exactly one invocation row must be written for the refused call. It carries the same
        // error code, the business object passed in, and status "B".
        DynamicObject[] rows = BusinessDataServiceHelper.load("cvp_api_invoke_info",
                "errorcode,callobjectid,status", new QFilter[0]);
        assertEquals(1, rows.length);
        assertEquals(40004, rows[0].getInt("errorcode"));
        assertEquals("ap_finapbill", rows[0].getString("callobjectid"));
        assertEquals("B", rows[0].getString("status"));
    }

    @Test
    public void parameterAndTypeChecks() {
        String text = Base64.getEncoder().encodeToString("just some text".getBytes());
        // Valid Base64 whose bytes are plain text is refused with a description listing the
        // accepted types.
        JSONObject r = ocr("ap_finapbill", "OPM-Invoice", text, "B");
        assertEquals(40002, r.getIntValue("errorCode"));
        assertTrue(r.getString("description").contains("jpg,jpeg,png,pdf"));
        // The data-URI header declares gif, so the call is refused even though the payload is a
        // PNG.
        r = ocr("ap_finapbill", "OPM-Invoice", "data:image/gif;base64," + png, "B");
        assertEquals(40002, r.getIntValue("errorCode"));
        assertTrue(r.getString("description").contains("传递的文件类型不支持"));
        r = ocr("ap_finapbill", "OPM-Invoice", "", "B");
        assertEquals(40002, r.getIntValue("errorCode"));
        assertTrue(r.getString("description").contains("imageData"));
        r = ocr("no_such_entity", "OPM-Invoice", png, "B");
        assertEquals(40002, r.getIntValue("errorCode"));
        assertTrue(r.getString("description").contains("businessObject"));
        // type C needs no business object
        assertEquals(40004, ocr(null, "OPM-Invoice", png, "C").getIntValue("errorCode"));
    }

    @Test
    public void customTemplateChecks() {
        // CUST-404 has no row in cvp_template, so it fails with 40003 rather than 40002.
        JSONObject r = ocr("ap_finapbill", "CUST-404", png, "B");
        assertEquals(40003, r.getIntValue("errorCode"));
        assertTrue(r.getString("description").contains("不存在"));
        // CUST-002 exists but has an empty algoid, which gives a different 40003 description.
        r = ocr("ap_finapbill", "CUST-002", png, "B");
        assertEquals(40003, r.getIntValue("errorCode"));
        assertTrue(r.getString("description").contains("未发布"));
        assertEquals(40004, ocr("ap_finapbill", "CUST-001", png, "B").getIntValue("errorCode"));
    }

    @Test
    public void generalTablePresetPdfPageLimit() throws Exception {
        // 101 pages is one over the limit, and the description names the limit. The 100-page file
        // below shows the limit is inclusive.
        String pdf101 = Base64.getEncoder().encodeToString(TestFiles.pdf(101));
        JSONObject r = ocr("ap_finapbill", "OPM-GeneralTablePreset", pdf101, "B");
        assertEquals(40002, r.getIntValue("errorCode"));
        assertTrue(r.getString("description").contains("100"));
        String pdf100 = Base64.getEncoder().encodeToString(TestFiles.pdf(100));
        assertEquals(40004, ocr("ap_finapbill", "OPM-GeneralTablePreset",
                "data:application/pdf;base64," + pdf100, "B").getIntValue("errorCode"));
    }
}
