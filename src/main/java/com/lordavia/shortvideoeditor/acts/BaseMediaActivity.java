/*
 * Joins the ViewPager and the TabLayout in both directions. Each page change moves the tab, and
 * each tab click moves the pager. Subclasses fill pagerAdapter with their lists after calling this
 * onCreate, and the menu comes from media_menu.
 */
package com.lordavia.shortvideoeditor.acts;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lordavia.R;
import com.lordavia.shortvideoeditor.adapter.TabPagerAdapter;

/**
 * Tabs over a pager of media lists, with the record view and the options menu of the media
 * screens. Subclasses add the tabs in onCreate.
 */
public class BaseMediaActivity extends AppCompatActivity {
    protected TabPagerAdapter pagerAdapter;
    protected ViewPager viewPager;
    protected TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_media);
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        // This listener and the one on the tab layout below keep the two in step. Without either
        // of them, one side would stop following the other.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A pager never hides or shows its pages, so a list that loads when first shown
                // hears it here.
                pagerAdapter.getFragment(position).onHiddenChanged(false);
            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.media_menu, menu);
        return true;
    }
}
