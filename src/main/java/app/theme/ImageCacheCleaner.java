/*
 * Clears Glide's image caches: the disk cache on a background IO thread and the memory cache right
 * away on the calling thread.
 */
package app.theme;

import android.content.Context;

import com.blankj.utilcode.util.ThreadUtils;
import com.bumptech.glide.Glide;

public class ImageCacheCleaner {
    public static void clearImageCache(Context context) {
        if (context == null) {
            return;
        }

        // Glide forbids clearing the disk cache on the main thread, so it runs through
        // ThreadUtils' IO pool.
        ThreadUtils.executeByIo(new ThreadUtils.SimpleTask<Object>() {
            @Override
            public Object doInBackground() throws Throwable {
                Glide.get(context).clearDiskCache();
                return null;
            }

            @Override
            public void onSuccess(Object o) {
            }

            // Failures are ignored, and nothing is reported back.
            @Override
            public void onFail(Throwable throwable) {
            }
        });

        // Glide requires clearMemory on the main thread, so the caller must be on it.
        Glide.get(context).clearMemory();
    }
}
