/*
 * Receives the package-theme response requested by MainActivity's package tab. When the server
 * code is SUCCESS it opens DetailActivity for the returned theme as a car home theme; other codes
 * open nothing here.
 */
package top.do1.thememarket.ui;

import app.model.AppProduct;

import android.os.Bundle;

import com.blankj.utilcode.util.ActivityUtils;

import com.lzy.okgo.model.Response;

import io.reactivex.disposables.Disposable;

import top.do1.thememarket.ui.theme.DetailActivity;

import app.theme2.ApiErrorObserver;
import app.theme2.ThemeType;

import api.ApiResponse;

import status.ResultCode;

class PackageThemeObserver extends ApiErrorObserver<Response<ApiResponse<AppProduct>>> {

    private MainActivity mainActivity;

    PackageThemeObserver(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onSubscribe(Disposable d) {
        // The subscription is registered through the activity's addDisposable rather than kept
        // here.
        mainActivity.addDisposable(d);
    }

    @Override
    public void onNext(Response<ApiResponse<AppProduct>> res) {
        super.onNext(res);

        if (res.body().code == ResultCode.SUCCESS.code()) {
            AppProduct theme = res.body().data;

            Bundle bundle = new Bundle();
            // The type is fixed to CAR_HOME whatever the theme is; the id and uuid come from the
            // response data.
            bundle.putSerializable("theme_type", ThemeType.CAR_HOME);
            bundle.putInt("theme_id", theme.getId());
            bundle.putString("theme_uuid", theme.getUuid());
            ActivityUtils.startActivity(bundle, DetailActivity.class);
        }
    }
}
