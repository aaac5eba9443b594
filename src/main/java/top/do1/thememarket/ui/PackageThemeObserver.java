package top.do1.thememarket.ui;

import app.model.AppProduct;

import android.os.Bundle;

import i3.e_2;

import io.reactivex.disposables.Disposable;

import top.do1.thememarket.ui.theme.DetailActivity;

import common.BaseObserver;
import common.ThemeType;

import response.ApiResult;

import result.ResultCode;

class PackageThemeObserver extends BaseObserver<e_2<ApiResult<AppProduct>>> {

    private MainActivity mainActivity;

    PackageThemeObserver(MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }

    @Override
    public void onSubscribe(Disposable d) {
        mainActivity.addDisposable(d);
    }

    @Override
    public void onNext(e_2<ApiResult<AppProduct>> res) {
        super.onNext(res);

        if (res.a().code == ResultCode.SUCCESS.code()) {
            AppProduct theme = res.a().data;

            Bundle bundle = new Bundle();
            bundle.putSerializable("theme_type", ThemeType.CAR_HOME);
            bundle.putInt("theme_id", theme.getId());
            bundle.putString("theme_uuid", theme.getUuid());
            com.blankj.utilcode.util.a_2.c(bundle, DetailActivity.class);
        }
    }
}
