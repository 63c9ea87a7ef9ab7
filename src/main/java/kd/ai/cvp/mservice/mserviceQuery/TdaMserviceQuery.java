/*
 * Answers text comparison task queries by loading the cvp_tda_history row with the given task id
 * and returning its status, its progress and its parsed result as an ordered map.
 */
package kd.ai.cvp.mservice.mserviceQuery;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @describe:文本比对任务结果查询
 */
public class TdaMserviceQuery implements OcrMserviceHandler {

    private static final String APPID = "ai-cvp-mservice";

    @Override
    public String getHandlerName() {
        return ResManager.loadKDString("文本比对", "TdaMserviceQuery_001", APPID);
    }

    /**
     * 任务状态、进度与比对结果
     */
    @Override
    public Object queryTaskResult(String taskId) {
        DynamicObject history = BusinessDataServiceHelper.loadSingle("cvp_tda_history", "id,taskid,extractstatus,progressinfo,result_tag",
                new QFilter[]{new QFilter("taskid", "=", taskId)});
        // An unknown task id raises the same 40002 code that parameter errors use, with a
        // task-not-found message.
        if (history == null) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("任务不存在，请核实后再试。", "TdaMserviceQuery_002", APPID)));
        }
        // LinkedHashMap keeps insertion order, so serialised output lists taskId, status, progress
        // and result in that order.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("taskId", history.getString("taskid"));
        result.put("status", history.getString("extractstatus"));
        result.put("progress", history.getString("progressinfo"));
        String resultText = history.getString("result_tag");
        // An empty stored result gives a null entry rather than a missing key; any other text is
        // parsed into a JSON object or array.
        result.put("result", StringUtils.isEmpty(resultText) ? null : JSON.parse(resultText));
        return result;
    }
}
