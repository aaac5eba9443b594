/*
 * The "mine" page: it hosts two child fragments, the bought-themes list and the help preferences,
 * and reports itself to page statistics under its class name.
 */
package app.order;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import base.BaseFragment;

import top.do1.thememarket.R;

/**
 * “我的”：已购主题和帮助
 */
public class MineFragment extends BaseFragment {
    private static final String TAG = MineFragment.class.getSimpleName();

    public static MineFragment newInstance() {
        return new MineFragment();
    }

    @Override
    public void onAttach(Context context) {
        // This is set before the base attach so that BaseFragment's pageAppear and pageDisAppear
        // calls report this name and not null.
        pageName = TAG;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Runs on the first resume after each view creation; replace swaps out any children
        // already in the two containers.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fl_bought, BoughtFragment.newInstance())
                .replace(R.id.fl_help, HelpPreferenceFragment.newInstance())
                .commit();
    }
}
