/*
 * Stores a table as rows of cell texts; rows may differ in length, and buildMarkDownTab pads the
 * short ones.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;

/**
 * 版面中的表格：按行排列的单元格文本
 */
public class PicAndPdfTableVO {
    private List<List<String>> rows;

    public List<List<String>> getRows() {
        return rows;
    }

    public void setRows(List<List<String>> rows) {
        this.rows = rows;
    }
}
