/*
 * Tests OcrServiceImpl's layout extraction against an in-memory store that is reseeded before each
 * test with three cvp_ctie_history tasks. Task 7001 finished with markdown table output and page
 * info, 7002 is still running, and 7003 finished with JSON table output. In these tests every
 * start ends in a 40002 answer, from either the input checks or the licence check. Each refusal
 * must add one cvp_api_invoke_info row whose remark equals the answer's description, and no
 * history row. Queries answer from the stored tasks.
 */
package kd.ai.cvp.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import kd.ai.cvp.TestFiles;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.Before;
import org.junit.Test;

/** Document layout extraction: start (three forms) and query. */
public class ComplexDocExtractTest {
    /**
     * Two page-1 blocks, a text block and a table block with empty text and a two-row grid. They
     * are serialized once more into a JSON string so they can sit as a string value inside DATA;
     * the single quotes become double quotes.
     */
    private static final String LAYOUT = JSON.toJSONString(("[{'pageNum':1,'layoutType':'text','text':'季度报告'},"
            + "{'pageNum':1,'layoutType':'table','text':'','table':{'rows':[['品名','数量'],['服务器','2']]}}]").replace('\'', '"'));
    /**
     * %1$s is filled with the same LAYOUT twice, so 7001 and 7003 share their blocks and differ in
     * table output type. The escaped quotes in pageinfo_tag turn into \" after the replace,
     * keeping it a JSON string inside the JSON.
     */
    private static final String DATA = ("{'cvp_api_invoke_info':[],'cvp_ctie_history':["
            + "{'id':4001,'taskid':'7001','extractstatus':'success','progressinfo':'提取完成','extracttable':true,"
            + "'tableoutputtype':'markdown','layoutdata_tag':%1$s,'pageinfo_tag':'[{\\'pageNum\\':1,\\'width\\':595,\\'height\\':842}]'},"
            + "{'id':4002,'taskid':'7002','extractstatus':'running','progressinfo':'文件传输中...'},"
            + "{'id':4003,'taskid':'7003','extractstatus':'success','extracttable':true,'tableoutputtype':'json','layoutdata_tag':%1$s}]}")
            .replace('\'', '"');

    private final OcrServiceImpl service = new OcrServiceImpl();

    @Before
    public void setUp() {
        TestFiles.store(String.format(DATA, LAYOUT));
    }

    private static DynamicObject[] rows(String entity) {
        return BusinessDataServiceHelper.load(entity, "id,remark,status,extractstatus", null);
    }

    @Test
    public void startIsRefusedByLicenceAndQueryAnswersStoredTask() throws Exception {
        // A valid two-page PDF passes the input checks, so the refusal has to come from the
        // licence step.
        String pdf = TestFiles.file(".pdf", TestFiles.pdf(2));
        JSONObject start = JSON.parseObject(service.complexDocExtract("", pdf, true, false, "markdown",
                Collections.singletonMap("methodName", "onLayoutDone")));
        assertEquals(40002, start.getIntValue("errorCode"));
        assertTrue(start.getString("description").startsWith("许可校验不通过"));
        DynamicObject[] api = rows("cvp_api_invoke_info");
        assertEquals(1, api.length);
        assertEquals(start.getString("description"), api[0].getString("remark"));
        // Still the three seeded histories, so a refused start stores no task.
        assertEquals(3, rows("cvp_ctie_history").length);

        JSONObject query = JSON.parseObject(service.queryComplexDocExtractInfo("7001"));
        assertEquals(0, query.getIntValue("errorCode"));
        JSONObject data = query.getJSONObject("data");
        assertEquals("success", data.getString("status"));
        assertEquals("季度报告", data.getJSONArray("layoutData").getJSONObject(0).getString("text"));
        JSONObject table = data.getJSONArray("layoutData").getJSONObject(1);
        // With markdown output the table grid is rendered into text with a header separator row,
        // and table.rows is removed from the answer.
        assertEquals("| 品名 | 数量 |\n| --- | --- |\n| 服务器 | 2 |", table.getString("text"));
        assertNull(table.getJSONObject("table").get("rows"));
        assertEquals(595, data.getJSONArray("pageInfo").getJSONObject(0).getIntValue("width"));
    }

    @Test
    public void startRejectsBadInputInEveryFormAndRecordsIt() throws Exception {
        String txt = TestFiles.file(".txt", "plain".getBytes("UTF-8"));
        String pdf = TestFiles.file(".pdf", TestFiles.pdf(1));
        String png = CvpFileServiceUtils.saveFile(StorageTypeEnum.TMP, "scan", TestFiles.png(20, 10));
        // The answers pair by position with the description prefixes below. They cover an empty
        // url, a missing file through the open API form, plain text content, a non-empty first
        // argument with a valid PDF, and a stored PNG that passes every input check.
        String[] answers = {
            service.complexDocExtract("", "", true, false, "json", null),
            service.complexDocExtractForOpanAPI("no/such/file.pdf", true, false, "json"),
            service.complexDocExtract("", txt, false, false, null),
            service.complexDocExtract("abc", pdf, false, false, null),
            service.complexDocExtract("", png, false, false, null),
        };
        String[] descriptions = {"必要参数不存在", "待提取文件不存在", "文件类型不支持", "bizTaskId需要传", "许可校验不通过"};
        DynamicObject[] api = rows("cvp_api_invoke_info");
        assertEquals(answers.length, api.length);
        for (int i = 0; i < answers.length; i++) {
            JSONObject answer = JSON.parseObject(answers[i]);
            assertEquals(answers[i], 40002, answer.getIntValue("errorCode"));
            assertTrue(answers[i], answer.getString("description").startsWith(descriptions[i]));
            assertEquals(answer.getString("description"), api[i].getString("remark"));
            // Only the open API call is recorded with status O; the other forms record N.
            assertEquals(i == 1 ? "O" : "N", api[i].getString("status"));
        }
        assertEquals(3, rows("cvp_ctie_history").length);
    }

    @Test
    public void queryAnswersMissingRunningAndJsonTasks() throws Exception {
        // With no algorithm address set, any call through OcrHttpClientUtils would fail with
        // 40000. The running task still answers 0, and after a short wait its stored status is
        // unchanged.
        System.clearProperty("cvp_algo_url");
        JSONObject empty = JSON.parseObject(service.queryComplexDocExtractInfo(""));
        assertEquals(40002, empty.getIntValue("errorCode"));
        assertEquals("任务不存在", empty.getString("description"));
        assertEquals(40002, JSON.parseObject(service.queryComplexDocExtractInfo("404")).getIntValue("errorCode"));

        JSONObject running = JSON.parseObject(service.queryComplexDocExtractInfo("7002"));
        assertEquals(0, running.getIntValue("errorCode"));
        assertEquals("running", running.getJSONObject("data").getString("status"));
        Thread.sleep(500);
        assertEquals("running", BusinessDataServiceHelper.loadSingle("cvp_ctie_history",
                new QFilter[]{new QFilter("taskid", "=", "7002")}).getString("extractstatus"));

        JSONObject table = JSON.parseObject(service.queryComplexDocExtractInfo("7003"))
                .getJSONObject("data").getJSONArray("layoutData").getJSONObject(1);
        // JSON output is the reverse of 7001: the grid stays in table.rows and text stays empty.
        assertEquals("", table.getString("text"));
        assertEquals("服务器", table.getJSONObject("table").getJSONArray("rows").getJSONArray(1).getString(0));
    }
}
