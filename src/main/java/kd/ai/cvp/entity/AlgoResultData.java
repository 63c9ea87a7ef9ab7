/*
 * Common envelope for algorithm requests and responses: a request id, an integer error code, a
 * description and an untyped data payload.
 */
package kd.ai.cvp.entity;

/**
 * 算法请求与接口返回的统一结果
 */
public class AlgoResultData {
    private String requestId;
    /**
     * CtiePullResultServiceNew treats any value other than 0 as a failure.
     */
    private int errorCode;
    private String description;
    /**
     * May arrive as a JSON string or as an already parsed object; CtiePullResultServiceNew handles
     * both.
     */
    private Object data;

    public AlgoResultData() {
    }

    /**
     * Leaves data null, for replies that carry only a status.
     */
    public AlgoResultData(String requestId, int errorCode, String description) {
        this(requestId, errorCode, description, null);
    }

    public AlgoResultData(String requestId, int errorCode, String description, Object data) {
        this.requestId = requestId;
        this.errorCode = errorCode;
        this.description = description;
        this.data = data;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
