/*
 * Backs a ViewPager with fragments and tab titles that are added in pairs. addFragment keeps the
 * two lists aligned, so position n gives the nth fragment and its title. addFragment does not
 * notify the pager, so pages added after the adapter is attached appear only after
 * notifyDataSetChanged is called.
 */
package com.lordavia.shortvideoeditor.adapters;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lordavia.shortvideoeditor.fragement.BaseFragmentSystemMedia;

import java.util.ArrayList;
import java.util.List;

//fragements的适配器

public class MyViewPagerAdapter extends FragmentPagerAdapter {
    private final List<BaseFragmentSystemMedia> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public MyViewPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    public void addFragment(BaseFragmentSystemMedia fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public int getCount() {
        // The fragment count also bounds the titles, since both lists grow together.
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public BaseFragmentSystemMedia getItem(int position) {
        return fragments.get(position);
    }
}
