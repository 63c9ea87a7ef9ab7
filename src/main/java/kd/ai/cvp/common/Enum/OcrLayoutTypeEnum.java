/*
 * Holds the single layout element type, table, with the code getType returns.
 */
package kd.ai.cvp.common.Enum;

/**
 * 版面元素类型
 */
public enum OcrLayoutTypeEnum {
    TABLE("table");

    private final String type;

    OcrLayoutTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
