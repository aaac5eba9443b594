// Stand-in for tomergoldst's ToolTipsManager: adds a message view to the tip's root beside its anchor, and removes the shown ones.
package com.tomergoldst.tooltips;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ToolTipsManager {
    private final List<View> shown = new ArrayList<>();

    public View show(ToolTip tip) {
        TextView view = new TextView(tip.context);
        view.setText(tip.message);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xDD333333);
        view.setPadding(24, 12, 24, 12);
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> place(tip, v));
        tip.root.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        shown.add(view);
        return view;
    }

    /**
     * In this stub the views are removed at once, while the library animates each tip out before
     * removing it.
     */
    public void dismissAll() {
        for (View view : shown) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        shown.clear();
    }

    private static void place(ToolTip tip, View view) {
        int[] anchor = new int[2], root = new int[2];
        tip.anchor.getLocationInWindow(anchor);
        tip.root.getLocationInWindow(root);
        int x = anchor[0] - root[0] + (tip.anchor.getWidth() - view.getWidth()) / 2;
        int y = anchor[1] - root[1];
        view.setX(Math.max(0, Math.min(x, tip.root.getWidth() - view.getWidth())));
        view.setY(tip.position == 0 && y >= view.getHeight() ? y - view.getHeight() : y + tip.anchor.getHeight());
    }
}
