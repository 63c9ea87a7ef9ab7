/*
 * Finishes document layout extraction tasks in the background: each pull loads every
 * cvp_ctie_history row still marked running and asks the algorithm service for its state, using
 * the caller's trace id. For tasks that ended in success or error it saves layout data, page info,
 * status and progress, reports the outcome to LicenseUtils and invokes the stored callback
 * service. Tasks still running stay untouched for a later pull.
 */
package kd.ai.cvp.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * @describe:复杂文档提取结果拉取：后台对进行中的任务查询一次结果
 */
public class CtiePullResultServiceNew {
    private static final Log logger = LogFactory.getLog(CtiePullResultServiceNew.class);

    private static final String APPID = "ai-cvp-mservice";
    /**
     * Progress text is cut to this many characters before saving, so a 250-character error message
     * keeps its first 200.
     */
    private static final int PROGRESS_MAX_LENGTH = 200;

    /**
     * 在后台线程中拉取一次，请求沿用给定上下文的 traceId
     */
    public static void executeQuery(RequestContext rc) {
        // The trace id is read on the pool thread from the captured RequestContext; exceptions are
        // logged and never reach the caller.
        ThreadUtils.get().execute(() -> {
            try {
                pullOnce(rc.getTraceId());
            } catch (Exception e) {
                logger.error("复杂文档提取结果拉取异常", e);
            }
        });
    }

    /**
     * 同步执行，避免并发的两次拉取重复处理同一任务
     */
    private static synchronized void pullOnce(String traceId) {
        // Each pull reloads the rows, so a task finished by an earlier pull no longer matches the
        // running filter.
        DynamicObject[] rows = BusinessDataServiceHelper.load("cvp_ctie_history",
                "id,taskid,extractstatus,progressinfo,callback,layoutdata_tag,pageinfo_tag",
                new QFilter[]{new QFilter("extractstatus", "=", "running")});
        if (rows == null) {
            return;
        }
        for (DynamicObject row : rows) {
            String taskId = row.getString("taskid");
            // Failures are caught per task, so one bad response or failed save skips only that
            // task until the next pull.
            try {
                JSONObject data = queryAlgoTask(taskId, traceId);
                String status = data.getString("status");
                // Any other status, such as running, leaves the row unchanged.
                if ("success".equals(status) || "error".equals(status)) {
                    finishTask(row, taskId, status, data);
                }
            } catch (Exception e) {
                logger.warn("复杂文档提取结果拉取失败，任务id：{}", taskId, e);
            }
        }
    }

    private static JSONObject queryAlgoTask(String taskId, String traceId) throws Exception {
        // The request body is the JSON object {"taskId": id}.
        StringEntity entity = new StringEntity(JSON.toJSONString(Collections.singletonMap("taskId", taskId)), ContentType.APPLICATION_JSON);
        String resp = OcrHttpClientUtils.kdCloudHttpClientTraceIdPost("/vrsp/complexTie/queryTask", entity, traceId);
        AlgoResultData resultData = JSON.parseObject(resp, AlgoResultData.class);
        // A missing response, a non-zero error code or empty data each throw, and the per-task
        // catch in pullOnce logs the exception as a warning.
        if (resultData == null || resultData.getErrorCode() != 0 || resultData.getData() == null) {
            throw new KDBizException(resultData == null ? "empty response" : resultData.getDescription());
        }
        Object data = resultData.getData();
        // The data can be a JSON string or a parsed structure; a parsed structure is serialised
        // again, so both paths end in a JSONObject.
        return JSON.parseObject(data instanceof String ? (String) data : JSON.toJSONString(data));
    }

    private static void finishTask(DynamicObject row, String taskId, String status, JSONObject data) {
        boolean success = "success".equals(status);
        // On error, the algorithm's message becomes the progress text, with a generic failure text
        // when that message is empty.
        String progress = success ? ResManager.loadKDString("提取完成", "CtiePullResultServiceNew_001", APPID) : data.getString("message");
        if (StringUtils.isEmpty(progress)) {
            progress = ResManager.loadKDString("提取失败", "CtiePullResultServiceNew_002", APPID);
        }
        // A missing layoutData or pageInfo is stored as an empty string rather than as the text
        // null.
        row.set("layoutdata_tag", jsonText(data.get("layoutData")));
        row.set("pageinfo_tag", jsonText(data.get("pageInfo")));
        row.set("extractstatus", status);
        row.set("progressinfo", progress.length() > PROGRESS_MAX_LENGTH ? progress.substring(0, PROGRESS_MAX_LENGTH) : progress);
        // The row is saved before license reporting and the callback, so a later exception does
        // not undo the stored result; because the row is no longer running, later pulls skip it.
        SaveServiceHelper.update(row);
        // Both successful and failed tasks are reported, with the success flag passed along.
        LicenseUtils.ensureCallNumToAlgoAsync(success, taskId, SourceTypeEnum.INFOEXTRACT);
        String callback = row.getString("callback");
        // A stored literal "null" is treated the same as having no callback.
        if (StringUtils.isNotEmpty(callback) && !"null".equals(callback)) {
            JSONObject info = JSON.parseObject(callback);
            // The callback receives only the task id.
            DispatchServiceHelper.invokeBizService(info.getString("cloudId"), info.getString("appId"),
                    info.getString("serviceName"), info.getString("methodName"), taskId);
        }
    }

    private static String jsonText(Object value) {
        return value == null ? "" : JSON.toJSONString(value);
    }
}
