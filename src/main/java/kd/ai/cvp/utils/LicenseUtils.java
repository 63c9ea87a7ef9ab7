/*
 * Wraps LicenseServiceHelper for a two-step call quota: checkLicense confirms the tenant license
 * and reserves a count under a caller-chosen key, and ensureCallNumToAlgo later settles that key,
 * confirming on success and releasing otherwise. ensureCallNumToAlgoAsync does the same when only
 * a task id is known.
 */
package kd.ai.cvp.utils;

import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 许可工具：校验许可、预占与结算调用次数
 */
public final class LicenseUtils {

    private static final Log logger = LogFactory.getLog(LicenseUtils.class);

    private LicenseUtils() {
    }

    /**
     * 租户是否持有许可
     */
    public static boolean checkPureLicense() {
        return LicenseServiceHelper.checkTenantLicense();
    }

    /**
     * 校验许可并按 key 预占 count 次调用
     */
    public static boolean checkLicense(int count, String serviceName, String key) {
        // Short-circuits: reserveFlow runs only when the tenant license passes, so a failed check
        // reserves nothing.
        boolean passed = LicenseServiceHelper.checkTenantLicense()
                && LicenseServiceHelper.reserveFlow(key, serviceName, count);
        if (!passed) {
            logger.warn("许可校验未通过，服务：{}，数量：{}，key：{}", serviceName, count, key);
        }
        return passed;
    }

    /**
     * 结算 key 预占的调用次数：成功时确认，否则释放
     */
    public static void ensureCallNumToAlgo(boolean success, String key, SourceTypeEnum sourceType) {
        logger.info("许可结算，来源：{}，key：{}，成功：{}", sourceType, key, success);
        LicenseServiceHelper.settleFlow(key, success);
    }

    /**
     * 按任务 id 找到关联的 key 后结算；找不到 key 时只记录日志
     */
    public static void ensureCallNumToAlgoAsync(boolean success, String taskId, SourceTypeEnum sourceType) {
        // IeUtils hands the key with the task id to CommonUtil.setTaskIdAndTraceIdRelation; a task
        // with no key found here is skipped rather than settled.
        String key = CommonUtil.getTaskKey(taskId);
        if (StringUtils.isEmpty(key)) {
            logger.warn("任务 {} 未找到许可 key，来源：{}，不做结算", taskId, sourceType);
            return;
        }
        ensureCallNumToAlgo(success, key, sourceType);
    }
}
