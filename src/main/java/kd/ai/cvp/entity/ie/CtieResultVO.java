/*
 * Shapes the answer to a layout extraction query: the task id, status and progress text, the list
 * of layout elements, and the size of each page.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;

/**
 * 文档版面提取结果
 */
public class CtieResultVO {
    /**
     * The task id is a String here, while CtieDBvo holds it as a long.
     */
    private String taskId;
    private String status;
    private String progress;
    /**
     * Each element carries its page number, so it can be matched to a pageInfo entry by pageNum.
     */
    private List<DocTotalRecLayoutDataVO> layoutData;
    private List<ComplexPageInfo> pageInfo;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public List<DocTotalRecLayoutDataVO> getLayoutData() {
        return layoutData;
    }

    public void setLayoutData(List<DocTotalRecLayoutDataVO> layoutData) {
        this.layoutData = layoutData;
    }

    public List<ComplexPageInfo> getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(List<ComplexPageInfo> pageInfo) {
        this.pageInfo = pageInfo;
    }
}
