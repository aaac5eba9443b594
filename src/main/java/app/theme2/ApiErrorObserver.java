package app.theme2;

import com.blankj.utilcode.util.r_2;

import observer.ResultObserver;

import response.ResponseWrapper;

import result.BaseResult;

import status.ResultStatus;

public class ApiErrorObserver<T> implements ResultObserver<T> {
    @Override
    public void onError(Throwable e) {
        // Every error shows the same fixed text, whatever the Throwable is.
        r_2.m("网络错误，请检查网络设置");
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onNext(T o) {
        // Objects of other types keep code at 0, which then goes through the same comparisons as a
        // server code.
        int code = 0;
        if (o instanceof ResponseWrapper) {
            ResponseWrapper response = (ResponseWrapper) o;
            BaseResult result = (BaseResult) response.getBody();
            code = result.code;
        } else if (o instanceof BaseResult) {
            BaseResult result = (BaseResult) o;
            code = result.code;
        }
        // Each code triggers at most one call, and codes not listed below trigger none.
        if (code == ResultStatus.PARAM_IS_INVALID.code().intValue()) {
            r_2.m(ResultStatus.PARAM_IS_INVALID.message());

        } else if (code == ResultStatus.PARAM_VERIFICATION_CODE_EXPIRED.code().intValue()) {
            r_2.m(ResultStatus.PARAM_VERIFICATION_CODE_EXPIRED.message());

        } else if (code == ResultStatus.PARAM_VERIFICATION_CODE_INVALID.code().intValue()) {
            r_2.m(ResultStatus.PARAM_VERIFICATION_CODE_INVALID.message());

        } else if (code == ResultStatus.USER_LOGIN_ERROR.code().intValue()) {
            r_2.m(ResultStatus.USER_LOGIN_ERROR.message());

        } else if (code == ResultStatus.USER_NOT_EXIST.code().intValue()) {
            r_2.m(ResultStatus.USER_NOT_EXIST.message());

        } else if (code == ResultStatus.USER_HAS_EXISTED.code().intValue()) {
            r_2.m(ResultStatus.USER_HAS_EXISTED.message());

        } else if (code == ResultStatus.USER_NICK_NAME_HAS_EXISTED.code().intValue()) {
            r_2.m(ResultStatus.USER_NICK_NAME_HAS_EXISTED.message());

        } else if (code == ResultStatus.USER_TOKEN_INVALID.code().intValue()) {
            // This status shows a fixed text rather than
            // ResultStatus.USER_TOKEN_INVALID.message().
            r_2.m("登录信息已失效，请重新登录");

        } else if (code == ResultStatus.SYSTEM_INNER_ERROR.code().intValue()) {
            r_2.m(ResultStatus.SYSTEM_INNER_ERROR.message());

        } else if (code == ResultStatus.RESULE_DATA_NONE.code().intValue()) {
            // no message is shown for an empty result

        } else if (code == ResultStatus.CDK_NONE.code().intValue()) {
            r_2.m(ResultStatus.CDK_NONE.message());
        } else if (code == ResultStatus.CDK_USED.code().intValue()) {
            r_2.m(ResultStatus.CDK_USED.message());
        } else if (code == ResultStatus.CDK_USED_BY_SELF.code().intValue()) {
            r_2.m(ResultStatus.CDK_USED_BY_SELF.message());
        } else if (code == ResultStatus.CDK_AMOUNT_WRONG.code().intValue()) {
            r_2.m(ResultStatus.CDK_AMOUNT_WRONG.message());
        }

    }


}
