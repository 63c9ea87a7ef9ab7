/*
 * Holds the recognition output of one page under a preset template: its page number and an untyped
 * result.
 */
package kd.ai.cvp.entity;

/**
 * 预设模板单页识别结果
 */
public class OcrGTPresetVO {
    private int pageNumber;
    private Object result;

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
