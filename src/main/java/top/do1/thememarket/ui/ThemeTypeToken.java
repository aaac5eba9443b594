package top.do1.thememarket.ui;

import app.model.AppProduct;

import response.ApiResult;

import w2.a_2;

class ThemeTypeToken extends a_2<ApiResult<AppProduct>> {

    private MainActivity mainActivity;

    ThemeTypeToken(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
