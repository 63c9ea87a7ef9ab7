/*
 * The two kinds of file a recognition request can be tagged with: image or PDF.
 */
package kd.ai.cvp.common.Enum;

/**
 * 识别文件类型
 */
public enum DistingushFileTypeEnum {
    IMAGE,
    PDF
}
