/*
 * Describes one field of an extraction plan: its name and code, whether it belongs to a table, and
 * that table's name and code.
 */
package kd.ai.cvp.entity.ie;

/**
 * 抽取方案中的一个字段
 */
public class MserviceRetCoreVO {
    private String fname;
    private String fnumber;
    /**
     * Table membership is kept as a String, not a boolean, so it has to be compared by its text
     * value.
     */
    private String fisTableField;
    private String ftableName;
    private String ftableNumber;

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getFnumber() {
        return fnumber;
    }

    public void setFnumber(String fnumber) {
        this.fnumber = fnumber;
    }

    public String getFisTableField() {
        return fisTableField;
    }

    public void setFisTableField(String fisTableField) {
        this.fisTableField = fisTableField;
    }

    public String getFtableName() {
        return ftableName;
    }

    public void setFtableName(String ftableName) {
        this.ftableName = ftableName;
    }

    public String getFtableNumber() {
        return ftableNumber;
    }

    public void setFtableNumber(String ftableNumber) {
        this.ftableNumber = ftableNumber;
    }
}
