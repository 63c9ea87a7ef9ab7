/*
 * Declares the service methods the vision module offers its callers: synchronous recognition
 * against a template, a license check, variable and clause extraction, and the creation and
 * polling of asynchronous information extraction, text comparison and document layout extraction
 * tasks, plus a receiver for streamed large model results.
 */
package kd.ai.cvp.mservice;

import java.util.List;
import java.util.Map;

import kd.ai.cvp.common.Enum.DistingushFileTypeEnum;

/**
 * @describe:增值能力对外订阅接口
 */
public interface OcrService {

    String distinguishOcrImage(String businessObject, String templateNumber, String imageData);

    /**
     * This overload also states whether imageData holds an image or a PDF.
     */
    String distinguishOcrImage(String businessObject, String templateNumber, String imageData,
            DistingushFileTypeEnum distingushFileTypeEnum);

    boolean checkCVPLicense();

    String extractVariablesSite(String wordJsonStr);

    String getAllTieFields(String planNumber);

    String getContractRedClauseAlter(String url, String terms);

    String createTieTask4OpenAPI(String fileUrl, String pageListStr, String planNumber);

    String createTieTask(String url, String pageListStr, String planNumber, String businessObj, String billId);

    String queryTieTaskResult(String taskId);

    String createTdaTask(String baseUrl, String compareUrl, String tdaPlanNumber, String billId);

    String queryTdaTaskResult(String taskId);

    String complexDocExtractForOpanAPI(String fileUrl, boolean extractTable, boolean extractImageInDoc, String tableOutType);

    String complexDocExtract(String bizTaskId, String fileUrl, boolean extractTable, boolean extractImageInDoc,
            Map<String, String> bizCallBackInfo);

    String complexDocExtract(String bizTaskId, String fileUrl, boolean extractTable, boolean extractImageInDoc,
            String tableOutType, Map<String, String> bizCallBackInfo);

    String queryComplexDocExtractInfo(String taskId);

    /**
     * CommonUtil.buildCallBackParam registers this method name with serviceName OcrService, so
     * streamed large model output arrives here as a list of maps.
     */
    void llmStreamResponseHandler(List<Map<String, String>> data);
}
