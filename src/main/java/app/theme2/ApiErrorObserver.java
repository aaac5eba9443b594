/*
 * Base RxJava observer that turns failed network calls and known API result codes into short toast
 * messages. It reads the code either from an OkGo Response whose body is an ApiResponse or from an
 * ApiResponse directly. onComplete does nothing. onSubscribe comes from Observer and is not
 * defined here, so each concrete subclass supplies it.
 */
package app.theme2;

import com.blankj.utilcode.util.ToastUtils;
import com.lzy.okgo.model.Response;

import api.ApiResponse;

import io.reactivex.Observer;

import status.ResultCode;

public abstract class ApiErrorObserver<T> implements Observer<T> {
    /**
     * Every Throwable, whatever its type, shows the same fixed network-error toast and nothing
     * else.
     */
    @Override
    public void onError(Throwable e) {
        ToastUtils.showShort("网络错误，请检查网络设置");
    }

    @Override
    public void onComplete() {
    }

    /**
     * Subclasses that override this method and want these toasts must call it themselves.
     */
    @Override
    public void onNext(T o) {
        // Stays 0 when o is neither a Response nor an ApiResponse, so a toast then appears only if
        // some listed ResultCode also uses 0.
        int code = 0;
        if (o instanceof Response) {
            Response response = (Response) o;
            // The body is cast unchecked, so any Response passed here is expected to carry an
            // ApiResponse.
            ApiResponse result = (ApiResponse) response.body();
            code = result.code;
        } else if (o instanceof ApiResponse) {
            ApiResponse result = (ApiResponse) o;
            code = result.code;
        }
        // The codes are compared in order and the first match wins. A code matching none of the
        // branches, success codes included, shows no toast.
        if (code == ResultCode.PARAM_IS_INVALID.code().intValue()) {
            ToastUtils.showShort(ResultCode.PARAM_IS_INVALID.message());

        } else if (code == ResultCode.PARAM_VERIFICATION_CODE_EXPIRED.code().intValue()) {
            ToastUtils.showShort(ResultCode.PARAM_VERIFICATION_CODE_EXPIRED.message());

        } else if (code == ResultCode.PARAM_VERIFICATION_CODE_INVALID.code().intValue()) {
            ToastUtils.showShort(ResultCode.PARAM_VERIFICATION_CODE_INVALID.message());

        } else if (code == ResultCode.USER_LOGIN_ERROR.code().intValue()) {
            ToastUtils.showShort(ResultCode.USER_LOGIN_ERROR.message());

        } else if (code == ResultCode.USER_NOT_EXIST.code().intValue()) {
            ToastUtils.showShort(ResultCode.USER_NOT_EXIST.message());

        } else if (code == ResultCode.USER_HAS_EXISTED.code().intValue()) {
            ToastUtils.showShort(ResultCode.USER_HAS_EXISTED.message());

        } else if (code == ResultCode.USER_NICK_NAME_HAS_EXISTED.code().intValue()) {
            ToastUtils.showShort(ResultCode.USER_NICK_NAME_HAS_EXISTED.message());

        } else if (code == ResultCode.USER_TOKEN_INVALID.code().intValue()) {
            // This status shows a fixed text rather than
            // ResultCode.USER_TOKEN_INVALID.message().
            ToastUtils.showShort("登录信息已失效，请重新登录");

        } else if (code == ResultCode.SYSTEM_INNER_ERROR.code().intValue()) {
            ToastUtils.showShort(ResultCode.SYSTEM_INNER_ERROR.message());

        } else if (code == ResultCode.RESULE_DATA_NONE.code().intValue()) {
            // no message is shown for an empty result

        } else if (code == ResultCode.CDK_NONE.code().intValue()) {
            ToastUtils.showShort(ResultCode.CDK_NONE.message());
        } else if (code == ResultCode.CDK_USED.code().intValue()) {
            ToastUtils.showShort(ResultCode.CDK_USED.message());
        } else if (code == ResultCode.CDK_USED_BY_SELF.code().intValue()) {
            ToastUtils.showShort(ResultCode.CDK_USED_BY_SELF.message());
        } else if (code == ResultCode.CDK_AMOUNT_WRONG.code().intValue()) {
            ToastUtils.showShort(ResultCode.CDK_AMOUNT_WRONG.message());
        }

    }


}
