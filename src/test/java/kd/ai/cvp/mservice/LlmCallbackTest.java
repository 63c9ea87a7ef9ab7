/*
 * Tests llmStreamResponseHandler, which takes streamed LLM callback messages keyed by LLM task id
 * and writes the extracted fields to history 8001 (task 9001) of plan P1. Each test reseeds the
 * store with a fresh LLM task id and feeds running chunks and a final success or failure message
 * through send. It then reads the merged result through queryTieTaskResult and the stored
 * histories. The cases fix these rules: a complete answer finishes the task, a missing field
 * starts a second pass that is merged in, network failures are retried twice, and other errors
 * mark both histories as error.
 */
package kd.ai.cvp.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.ai.cvp.TestFiles;
import kd.ai.cvp.common.OcrCommon;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.Test;

/** The LLM extraction callback, llmStreamResponseHandler. */
public class LlmCallbackTest {
    /**
     * Plan P1 has two plain LLM fields and two columns of table t_i. History 8001 takes its
     * extractstatus from %1$s and its llmtaskid from %2$s. The one LLM history row uses the same
     * id and is marked as the first extract.
     */
    private static final String DATA = ("{'cvp_ie_mouldplan':[{'id':1001,'number':'P1','llmentryentity':["
            + "{'seq':1,'llmextractfield':'甲方','llmextractnum':'f_a'},{'seq':2,'llmextractfield':'金额','llmextractnum':'f_m'},"
            + "{'seq':3,'llmextractfield':'品名','llmextractnum':'c_n','llmtabnum':'t_i','llmtabname':'明细表'},"
            + "{'seq':4,'llmextractfield':'数量','llmextractnum':'c_q','llmtabnum':'t_i','llmtabname':'明细表'}]}],"
            + "'cvp_ie_history':[{'id':8001,'taskid':'9001','iemould':{'id':1001},'extractstatus':'%1$s','llmtaskid':'%2$s',"
            + "'docstr_tag':'甲方：星河 金额：12000'}],'cvp_ie_llm_history':[{'id':5001,'llmtaskid':'%2$s','iehistory':'8001',"
            + "'ieplan':{'id':1001},'firstextract':true,'requesttask':true,'extractstatus':'running'}]}").replace('\'', '"');

    private final OcrServiceImpl service = new OcrServiceImpl();

    /** Fresh data with a new LLM task id (the chunk cache outlives the store); returns that id. */
    private static String store(String taskStatus) {
        // The id takes the form llm-<generated long>, and the same value goes into both the
        // extraction history and the LLM history.
        String llm = "llm-" + DB.genLongId("test");
        TestFiles.store(String.format(DATA, taskStatus, llm));
        return llm;
    }

    private void send(String id, String status, String errorCode, String result, String message) {
        Map<String, String> m = new HashMap<>();
        m.put("id", id);
        m.put("status", status);
        m.put("errorCode", errorCode);
        m.put("result", result);
        m.put("message", message);
        service.llmStreamResponseHandler(Collections.singletonList(m));
    }

    /**
     * Mimics one streamed line: "data: " followed by
     * {"choices":[{"delta":{"content":...},"finish_reason":...}]}.
     */
    private static String chunk(String content, String finishReason) {
        JSONObject choice = new JSONObject();
        choice.put("delta", Collections.singletonMap("content", content));
        choice.put("finish_reason", finishReason);
        return "data: " + JSON.toJSONString(Collections.singletonMap("choices", Collections.singletonList(choice)));
    }

    private void answer(String id, String text) {
        send(id, "running", "0", chunk(text, null), null);
        send(id, "success", "0", "data: [DONE]", null);
    }

    /**
     * Queries by the extraction task id 9001, not by any LLM task id, so merged passes show up
     * together.
     */
    private JSONObject result() {
        return JSON.parseObject(service.queryTieTaskResult("9001")).getJSONObject("data");
    }

    private static String text(JSONObject result, String field) {
        return result.getJSONObject("llmInfo").getJSONArray(field).getJSONObject(0).getString("text");
    }

    private static JSONObject firstRow(JSONObject result) {
        return result.getJSONObject("llmTableInfo").getJSONArray("t_i").getJSONObject(0);
    }

    private static DynamicObject task() {
        return BusinessDataServiceHelper.loadSingle(8001L, "cvp_ie_history");
    }

    private static DynamicObject llmHistory(String llmTaskId) {
        return BusinessDataServiceHelper.loadSingle("cvp_ie_llm_history", new QFilter[]{new QFilter("llmtaskid", "=", llmTaskId)});
    }

    private static int llmHistories() {
        return BusinessDataServiceHelper.load("cvp_ie_llm_history", "id", null).length;
    }

    @Test
    public void chunksThenSuccessStoreFieldsAndTable() {
        String llm = store("extract_suc");
        // The answer is split mid-JSON over two chunks inside a ```json fence, and the assertions
        // below show the handler joins the chunks and reads through the fence.
        send(llm, "running", "0", chunk("```json\n{\"非表格字段\": {\"甲方\": \"星河\", ", null), null);
        send(llm, "running", "0", chunk("\"金额\": \"12000\"}, \"表格字段\": {\"明细表\": [{\"品名\": \"服务器\", \"数量\": \"2\"}]}}\n```", "stop"), null);
        send(llm, "success", "0", "data: [DONE]", null);
        JSONObject r = result();
        // The status is success here because the history started as extract_suc; the next test
        // starts from running and ends as llm_suc.
        assertEquals("success", r.getString("status"));
        assertEquals("星河", text(r, "f_a"));
        assertEquals("12000", text(r, "f_m"));
        assertEquals("服务器", firstRow(r).getJSONObject("c_n").getString("text"));
        assertEquals("2", firstRow(r).getJSONObject("c_q").getString("text"));
        assertEquals("success", llmHistory(llm).getString("extractstatus"));
    }

    @Test
    public void notFoundIsEmptyAndMissingColumnsAreFilled() {
        String llm = store("running");
        answer(llm, "{\"非表格字段\": {\"甲方\": \"not found\", \"金额\": \"5\"}, \"表格字段\": {\"明细表\": [{\"品名\": \"服务器\", \"备注\": \"x\"}]}}");
        JSONObject r = result();
        assertEquals("llm_suc", r.getString("status"));
        // A "not found" value is stored as empty text.
        assertEquals("", text(r, "f_a"));
        // A row keeps only the plan's two columns: the unknown key is dropped and the missing
        // quantity column is added with empty text.
        assertEquals(2, firstRow(r).size());
        assertEquals("", firstRow(r).getJSONObject("c_q").getString("text"));
        // Still one LLM history, so a field answered "not found" does not trigger a second pass.
        assertEquals(1, llmHistories());
    }

    @Test
    public void missingFieldStartsSecondPassWhoseResultIsMerged() {
        String llm = store("extract_suc");
        answer(llm, "{\"非表格字段\": {\"甲方\": \"星河\"}, \"表格字段\": {\"明细表\": [{\"品名\": \"服务器\", \"数量\": \"2\"}]}}");
        // The missing amount field makes the handler create a new LLM task and put its id on the
        // history. The second pass is not marked as a first extract.
        String second = task().getString("llmtaskid");
        assertNotEquals(llm, second);
        assertEquals("extract_suc", task().getString("extractstatus"));
        assertFalse(llmHistory(second).getBoolean("firstextract"));

        answer(second, "{\"非表格字段\": {\"金额\": \"12000\"}}");
        JSONObject r = result();
        assertEquals("success", r.getString("status"));
        // The merge keeps the first-pass values and fills f_m from the second pass.
        assertEquals("星河", text(r, "f_a"));
        assertEquals("12000", text(r, "f_m"));
        assertEquals("服务器", firstRow(r).getJSONObject("c_n").getString("text"));
    }

    @Test
    public void retryThenSecondPassMergesIntoTheRetriedFirstPass() {
        // Code aicc.100007 with a timeout message counts as a network error and is retried under a
        // new LLM task id.
        send(store("extract_suc"), "failed", "aicc.100007", null, "Read timed out");
        String retry = task().getString("llmtaskid");
        answer(retry, "{\"非表格字段\": {\"甲方\": \"白桦地产\"}, \"表格字段\": {\"明细表\": [{\"品名\": \"C3\", \"数量\": \"80\"}]}}");
        // The second pass starts from the retried first pass, and the result merges both answers.
        answer(task().getString("llmtaskid"), "{\"非表格字段\": {\"金额\": \"3000\"}}");
        JSONObject r = result();
        assertEquals("success", r.getString("status"));
        assertEquals("白桦地产", text(r, "f_a"));
        assertEquals("3000", text(r, "f_m"));
        assertEquals("C3", firstRow(r).getJSONObject("c_n").getString("text"));
        assertEquals("80", firstRow(r).getJSONObject("c_q").getString("text"));
    }

    @Test
    public void networkErrorsRetryTwiceThenFail() {
        String id = store("extract_suc");
        String[] messages = {"java.net.SocketException: Connection reset", "Read timed out"};
        for (String message : messages) {
            send(id, "failed", "aicc.100007", null, message);
            String next = task().getString("llmtaskid");
            assertNotEquals(id, next);
            assertTrue(llmHistory(next).getBoolean("firstextract"));
            assertEquals("extract_suc", task().getString("extractstatus"));
            id = next;
        }
        // The third network failure exceeds the two retries: the task ends as error with the
        // repeal_times_out message. That leaves three LLM histories, the original plus two
        // retries.
        send(id, "failed", "aicc.100007", null, "Connection reset");
        assertEquals("error", task().getString("extractstatus"));
        assertEquals(OcrCommon.ResCode.repeal_times_out().getMessage(), task().getString("progressinfo"));
        assertEquals(3, llmHistories());
    }

    @Test
    public void otherErrorsMarkBothHistoriesError() {
        // Each case gives a code, the expected progressinfo and a finish reason. The first two
        // fail directly, and even aicc.100007 with "Bad Request" is not a network error. The third
        // is a running chunk cut off by finish_reason "length", which records the fixed message in
        // c[1].
        String[][] cases = {
            {"aicc.100001", "额度不足", null},
            {"aicc.100007", "Bad Request", null},
            {"0", "大模型返回结果异常，请检查ai能力中心调用结果。", "length"},
        };
        for (String[] c : cases) {
            String llm = store("extract_suc");
            if (c[2] == null) {
                send(llm, "failed", c[0], null, c[1]);
            } else {
                send(llm, "running", "0", chunk("{", c[2]), null);
            }
            assertEquals(c[0], "error", task().getString("extractstatus"));
            assertEquals(c[0], c[1], task().getString("progressinfo"));
            assertEquals(c[0], "error", llmHistory(llm).getString("extractstatus"));
            // Only the seeded LLM history remains, so none of these errors starts a retry.
            assertEquals(c[0], 1, llmHistories());
        }
    }
}
