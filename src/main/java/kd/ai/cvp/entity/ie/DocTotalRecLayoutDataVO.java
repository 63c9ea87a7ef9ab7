/*
 * One element of a document layout: its page, its type, its text and, for tables, the cell rows
 * that CommonUtil.buildMarkDownTab renders as markdown.
 */
package kd.ai.cvp.entity.ie;

/**
 * 文档版面中的一个元素
 */
public class DocTotalRecLayoutDataVO {
    private int pageNum;
    /**
     * Holds a type code; "table" is the one OcrLayoutTypeEnum defines.
     */
    private String layoutType;
    private String text;
    private PicAndPdfTableVO table;

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public String getLayoutType() {
        return layoutType;
    }

    public void setLayoutType(String layoutType) {
        this.layoutType = layoutType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public PicAndPdfTableVO getTable() {
        return table;
    }

    public void setTable(PicAndPdfTableVO table) {
        this.table = table;
    }
}
