/*
 * Tests OcrServiceImpl's variable-site extraction, contract red-clause comparison, licence check
 * and field listing against a store seeded with two extraction plans and four common fields.
 * Answers are JSON with an errorCode: 40002 for bad input and 40004 once the input passes and the
 * licence check is reached, which grants nothing here. The field tests fix which common fields are
 * listed, in what order, and when an LLM field counts as a table field.
 */
package kd.ai.cvp.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.TestFiles;

import org.junit.Before;
import org.junit.Test;

public class ContractAndFieldsTest {

    private static final String CLAUSES = "[{\"title\":\"付款\",\"standardText\":\"30日内付款\"},"
            + "{\"title\":\"违约\",\"standardText\":\"违约金5%\"}]";

    private final OcrServiceImpl service = new OcrServiceImpl();

    @Before
    public void setUp() {
        // P1 turns on common and LLM extraction and has three LLM fields: a plain one, one with
        // table number and name, and one with a table number only. P2 turns both off. Of the
        // common fields, 11 and 12 are enabled with status C (createtime 300 and 100), 13 is
        // disabled and 14 has status A.
        TestFiles.store("{\"cvp_ie_mouldplan\":["
                + "{\"id\":1,\"number\":\"P1\",\"name\":\"合同\",\"commonextract\":true,\"usellmextract\":true,"
                + "\"llmentryentity\":[{\"llmextractfield\":\"甲方\",\"llmextractnum\":\"f_a\"},"
                + "{\"llmextractfield\":\"品名\",\"llmextractnum\":\"c_n\",\"llmtabnum\":\"t1\",\"llmtabname\":\"明细\"},"
                + "{\"llmextractfield\":\"半表\",\"llmextractnum\":\"c_h\",\"llmtabnum\":\"t1\"}]},"
                + "{\"id\":2,\"number\":\"P2\",\"name\":\"关\",\"commonextract\":false,\"usellmextract\":false,"
                + "\"llmentryentity\":[{\"llmextractfield\":\"x\",\"llmextractnum\":\"x\"}]}],"
                + "\"cvp_ie_extract_common\":["
                + "{\"id\":11,\"extractfield\":\"新\",\"extractnum\":\"c_new\",\"createtime\":300,\"enable\":\"1\",\"status\":\"C\"},"
                + "{\"id\":12,\"extractfield\":\"旧\",\"extractnum\":\"c_old\",\"tabnum\":\"t2\",\"tabname\":\"付款\","
                + "\"createtime\":100,\"enable\":\"1\",\"status\":\"C\"},"
                + "{\"id\":13,\"extractfield\":\"停用\",\"extractnum\":\"c_off\",\"createtime\":50,\"enable\":\"0\",\"status\":\"C\"},"
                + "{\"id\":14,\"extractfield\":\"草稿\",\"extractnum\":\"c_a\",\"createtime\":60,\"enable\":\"1\",\"status\":\"A\"}]}");
    }

    private static JSONObject parse(String answer) {
        return JSON.parseObject(answer);
    }

    @Test
    public void extractVariablesSiteChecksInputThenLicence() {
        // Empty and non-JSON input fail as bad input; a valid words object gets past the input
        // checks and stops at the licence.
        assertEquals(40002, parse(service.extractVariablesSite("")).getIntValue("errorCode"));
        assertEquals(40002, parse(service.extractVariablesSite("not json")).getIntValue("errorCode"));
        assertEquals(40004, parse(service.extractVariablesSite("{\"words\":[\"甲方\"]}")).getIntValue("errorCode"));
    }

    @Test
    public void contractRedClauseAlterReachesLicence() throws Exception {
        String docx = TestFiles.file(".docx", TestFiles.docx("付款：60日内付款"));
        assertEquals(40004, parse(service.getContractRedClauseAlter(docx, CLAUSES)).getIntValue("errorCode"));
    }

    @Test
    public void redClauseChecks() throws Exception {
        JSONObject missing = parse(service.getContractRedClauseAlter("no/such.docx", CLAUSES));
        assertTrue(missing.getString("description").contains("文件不存在"));
        String pdf = TestFiles.file(".pdf", TestFiles.pdf(1));
        JSONObject wrongType = parse(service.getContractRedClauseAlter(pdf, CLAUSES));
        assertEquals(40002, wrongType.getIntValue("errorCode"));
        // A one-page PDF is refused as the wrong type, and the message names docx as the accepted
        // type.
        assertTrue(wrongType.getString("description").contains("docx"));
        String docx = TestFiles.file(".docx", TestFiles.docx("正文"));
        // A valid docx with an empty clause list "[]" is still refused as bad input.
        assertEquals(40002, parse(service.getContractRedClauseAlter(docx, "[]")).getIntValue("errorCode"));
    }

    @Test
    public void checkCVPLicenseIsRefused() {
        assertFalse(service.checkCVPLicense());
    }

    @Test
    public void allTieFieldsListsCommonAndLlmFields() {
        JSONArray plans = JSON.parseArray(service.getAllTieFields("P1"));
        assertEquals(1, plans.size());
        assertEquals("合同", plans.getJSONObject(0).getString("planName"));
        // Five fields means the two qualifying common fields (11, 12) plus the three LLM fields;
        // 13 and 14 are filtered out.
        assertEquals(5, plans.getJSONObject(0).getJSONArray("fields").size());
    }

    @Test
    public void tieFieldRules() {
        // The unknown PX is dropped, while P2 is kept with no fields because both of its switches
        // are off, even though it has an LLM field.
        JSONArray plans = JSON.parseArray(service.getAllTieFields("P1,PX,P2"));
        assertEquals(2, plans.size());
        JSONArray f = plans.getJSONObject(0).getJSONArray("fields");
        // common fields: enabled and status C only, oldest first, then the LLM fields
        assertEquals("c_old", f.getJSONObject(0).getString("fnumber"));
        // A common field with a tabnum is a table field, given as the string "true" along with its
        // table name.
        assertEquals("true", f.getJSONObject(0).getString("fisTableField"));
        assertEquals("付款", f.getJSONObject(0).getString("ftableName"));
        assertEquals("c_new", f.getJSONObject(1).getString("fnumber"));
        assertEquals("f_a", f.getJSONObject(2).getString("fnumber"));
        assertEquals("false", f.getJSONObject(2).getString("fisTableField"));
        JSONObject table = f.getJSONObject(3);
        assertEquals("true", table.getString("fisTableField"));
        assertEquals("t1", table.getString("ftableNumber"));
        assertEquals("明细", table.getString("ftableName"));
        // The LLM field with a table number but no table name is not a table field, and its table
        // number is not output.
        assertEquals("false", f.getJSONObject(4).getString("fisTableField"));
        assertNull(f.getJSONObject(4).getString("ftableNumber"));
        assertEquals("P2", plans.getJSONObject(1).getString("planNumber"));
        assertTrue(plans.getJSONObject(1).getJSONArray("fields").isEmpty());
        assertEquals(40002, parse(service.getAllTieFields("")).getIntValue("errorCode"));
    }
}
