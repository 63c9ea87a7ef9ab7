/*
 * Answers information extraction task queries from the cvp_ie_history row for the task id,
 * returning its status and progress and, when a large model task is linked, that task's parsed
 * field and table results. The two lookups run in order: the history row supplies llmtaskid, which
 * selects the cvp_ie_llm_history row.
 */
package kd.ai.cvp.mservice.mserviceQuery;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.cvp.entity.ie.IeLLMExtractResultVO;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @describe:信息抽取任务结果查询
 */
public class TieMserviceQuery implements OcrMserviceHandler {
    private static final Log logger = LogFactory.getLog(TieMserviceQuery.class);

    private static final String APPID = "ai-cvp-mservice";

    @Override
    public String getHandlerName() {
        return ResManager.loadKDString("信息抽取", "TieMserviceQuery_001", APPID);
    }

    /**
     * 任务状态、进度，以及大模型提取结果（有时）
     */
    @Override
    public Object queryTaskResult(String taskId) {
        DynamicObject history = BusinessDataServiceHelper.loadSingle("cvp_ie_history", "id,taskid,extractstatus,progressinfo,llmtaskid",
                new QFilter[]{new QFilter("taskid", "=", taskId)});
        if (history == null) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("任务不存在，请核实后再试。", "TieMserviceQuery_002", APPID)));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("taskId", history.getString("taskid"));
        result.put("status", history.getString("extractstatus"));
        result.put("progress", history.getString("progressinfo"));
        String llmTaskId = history.getString("llmtaskid");
        // Without a linked large model task, the map holds only taskId, status and progress.
        if (StringUtils.isNotEmpty(llmTaskId)) {
            DynamicObject llmHistory = BusinessDataServiceHelper.loadSingle("cvp_ie_llm_history", "id,llmtaskid,llmresult_tag",
                    new QFilter[]{new QFilter("llmtaskid", "=", llmTaskId)});
            // A missing llm history row and an empty stored result are both treated as a result
            // not yet generated.
            String llmResult = llmHistory == null ? null : llmHistory.getString("llmresult_tag");
            IeLLMExtractResultVO vo = StringUtils.isEmpty(llmResult) ? null : JSON.parseObject(llmResult, IeLLMExtractResultVO.class);
            // Once the result is parsed, both keys are added even if one map is null, so callers
            // always see llmInfo and llmTableInfo together.
            if (vo != null) {
                result.put("llmInfo", vo.getLlmInfo());
                result.put("llmTableInfo", vo.getLlmTableInfo());
            } else {
                // The missing result is only logged; the query still returns status and progress
                // without raising an error.
                logger.info("大模型提取结果尚未生成，任务id：{}", taskId);
            }
        }
        return result;
    }
}
