// Stand-in for the host platform: the two file error codes the service checks for.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "文件下载失败");
    public static final ErrorCode fileIsExistFailed = new ErrorCode("bos.fileIsExistFailed", "检查文件是否存在失败");
}
