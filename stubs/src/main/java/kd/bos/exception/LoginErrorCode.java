// Stand-in for the host platform: login error codes.
package kd.bos.exception;

public class LoginErrorCode {
    public static final ErrorCode loginBizException = new ErrorCode("loginBizException", "%s");
}
