// Stand-in for GPreview's IThumbViewInfo: an image to preview.
package com.previewlibrary.enitity;

public interface IThumbViewInfo {
    String getUrl();
}
