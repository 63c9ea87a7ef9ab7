/*
 * Each constant carries the service name string that getName returns for license metering.
 */
package kd.ai.cvp.common.Enum;

/**
 * 许可计量的服务名称
 */
public enum LicenseCountServiceNameEnum {
    EXTRACT_VARIABLES("cvp_extract_variables"),
    COMPLEX_DOC_EXTRACT("cvp_complex_doc_extract"),
    INFO_EXTRACT("cvp_info_extract"),
    TEXT_DIFF("cvp_text_diff");

    private final String name;

    LicenseCountServiceNameEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
