/*
 * Creates information-extraction tasks on the algorithm service and records them.
 * ieStartTaskForMservice validates the parameters, loads the plan, copies the attachment to a temp
 * file and checks it, and reserves license calls for its page count under a fresh UUID key. It
 * then posts a multipart request to "/vrsp/tie/createTask" and saves a running history row and an
 * API call record. Any exception becomes an AlgoResultData with a numeric error code, and
 * failResult releases the reservation if one was made.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.ai.cvp.entity.AlgoResultData;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * @describe:信息抽取任务创建；其中的包内方法也供文本比对（TdaUtils）使用
 */
public class IeUtils {
    private static final Log logger = LogFactory.getLog(IeUtils.class);

    private static final String APPID = "ai-cvp-mservice";
    private static final String FILE_TYPES = "jpg,jpeg,png,bmp,pdf,doc,docx,ofd,wps";
    /**
     * Equals 50 × 1024 × 1024 bytes; it is passed with FILE_TYPES and MAX_PAGES to
     * CommonUtil.fileValid.
     */
    private static final long MAX_FILE_SIZE = 52428800L;
    private static final int MAX_PAGES = 500;
    private static final ContentType TEXT_UTF8 = ContentType.create("text/plain", StandardCharsets.UTF_8);

    /**
     * 创建信息抽取任务
     * @param url 附件地址
     * @param pageList 可选页码，如 "1,3"
     * @param planNumber 抽取方案编码
     * @param businessObj 调用的业务对象
     * @param billId 业务单据id
     * @param invokeType 调用方式，记入调用记录
     * @return AlgoResultData 的json，data 为任务id
     */
    public static String ieStartTaskForMservice(String url, String pageList, String planNumber, String businessObj, String billId, String invokeType) {
        String traceId = RequestContext.get().getTraceId();
        // The key ties the license reservation to this call: it is reserved in checkLicense,
        // released by failResult on error, and linked to the task id in afterTaskCreated so later
        // settlement can find it.
        String key = UUID.randomUUID().toString();
        long start = System.currentTimeMillis();
        // Set only once the reservation succeeds, so failResult releases nothing when the call
        // fails before or during the license check.
        boolean reserved = false;
        AlgoResultData resultData;
        try {
            if (StringUtils.isEmpty(url) || StringUtils.isEmpty(planNumber)) {
                throw paramError(ResManager.loadKDString("必要参数为空，请检查后重试。", "IeUtils_001", APPID));
            }
            DynamicObject plan = loadPlan("cvp_ie_mouldplan", planNumber);
            CheckedFile file = checkFile(url, pageList);
            // Reserves one call per page reported by fileValid, before any request is sent to the
            // algorithm service.
            reserved = LicenseUtils.checkLicense(file.pageNum, LicenseCountServiceNameEnum.INFO_EXTRACT.getName(), key);
            if (!reserved) {
                throw new KDBizException(OcrCommon.ResCode.no_cvp_auth());
            }
            MultipartEntityBuilder builder = newMultipart(planNumber);
            builder.addBinaryBody("file", readTempFile(file.tempUrl), ContentType.DEFAULT_BINARY, file.fileName);
            builder.addTextBody("targetPageNums", targetPageNums(pageList, file.pageNum), TEXT_UTF8);
            String taskId = createAlgoTask("/vrsp/tie/createTask", builder.build(), traceId);

            // Reached only after the algorithm service has returned a task id; an exception from
            // here on still goes to failResult.
            DynamicObject history = newHistory("cvp_ie_history", taskId, billId);
            history.set("iemould", plan.getPkValue());
            history.set("businessobj", businessObj);
            history.set("istest", false);
            SaveServiceHelper.save(new DynamicObject[]{history});
            afterTaskCreated(taskId, key, invokeType, plan, start, businessObj);
            resultData = new AlgoResultData(traceId, 0, "ok", taskId);
        } catch (Exception e) {
            // Catches everything, including the parameter errors thrown above, so the method
            // returns JSON instead of throwing.
            resultData = failResult(traceId, e, reserved, key);
        }
        return SerializationUtils.toJsonString(resultData);
    }

    /** 校验通过的临时文件 */
    static final class CheckedFile {
        final String tempUrl;
        final String fileName;
        final int pageNum;

        CheckedFile(String tempUrl, String fileName, int pageNum) {
            this.tempUrl = tempUrl;
            this.fileName = fileName;
            this.pageNum = pageNum;
        }
    }

    static KDBizException paramError(String message) {
        return new KDBizException(new ErrorCode("40002", message));
    }

    /**
     * 按编码加载方案，不存在时 40002
     */
    static DynamicObject loadPlan(String entity, String number) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(entity, "id,number,name", new QFilter[]{new QFilter("number", "=", number)});
        if (plan == null) {
            throw paramError(ResManager.loadKDString("方案不存在，请核实方案编码后再试。", "IeUtils_002", APPID));
        }
        return plan;
    }

    /**
     * 附件转存为临时文件并校验类型、大小和页数
     */
    static CheckedFile checkFile(String url, String pageList) {
        String tempUrl = CvpFileServiceUtils.attFile2TempFile(url);
        // The name comes from the attachment url, not from the real storage path that
        // attFile2TempFile uses to name the temp file.
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        AlgoPageNumAndFileIdVO vo;
        try {
            vo = CommonUtil.fileValid(tempUrl, fileName, pageList, FILE_TYPES, MAX_FILE_SIZE, MAX_PAGES);
        } catch (KDBizException e) {
            // Rewraps any fileValid business error under code 40002 with the same message, so
            // failResult reports it as 40002.
            throw paramError(e.getMessage());
        }
        return new CheckedFile(tempUrl, fileName, vo.getPageNum());
    }

    static MultipartEntityBuilder newMultipart(String planNumber) {
        RequestContext rc = RequestContext.get();
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setCharset(StandardCharsets.UTF_8);
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // Text parts share TEXT_UTF8, so plan numbers and tenant names outside ASCII are sent as
        // UTF-8.
        builder.addTextBody("sourceType", "cvp", TEXT_UTF8);
        builder.addTextBody("planNumber", planNumber, TEXT_UTF8);
        builder.addTextBody("tenantCode", rc.getTenantCode(), TEXT_UTF8);
        builder.addTextBody("tenantName", rc.getTenantInfo().getName(), TEXT_UTF8);
        return builder;
    }

    /**
     * Reads the whole temp file into memory for addBinaryBody; the stream is closed even if
     * copying fails.
     */
    static byte[] readTempFile(String tempUrl) {
        InputStream in = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, tempUrl);
        try {
            return StreamHandleUtils.copyStream(in);
        } finally {
            StreamHandleUtils.closeResource(in);
        }
    }

    /**
     * Without a page list every page is listed: pageNum 3 gives "1,2,3". With a list, items are
     * trimmed, parsed and sorted numerically: " 10, 2" gives "2,10"; duplicates stay, and a
     * non-number throws NumberFormatException, which ends in failResult as the generic 40000
     * message.
     */
    private static String targetPageNums(String pageList, int pageNum) {
        if (StringUtils.isEmpty(pageList)) {
            return IntStream.rangeClosed(1, pageNum).mapToObj(String::valueOf).collect(Collectors.joining(","));
        }
        return Arrays.stream(pageList.split(",")).map(String::trim).map(Integer::valueOf).sorted()
                .map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * 在算法服务创建任务，返回 data.taskId
     */
    static String createAlgoTask(String api, HttpEntity entity, String traceId) throws Exception {
        String resp = OcrHttpClientUtils.kdCloudHttpClientTraceIdPost(api, entity, traceId);
        logger.info("创建任务{}，返回结果：{}", api, resp);
        AlgoResultData resultData = JSON.parseObject(resp, AlgoResultData.class);
        // The task counts as created only when the response parses, errorCode is 0 and data is
        // present; anything else, including a null parse result, falls through to error 402001.
        if (resultData != null && resultData.getErrorCode() == 0 && resultData.getData() != null) {
            Object data = resultData.getData();
            // data may arrive as a JSON string or as an already-parsed object; turning the object
            // back into a string lets one parse handle both.
            JSONObject dataObj = JSON.parseObject(data instanceof String ? (String) data : JSON.toJSONString(data));
            String taskId = dataObj.getString("taskId");
            if (StringUtils.isNotEmpty(taskId)) {
                return taskId;
            }
        }
        throw new KDBizException(new ErrorCode("402001", ResManager.loadKDString("创建任务失败，请联系管理员处理。", "IeUtils_003", APPID)));
    }

    static DynamicObject newHistory(String entity, String taskId, String billId) {
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject(entity);
        history.set("id", DB.genLongId(entity));
        history.set("taskid", taskId);
        history.set("extractstatus", "running");
        history.set("progressinfo", ResManager.loadKDString("任务已创建，处理中...", "IeUtils_004", APPID));
        history.set("billid", billId);
        history.set("createtime", new Date());
        return history;
    }

    /**
     * 任务创建后：关联许可key，保存调用记录
     */
    static void afterTaskCreated(String taskId, String key, String invokeType, DynamicObject plan, long start, String callObject) {
        // Links the license key to the task id, so LicenseUtils.ensureCallNumToAlgoAsync can later
        // settle the reservation by task id.
        CommonUtil.setTaskIdAndTraceIdRelation(taskId, key);
        // The invoke type is stored as the status, the elapsed time counts from the start of
        // ieStartTaskForMservice, and the plan key goes through String so any numeric key type
        // parses to a long.
        OcrControlUtils.saveApiInfo(invokeType, 0, Long.parseLong(String.valueOf(plan.getPkValue())), plan.getString("name"),
                System.currentTimeMillis() - start, RequestContext.get(), callObject, taskId);
    }

    /**
     * 失败结果；已预占的许可释放
     */
    static AlgoResultData failResult(String traceId, Exception e, boolean reserved, String key) {
        // Settling with success false releases the calls reserved under key; when nothing was
        // reserved there is nothing to release.
        if (reserved) {
            LicenseUtils.ensureCallNumToAlgo(false, key, SourceTypeEnum.INFOEXTRACT);
        }
        if (e instanceof KDBizException) {
            logger.error("业务异常,请查看日志。", e);
            ErrorCode errorCode = ((KDBizException) e).getErrorCode();
            String code = errorCode == null ? null : errorCode.getCode();
            // Only an all-digit code is kept: "40002" gives 40002 and "402001" gives 402001; a
            // null or non-numeric code, or no ErrorCode at all, becomes 40000.
            int numCode = code != null && code.matches("\\d+") ? Integer.parseInt(code) : 40000;
            return new AlgoResultData(traceId, numCode, e.getMessage(), null);
        }
        // Other exceptions keep their detail in the log only; the caller sees a generic message
        // with 40000.
        logger.error("未知异常，请检查日志。", e);
        return new AlgoResultData(traceId, 40000, ResManager.loadKDString("请求失败，请联系管理员处理。", "IeUtils_005", APPID), null);
    }
}
