// Stand-in for gturedi's StatefulLayout: shows its XML content, a loading text, or an error text that retries on click.
package com.gturedi.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class StatefulLayout extends FrameLayout {
    private TextView stateText;

    public StatefulLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showContent() {
        show(null, null);
    }

    public void showLoading(String message) {
        show(message, null);
    }

    /**
     * One fixed text that retries when tapped; the library shows its default message with a
     * separate retry button.
     */
    public void showError(View.OnClickListener onRetry) {
        show("加载失败，点击重试", onRetry);
    }

    private void show(String text, View.OnClickListener listener) {
        if (stateText == null) {
            stateText = new TextView(getContext());
            stateText.setGravity(Gravity.CENTER);
            addView(stateText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility((child == stateText) == (text != null) ? VISIBLE : GONE);
        }
        stateText.setText(text);
        stateText.setOnClickListener(listener);
    }
}
