// Stand-in for OkRx2's ObservableResponse: an Observable that runs the request on subscribe, cache first per CacheMode.
package com.lzy.okrx2.adapter;

import com.lzy.okgo.adapter.CallAdapter;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

import io.reactivex.Observable;

public class ObservableResponse<T> implements CallAdapter<T, Observable<Response<T>>> {
    @Override
    public Observable<Response<T>> adapt(Request<T, ?> request) {
        return Observable.create(emitter -> {
            try {
                Response<T> cached = request.cached();
                if (cached != null) {
                    emitter.onNext(cached);
                }
                if (cached == null || request.getCacheMode() != CacheMode.IF_NONE_CACHE_REQUEST) {
                    emitter.onNext(request.execute());
                }
                emitter.onComplete();
            } catch (Throwable t) {
                emitter.tryOnError(t);
            }
        });
    }
}
