/*
 * Maps each preset template code to the path of the algorithm API that recognises it; callers get
 * a path from a code through the static getValue scan.
 */
package kd.ai.cvp.common.Enum;

/**
 * 预设模板对应的算法API路径
 */
public enum AlgoApiEnum {
    GENERAL_TABLE_PRESET("OPM-GeneralTablePreset", "/ocr/table/preset"),
    GENERAL_TABLE("OPM-GeneralTable", "/ocr/table/general"),
    STATESMENT_REC("OPM-StatesmentRec", "/ocr/table/statement"),
    GENERAL_SPOTTING("OPM-GeneralSpotting", "/ocr/general"),
    BANK_RECEIPT("OPM-BankReceipt", "/ocr/bank/receipt"),
    INVOICE("OPM-Invoice", "/ocr/invoice"),
    BANK_CARD("OPM-BankCard", "/ocr/bank/card"),
    /**
     * Both identity card sides share one path, so the path alone does not tell which side was
     * requested.
     */
    ID_CARD_BACK("OPM-IdCardBack", "/ocr/idcard"),
    ID_CARD_FRONT("OPM-IDCardFront", "/ocr/idcard"),
    CERTIFICATE_OF_DEGREE("OPM-CertificateOfDegree", "/ocr/certificate/degree"),
    CERTIFICATE_OF_RESIGNATION("OPM-CertificateOfResignation", "/ocr/certificate/resignation"),
    DIPLOMA("OPM-Diploma", "/ocr/certificate/diploma"),
    DRIVING_LICENSE_FRONT("OPM-DrivingLicenseFront", "/ocr/driving/license"),
    PASSPORT("OPM-Passport", "/ocr/passport"),
    PAYMENT_RECORD("OPM-PaymentRecord", "/ocr/payment/record");

    private final String templateNumber;
    private final String value;

    AlgoApiEnum(String templateNumber, String value) {
        this.templateNumber = templateNumber;
        this.value = value;
    }

    /**
     * 按模板编码获取api路径，非预设模板返回null
     */
    public static String getValue(String templateNumber) {
        for (AlgoApiEnum api : values()) {
            // Matching is exact and case-sensitive, so a null code or a differently cased one such
            // as "OPM-IdCardFront" falls through to null.
            if (api.templateNumber.equals(templateNumber)) {
                return api.value;
            }
        }
        return null;
    }
}
