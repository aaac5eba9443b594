// Stand-in for OkGo 3's Response: a converted body, from the cache or the network.
package com.lzy.okgo.model;

public class Response<T> {
    private final T body;
    private final boolean fromCache;

    public Response(T body, boolean fromCache) {
        this.body = body;
        this.fromCache = fromCache;
    }

    public T body() {
        return body;
    }

    public boolean isFromCache() {
        return fromCache;
    }
}
