/*
 * Pager adapter over a given list of fragments: getItem hands out the list's entries. Because only
 * the current page is resumed, BaseFragment's first-resume setup waits until a page is shown.
 */
package pager;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 页面适配器：只有当前页进入 resumed，其余页面懒加载；离开的页面不销毁，视图只建一次
 */
public class ThemePagerAdapter extends FragmentPagerAdapter {
    /**
     * The list is kept as given, not copied.
     */
    private List<? extends Fragment> fragments;

    public ThemePagerAdapter(FragmentManager fm, List<? extends Fragment> fragments) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    public void setFragments(List<? extends Fragment> fragments) {
        this.fragments = fragments;
        notifyDataSetChanged();
    }

    /**
     * Left empty, so pages that scroll out of range are neither detached nor destroyed and each
     * view is built once.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
