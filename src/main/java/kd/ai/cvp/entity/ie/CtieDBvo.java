/*
 * Gathers what is stored for a document layout extraction task: the task id, the callback
 * description, the document name and path, the status and page count, and the options for
 * extracting tables, embedded images and the table output format.
 */
package kd.ai.cvp.entity.ie;

import java.util.Map;

/**
 * 文档版面提取任务的入库信息
 */
public class CtieDBvo {
    private long taskId;
    /**
     * Key-value callback description; cloudId, appId, serviceName and methodName are the keys
     * CtiePullResultServiceNew reads from a stored callback.
     */
    private Map<String, String> callbackInfo;
    private String docName;
    private String docPath;
    /**
     * Status is plain text; for stored history rows the code uses running, success and error.
     */
    private String status;
    private int pageCount;
    private boolean extractImageInDoc;
    private boolean extractTable;
    /**
     * Free text; TableOutputTypeEnum.getOutputType can reduce a comma-separated value to the known
     * formats, with json as the fallback.
     */
    private String tableOutputType;

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public Map<String, String> getCallbackInfo() {
        return callbackInfo;
    }

    public void setCallbackInfo(Map<String, String> callbackInfo) {
        this.callbackInfo = callbackInfo;
    }

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public String getDocPath() {
        return docPath;
    }

    public void setDocPath(String docPath) {
        this.docPath = docPath;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public boolean getExtractImageInDoc() {
        return extractImageInDoc;
    }

    public void setExtractImageInDoc(boolean extractImageInDoc) {
        this.extractImageInDoc = extractImageInDoc;
    }

    public boolean getExtractTable() {
        return extractTable;
    }

    public void setExtractTable(boolean extractTable) {
        this.extractTable = extractTable;
    }

    public String getTableOutputType() {
        return tableOutputType;
    }

    public void setTableOutputType(String tableOutputType) {
        this.tableOutputType = tableOutputType;
    }
}
