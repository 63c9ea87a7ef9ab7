/*
 * Holds a large model extraction result, which TieMserviceQuery parses from stored JSON.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;
import java.util.Map;

/**
 * 大模型提取结果：非表格字段按提取编码，表格字段按表格编码
 */
public class IeLLMExtractResultVO {
    private Map<String, List<GeneralIEResult.Dict>> llmInfo;
    /**
     * Maps each table code to its rows, and each row maps a field code to the extracted value.
     */
    private Map<String, List<Map<String, GeneralIEResult.Dict>>> llmTableInfo;

    public Map<String, List<GeneralIEResult.Dict>> getLlmInfo() {
        return llmInfo;
    }

    public void setLlmInfo(Map<String, List<GeneralIEResult.Dict>> llmInfo) {
        this.llmInfo = llmInfo;
    }

    public Map<String, List<Map<String, GeneralIEResult.Dict>>> getLlmTableInfo() {
        return llmTableInfo;
    }

    public void setLlmTableInfo(Map<String, List<Map<String, GeneralIEResult.Dict>>> llmTableInfo) {
        this.llmTableInfo = llmTableInfo;
    }
}
