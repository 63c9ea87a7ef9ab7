/*
 * Carries the result of a file check: the page count to process and a file id, which
 * CommonUtil.fileValid leaves null.
 */
package kd.ai.cvp.entity;

/**
 * 文件校验结果：页码数与文件id
 */
public class AlgoPageNumAndFileIdVO {
    private int pageNum;
    private Long fileId;

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }
}
