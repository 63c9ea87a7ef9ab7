/*
 * Lists the sources a license consumption is attributed to.
 */
package kd.ai.cvp.common.Enum;

/**
 * 许可消耗来源
 */
public enum SourceTypeEnum {
    PRESETTEMPLATE,
    SELFDESIGNTEMPLATE,
    INFOEXTRACT,
    EXTRACT_VARIABLES_SITE
}
