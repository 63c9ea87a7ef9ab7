/*
 * Lists the table output formats and reduces a comma-separated request string to the formats it
 * recognises.
 */
package kd.ai.cvp.common.Enum;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * 表格输出类型
 */
public enum TableOutputTypeEnum {
    JSON("json"),
    MARKDOWN("markdown");

    private final String type;

    TableOutputTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * 取逗号分隔的输出类型中已知的类型，都不认识时为json
     */
    public static String getOutputType(String outputType) {
        if (outputType == null) {
            return JSON.type;
        }
        // For example " markdown, xml ,json" splits and trims to markdown, xml and json, drops xml
        // and yields "markdown,json"; order and duplicates are kept.
        String known = Arrays.stream(outputType.split(",")).map(String::trim)
                .filter(type -> Arrays.stream(values()).anyMatch(e -> e.type.equals(type)))
                .collect(Collectors.joining(","));
        // Input with no known type, including an empty string, falls back to json.
        return known.isEmpty() ? JSON.type : known;
    }
}
