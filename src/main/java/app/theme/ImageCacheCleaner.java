package app.theme;

import android.content.Context;

import com.blankj.utilcode.util.p_2;
import com.bumptech.glide.b_2;

public class ImageCacheCleaner {
    public static void clearImageCache(Context context) {
        if (context == null) {
            return;
        }

        p_2.f(new p_2.e_2<Object>() {
            @Override
            public Object b() throws Throwable {
                b_2.d(context).b();
                return null;
            }

            @Override
            public void f(Object o) {
            }

            @Override
            public void e(Throwable throwable) {
            }
        });

        b_2.d(context).c();
    }
}
