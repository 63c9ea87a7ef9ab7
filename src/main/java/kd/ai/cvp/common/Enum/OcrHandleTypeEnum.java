/*
 * Pairs each way of handling a recognised file (an image, a PDF as is, its first page or all its
 * pages) with the lowercase code getType returns.
 */
package kd.ai.cvp.common.Enum;

/**
 * 识别文件的处理方式
 */
public enum OcrHandleTypeEnum {
    TYPE_IMG("img"),
    TYPE_PDF_ORIGIN("pdf_origin"),
    TYPE_PDF_FIRSTPAGE("pdf_firstpage"),
    TYPE_PDF_ALLPAGES("pdf_allpages");

    private final String type;

    OcrHandleTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
