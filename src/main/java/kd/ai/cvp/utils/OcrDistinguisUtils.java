/*
 * Turns the algorithm service's raw response text into an AlgoResultData for a template.
 * getAlgoResultData parses the JSON. When the text is empty or can't be parsed, it returns a new
 * result with code 40000 and a random UUID id instead. For a successful preset-template call
 * (request type 2), it passes the data through toPageArray so the data becomes a JSONArray of page
 * results.
 */
package kd.ai.cvp.utils;

import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;

import kd.ai.cvp.entity.AlgoResultData;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 识别结果解析工具
 */
public final class OcrDistinguisUtils {

    private static final Log logger = LogFactory.getLog(OcrDistinguisUtils.class);

    private static final String APPID = "ai-cvp-mservice";

    /** 预置模板的请求类型 */
    private static final int PRESET_REQUEST_TYPE = 2;

    private OcrDistinguisUtils() {
    }

    /**
     * 解析算法返回：无法解析时返回 40000；成功的预置模板结果，其 data 统一为页结果数组；
     * 自定义模板结果与失败结果按原样返回
     */
    public static AlgoResultData getAlgoResultData(String templateNumber, int requestType, String resp) {
        AlgoResultData resultData = null;
        if (StringUtils.isNotEmpty(resp)) {
            try {
                resultData = JSON.parseObject(resp, AlgoResultData.class);
            } catch (JSONException e) {
                logger.error("模板：{} 算法返回结果解析失败：{}", templateNumber, resp, e);
            }
        }
        if (resultData == null) {
            return new AlgoResultData(UUID.randomUUID().toString(), 40000,
                    ResManager.loadKDString("算法服务返回结果无法解析，请稍后重试。", "OcrDistinguisUtils_001", APPID));
        }
        if (resultData.getErrorCode() == 0 && requestType == PRESET_REQUEST_TYPE) {
            resultData.setData(toPageArray(resultData.getData()));
        }
        return resultData;
    }

    /** 页结果统一为数组：JSON 文本先解析，单个结果包装为数组 */
    private static JSONArray toPageArray(Object data) {
        // For example, the string "[{...},{...}]" parses to a two-element array that is returned
        // as is, a single object becomes a one-element array, and null yields an empty array.
        Object value = data instanceof String ? JSON.parse((String) data) : data;
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        JSONArray array = new JSONArray();
        if (value != null) {
            array.add(value);
        }
        return array;
    }
}
