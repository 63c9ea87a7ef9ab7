/*
 * Creates a text-comparison task on the algorithm service and records it. tdaCreateTaskForMservice
 * checks its three required inputs, loads the cvp_tda_plan by number and checks both attachments
 * through IeUtils.checkFile. It then asks LicenseUtils.checkLicense for their combined page count,
 * sends both files in one multipart request and saves a cvp_tda_history row linked to the plan.
 * Success returns serialized AlgoResultData with code 0 and the task id; any exception is turned
 * into a failure result by IeUtils.failResult.
 */
package kd.ai.cvp.utils;

import java.util.UUID;

import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoResultData;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * @describe:文本比对任务创建（校验、许可与任务记录同信息抽取，见 IeUtils）
 */
public class TdaUtils {
    private static final Log logger = LogFactory.getLog(TdaUtils.class);

    private static final String APPID = "ai-cvp-mservice";

    /**
     * 创建文本比对任务
     * @param baseUrl 基准文件附件地址
     * @param compareUrl 比对文件附件地址
     * @param planNumber 比对方案编码
     * @param billId 业务单据id
     * @return AlgoResultData 的json，data 为任务id
     */
    public static String tdaCreateTaskForMservice(String baseUrl, String compareUrl, String planNumber, String billId) {
        String traceId = RequestContext.get().getTraceId();
        // The random key ties this call's licence check to the later afterTaskCreated or
        // failResult call.
        String key = UUID.randomUUID().toString();
        long start = System.currentTimeMillis();
        // The flag stays false until the licence check passes, so earlier failures reach
        // failResult as made without a reservation.
        boolean reserved = false;
        AlgoResultData resultData;
        try {
            if (StringUtils.isEmpty(baseUrl) || StringUtils.isEmpty(compareUrl) || StringUtils.isEmpty(planNumber)) {
                throw IeUtils.paramError(ResManager.loadKDString("必要参数为空，请检查后重试。", "TdaUtils_001", APPID));
            }
            DynamicObject plan = IeUtils.loadPlan("cvp_tda_plan", planNumber);
            IeUtils.CheckedFile baseFile = IeUtils.checkFile(baseUrl, null);
            IeUtils.CheckedFile compareFile = IeUtils.checkFile(compareUrl, null);
            // For example, a 3-page base file and a 2-page compare file ask the licence for 5
            // pages.
            int pageNum = baseFile.pageNum + compareFile.pageNum;
            reserved = LicenseUtils.checkLicense(pageNum, LicenseCountServiceNameEnum.TEXT_DIFF.getName(), key);
            if (!reserved) {
                throw new KDBizException(OcrCommon.ResCode.no_cvp_auth());
            }
            MultipartEntityBuilder builder = IeUtils.newMultipart(planNumber);
            builder.addBinaryBody("baseFile", IeUtils.readTempFile(baseFile.tempUrl), ContentType.DEFAULT_BINARY, baseFile.fileName);
            builder.addBinaryBody("compareFile", IeUtils.readTempFile(compareFile.tempUrl), ContentType.DEFAULT_BINARY, compareFile.fileName);
            String taskId = IeUtils.createAlgoTask("/vrsp/tda/createTask", builder.build(), traceId);

            // The history row is built only after the service has returned a task id, from that id
            // and billId; billId itself is never checked and may be empty.
            DynamicObject history = IeUtils.newHistory("cvp_tda_history", taskId, billId);
            history.set("tdaplan", plan.getPkValue());
            SaveServiceHelper.save(new DynamicObject[]{history});
            IeUtils.afterTaskCreated(taskId, key, "H", plan, start, "cvp_tda_history");
            logger.info("文本比对任务创建成功，任务id：{}", taskId);
            resultData = new AlgoResultData(traceId, 0, "ok", taskId);
        } catch (Exception e) {
            resultData = IeUtils.failResult(traceId, e, reserved, key);
        }
        return SerializationUtils.toJsonString(resultData);
    }
}
