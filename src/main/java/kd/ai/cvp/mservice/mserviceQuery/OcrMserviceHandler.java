package kd.ai.cvp.mservice.mserviceQuery;

/**
 * @describe:异步任务结果查询处理器
 */
public interface OcrMserviceHandler {

    /**
     * 处理器名称，用于日志与提示
     */
    String getHandlerName();

    /**
     * 查询任务结果
     * @param taskId 任务id
     * @return 任务状态与结果
     */
    Object queryTaskResult(String taskId);
}
