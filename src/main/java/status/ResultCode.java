/*
 * Server result codes with local messages; callers compare ApiResponse.code against code().
 */
package status;

/**
 * 接口返回码
 */
public enum ResultCode {
    /**
     * The ranges group the codes: 1 is success, 1xxxx parameters, 2xxxx users, 40001 system, 50001
     * missing data and 6xxxx activation codes.
     */
    SUCCESS(1, "成功"),
    PARAM_IS_INVALID(10001, "参数无效"),
    PARAM_VERIFICATION_CODE_EXPIRED(10002, "验证码已过期"),
    PARAM_VERIFICATION_CODE_INVALID(10003, "验证码错误"),
    USER_LOGIN_ERROR(20001, "账号不存在或密码错误"),
    USER_NOT_EXIST(20002, "用户不存在"),
    USER_HAS_EXISTED(20003, "用户已存在"),
    USER_NICK_NAME_HAS_EXISTED(20004, "昵称已存在"),
    USER_TOKEN_INVALID(20005, "登录令牌无效"),
    SYSTEM_INNER_ERROR(40001, "系统繁忙，请稍后重试"),
    RESULE_DATA_NONE(50001, "数据未找到"),
    CDK_NONE(60001, "激活码不存在"),
    CDK_USED(60002, "激活码已被使用"),
    CDK_USED_BY_SELF(60003, "您已使用过此激活码"),
    CDK_AMOUNT_WRONG(60004, "激活码面额与主题价格不符");

    /**
     * The code is an Integer, so code() unboxes when compared with an int; no value here is null.
     */
    private final Integer code;
    private final String message;

    ResultCode(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    public Integer code() {
        return code;
    }

    public String message() {
        return message;
    }
}
