/*
 * Pairs an extraction plan's code and name with its list of fields, each a MserviceRetCoreVO; one
 * list can mix plain fields and table fields.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;

/**
 * 抽取方案及其字段
 */
public class MserviceRetVO {
    private String planNumber;
    private String planName;
    private List<MserviceRetCoreVO> fields;

    public String getPlanNumber() {
        return planNumber;
    }

    public void setPlanNumber(String planNumber) {
        this.planNumber = planNumber;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public List<MserviceRetCoreVO> getFields() {
        return fields;
    }

    public void setFields(List<MserviceRetCoreVO> fields) {
        this.fields = fields;
    }
}
