/*
 * Names file storage kinds; temporary storage is the only one.
 */
package kd.ai.cvp.common.Enum;

/**
 * 文件存储类型
 */
public enum StorageTypeEnum {
    TMP
}
