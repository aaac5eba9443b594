/*
 * OkGo converter that parses a response body with Gson into the Type it was built with, so
 * TypeToken types like ApiResponse<String> keep their generic parameter.
 */
package convert;

import com.google.gson.Gson;
import com.lzy.okgo.convert.Converter;

import java.lang.reflect.Type;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 用 Gson 把响应体解析成指定类型
 */
public class JsonConverter<T> implements Converter<T> {
    private final Type type;

    public JsonConverter(Type type) {
        this.type = type;
    }

    @Override
    public T convertResponse(Response response) throws Throwable {
        ResponseBody body = response.body();
        // A missing body gives null, and parse exceptions propagate out of this method.
        if (body == null) {
            return null;
        }
        return new Gson().fromJson(body.charStream(), type);
    }
}
