// Stand-in for the host platform: the platform error codes the project compares with.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode logorm = new ErrorCode("bos.logorm", "%s");
    public static final ErrorCode logormWarn = new ErrorCode("bos.logormWarn", "%s");
}
