// Stand-in for OkGo 3's CacheMode: how a request uses the answers kept by its cacheKey.
package com.lzy.okgo.cache;

public enum CacheMode {
    NO_CACHE, IF_NONE_CACHE_REQUEST, FIRST_CACHE_THEN_REQUEST
}
