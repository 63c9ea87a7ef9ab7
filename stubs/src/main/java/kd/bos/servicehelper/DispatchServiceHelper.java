// Stand-in for the host platform: stands in for the AI capability centre dispatch; accepts every aicc request and never calls back.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DispatchServiceHelper {
    private static final Log log = LogFactory.getLog(DispatchServiceHelper.class);

    /**
     * ai/aicc/AiccService.asyncService answers {"errorCode":"0","id":<new id>}; any other service
     * is only logged and answers null.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        log.info("调用服务 {}/{}/{}.{} 参数: {}", cloudId, appId, serviceName, methodName, JSON.toJSONString(params));
        if ("ai".equals(cloudId) && "aicc".equals(appId) && "AiccService".equals(serviceName)
                && "asyncService".equals(methodName)) {
            Map<String, String> result = new HashMap<>();
            result.put("errorCode", "0");
            result.put("id", String.valueOf(DB.genLongId("aicc_task")));
            log.info("AI 能力中心已受理, 任务 id: {}", result.get("id"));
            return result;
        }
        log.warn("服务 {}/{}/{}.{} 没有替身, 返回 null", cloudId, appId, serviceName, methodName);
        return null;
    }
}
