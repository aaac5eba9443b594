/*
 * Captures ApiResponse<AppProduct> at runtime so JsonConverter can parse the package-theme
 * response.
 */
package top.do1.thememarket.ui;

import app.model.AppProduct;

import api.ApiResponse;

import com.google.gson.reflect.TypeToken;

class ThemeTypeToken extends TypeToken<ApiResponse<AppProduct>> {
}
