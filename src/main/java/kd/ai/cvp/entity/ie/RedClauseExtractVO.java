/*
 * Holds one red-line clause: its title and its standard wording.
 */
package kd.ai.cvp.entity.ie;

/**
 * 红线条款：条款标题与标准条款内容
 */
public class RedClauseExtractVO {
    private String title;
    private String standardText;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStandardText() {
        return standardText;
    }

    public void setStandardText(String standardText) {
        this.standardText = standardText;
    }
}
