// Stand-in for OkGo 3's Request: a GET with query params, an in-memory cache by cacheKey and a converter.
package com.lzy.okgo.request.base;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.adapter.CallAdapter;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.convert.Converter;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

@SuppressWarnings("unchecked")
public abstract class Request<T, R extends Request> {
    /**
     * Answers are kept in this static map only for the life of the process; OkGo keeps its cache
     * in a database that survives restarts.
     */
    private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<>();
    private final HttpUrl.Builder url;
    private String cacheKey;
    private CacheMode cacheMode = CacheMode.NO_CACHE;
    private Converter<T> converter;

    protected Request(String url) {
        this.url = HttpUrl.parse(url).newBuilder();
    }

    public R params(String key, Object value) {
        url.addQueryParameter(key, String.valueOf(value));
        return (R) this;
    }

    public R cacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
        return (R) this;
    }

    public R cacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return (R) this;
    }

    public R converter(Converter<T> converter) {
        this.converter = converter;
        return (R) this;
    }

    public <E> E adapt(CallAdapter<T, E> adapter) {
        return adapter.adapt(this);
    }

    public String getUrl() {
        return url.toString();
    }

    public CacheMode getCacheMode() {
        return cacheMode;
    }

    public Call getRawCall() {
        return OkGo.getInstance().getOkHttpClient().newCall(new okhttp3.Request.Builder().url(url.build()).build());
    }

    /** The answer kept under cacheKey, converted, or null (none kept, or NO_CACHE). */
    public Response<T> cached() throws Throwable {
        // A request with no cacheKey never uses the cache here; OkGo falls back to the URL with
        // its parameters as the key.
        byte[] bytes = cacheKey == null || cacheMode == CacheMode.NO_CACHE ? null : CACHE.get(cacheKey);
        return bytes == null ? null : new Response<>(convert(getRawCall().request(), bytes), true);
    }

    /** Runs the request now; a 2xx answer is kept under cacheKey (unless NO_CACHE) and converted. */
    public Response<T> execute() throws Throwable {
        Call call = getRawCall();
        byte[] bytes;
        try (okhttp3.Response response = call.execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + call.request().url());
            }
            bytes = response.body().bytes();
        }
        if (cacheKey != null && cacheMode != CacheMode.NO_CACHE) {
            CACHE.put(cacheKey, bytes);
        }
        return new Response<>(convert(call.request(), bytes), false);
    }

    private T convert(okhttp3.Request request, byte[] bytes) throws Throwable {
        return converter.convertResponse(new okhttp3.Response.Builder().request(request)
                .protocol(okhttp3.Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(null, bytes)).build());
    }
}
