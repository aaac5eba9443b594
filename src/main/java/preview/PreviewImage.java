/*
 * Wraps one image URL in the preview library's IThumbViewInfo.
 */
package preview;

import com.previewlibrary.enitity.IThumbViewInfo;

/**
 * 预览的一张图片
 */
public class PreviewImage implements IThumbViewInfo {
    private final String url;

    public PreviewImage(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
