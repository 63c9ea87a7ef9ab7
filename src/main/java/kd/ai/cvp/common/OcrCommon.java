/*
 * Builds the business error codes of the vision service, each with a message loaded as a localised
 * resource under this app id.
 */
package kd.ai.cvp.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * @describe:视觉识别公共常量
 */
public class OcrCommon {

    private static final String APPID = "ai-cvp-mservice";

    /**
     * 业务错误码
     */
    public static class ResCode {

        /**
         * A new ErrorCode is built on every call, so the message text is loaded at call time
         * rather than once.
         */
        public static ErrorCode get_param_error() {
            return new ErrorCode("40002", ResManager.loadKDString("参数错误，请检查后重试。", "OcrCommon_001", APPID));
        }

        public static ErrorCode no_cvp_auth() {
            return new ErrorCode("40004", ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", "OcrCommon_002", APPID));
        }

        public static ErrorCode repeal_times_out() {
            return new ErrorCode("403003", ResManager.loadKDString("大模型提取重试次数已用完，请联系管理员处理。", "OcrCommon_003", APPID));
        }
    }
}
