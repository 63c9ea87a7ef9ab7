/*
 * Exercises the template-extraction (TIE) and document-comparison (TDA) task calls of
 * OcrServiceImpl against seeded plan and history rows. Task creation is checked in two ways: valid
 * input passes every check and ends with 40004, and bad input is refused with 40002 and a
 * description matching the fault. The query calls read a history row by task id and return its
 * status, its progress text and parsed result JSON. For TIE, that result JSON comes from a second
 * table linked by llmtaskid.
 */
package kd.ai.cvp.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.TestFiles;

import org.junit.Before;
import org.junit.Test;

public class TieTdaTaskTest {

    /**
     * JUnit builds a new test instance per test, so each test gets its own service.
     */
    private final OcrServiceImpl service = new OcrServiceImpl();
    private String pdf;

    @Before
    public void setUp() throws Exception {
        // Task 9001 links to llmtaskid llm-1. The llm-0 row is a decoy with an empty llmInfo, so
        // the query must select by llmtaskid and not take the first row. The result tags are JSON
        // held as text.
        TestFiles.store("{\"cvp_ie_mouldplan\":[{\"id\":1,\"number\":\"P1\",\"name\":\"合同\"}],"
                + "\"cvp_tda_plan\":[{\"id\":2,\"number\":\"TP1\",\"name\":\"比对\"}],"
                + "\"cvp_ie_history\":[{\"id\":3,\"taskid\":\"9001\",\"extractstatus\":\"success\","
                + "\"progressinfo\":\"提取完成\",\"llmtaskid\":\"llm-1\"}],"
                + "\"cvp_ie_llm_history\":[{\"id\":4,\"llmtaskid\":\"llm-0\",\"llmresult_tag\":\"{\\\"llmInfo\\\":{}}\"},"
                + "{\"id\":5,\"llmtaskid\":\"llm-1\",\"llmresult_tag\":"
                + "\"{\\\"llmInfo\\\":{\\\"f_a\\\":[{\\\"text\\\":\\\"远山\\\"}]},\\\"llmTableInfo\\\":{\\\"t1\\\":[]}}\"}],"
                + "\"cvp_tda_history\":[{\"id\":6,\"taskid\":\"6001\",\"extractstatus\":\"success\","
                + "\"progressinfo\":\"比对完成\",\"result_tag\":\"{\\\"diffs\\\":[{\\\"type\\\":\\\"modify\\\"}]}\"}]}");
        // A three-page PDF written to a file. The page-list cases below rely on that count.
        pdf = TestFiles.file(".pdf", TestFiles.pdf(3));
    }

    private static JSONObject parse(String answer) {
        return JSON.parseObject(answer);
    }

    private static int code(String answer) {
        return parse(answer).getIntValue("errorCode");
    }

    @Test
    public void createTieTaskReachesLicence() {
        // The arguments are file, page list, plan number, business object and a final numeric
        // string.
        assertEquals(40004, code(service.createTieTask(pdf, "1,2", "P1", "ap_finapbill", "100")));
    }

    @Test
    public void createTieTask4OpenAPIReachesLicence() {
        assertEquals(40004, code(service.createTieTask4OpenAPI(pdf, "1,2", "P1")));
    }

    @Test
    public void createTdaTaskReachesLicence() throws Exception {
        // A DOCX compared with the PDF shows that the two documents may be of different types.
        String other = TestFiles.file(".docx", TestFiles.docx("付款：60日内"));
        assertEquals(40004, code(service.createTdaTask(pdf, other, "TP1", "100")));
    }

    @Test
    public void queryTieTaskResultGivesStatusAndLlmResult() {
        // status and progress come from extractstatus and progressinfo of the history row.
        JSONObject data = parse(service.queryTieTaskResult("9001")).getJSONObject("data");
        assertEquals("success", data.getString("status"));
        assertEquals("提取完成", data.getString("progress"));
        // llmInfo and llmTableInfo are parsed out of llm-1's result tag, not returned as text.
        assertEquals("远山", data.getJSONObject("llmInfo").getJSONArray("f_a").getJSONObject(0).getString("text"));
        assertTrue(data.getJSONObject("llmTableInfo").containsKey("t1"));
    }

    @Test
    public void queryTdaTaskResultGivesParsedResult() {
        JSONObject data = parse(service.queryTdaTaskResult("6001")).getJSONObject("data");
        assertEquals("success", data.getString("status"));
        assertEquals("比对完成", data.getString("progress"));
        // result_tag is parsed into a JSON object under "result".
        assertEquals("modify", data.getJSONObject("result").getJSONArray("diffs").getJSONObject(0).getString("type"));
    }

    @Test
    public void tieTaskChecks() {
        JSONObject emptyUrl = parse(service.createTieTask("", "1", "P1", "ap_finapbill", "1"));
        JSONObject emptyPlan = parse(service.createTieTask4OpenAPI(pdf, "1", ""));
        JSONObject unknownPlan = parse(service.createTieTask4OpenAPI(pdf, "1", "PX"));
        JSONObject missingFile = parse(service.createTieTask4OpenAPI("no/such.pdf", "1", "P1"));
        // Page 5 is beyond the three-page PDF.
        JSONObject beyond = parse(service.createTieTask4OpenAPI(pdf, "5", "P1"));
        // Every refusal uses the same code, so the descriptions below are what tell the cases
        // apart.
        for (JSONObject answer : new JSONObject[]{emptyUrl, emptyPlan, unknownPlan, missingFile, beyond}) {
            assertEquals(40002, answer.getIntValue("errorCode"));
        }
        assertTrue(emptyUrl.getString("description").contains("为空"));
        assertTrue(emptyPlan.getString("description").contains("为空"));
        assertTrue(unknownPlan.getString("description").contains("方案不存在"));
        assertTrue(missingFile.getString("description").contains("文件不存在"));
        assertTrue(beyond.getString("description").contains("页码"));
    }

    @Test
    public void tdaTaskChecks() {
        JSONObject unknownPlan = parse(service.createTdaTask(pdf, pdf, "PX", "1"));
        // A missing file is refused whether it is the base document or the compared one.
        JSONObject missingBase = parse(service.createTdaTask("no/base.pdf", pdf, "TP1", "1"));
        JSONObject missingCompare = parse(service.createTdaTask(pdf, "no/compare.pdf", "TP1", "1"));
        for (JSONObject answer : new JSONObject[]{unknownPlan, missingBase, missingCompare}) {
            assertEquals(40002, answer.getIntValue("errorCode"));
        }
        assertTrue(unknownPlan.getString("description").contains("方案不存在"));
        assertTrue(missingBase.getString("description").contains("文件不存在"));
        assertTrue(missingCompare.getString("description").contains("文件不存在"));
    }

    @Test
    public void unknownTaskAnswers() {
        // Both query calls answer an unknown task id the same way.
        for (String answer : new String[]{service.queryTieTaskResult("nope"), service.queryTdaTaskResult("nope")}) {
            JSONObject result = parse(answer);
            assertEquals(40002, result.getIntValue("errorCode"));
            assertTrue(result.getString("description").contains("任务不存在"));
        }
    }
}
