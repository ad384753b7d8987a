/*
 * Pager adapter over a list of BaseListFragment pages with a parallel list of titles. addTab
 * appends to both lists together, so the same index gives a page and its title. getItem and
 * getCount read those lists directly, so pages must be added before the adapter is handed to a
 * pager.
 */
package com.lordavia.shortvideoeditor.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lordavia.shortvideoeditor.fragments.BaseListFragment;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {

    private final List<BaseListFragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Appends a page and its title as a pair; calling it with a title mismatch would desynchronise
     * nothing, since both lists always grow together.
     */
    public void addTab(BaseListFragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    public BaseListFragment getFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
