/*
 * Describes one page of a document layout extraction by its number and its integer width and
 * height; CtieResultVO keeps a list of these.
 */
package kd.ai.cvp.entity.ie;

/**
 * 文档版面提取的页面信息
 */
public class ComplexPageInfo {
    private int pageNum;
    private int width;
    private int height;

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
