/*
 * Hosts a two-tab screen: a toolbar whose navigation button closes the activity, and a ViewPager
 * fed by TabsAdapter with a DownloadsFragment titled "Videos" and a GalleryFragment titled
 * "Image". The TabLayout is tied to the pager, so tab labels come from the adapter's titles, and
 * tapping a tab or swiping keeps both in step. Each resume asks the pager to recheck its adapter.
 */
package com.solbevia.allvideodownloader;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.solbevia.allvideodownloader.fragments.DownloadsFragment;
import com.solbevia.allvideodownloader.fragments.GalleryFragment;

import java.util.ArrayList;

public class DownloadActivity extends AppCompatActivity {
    Toolbar toolbar;
    TabsAdapter pagerAdapter;
    TabLayout tabLayout;
    ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acty_whatsapp);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Downlocreaads");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.container);

        // Both fragments are added before setAdapter, so the pager sees a count of two on its
        // first query. Adding pages after that would need a notifyDataSetChanged call.
        pagerAdapter = new TabsAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new DownloadsFragment(), "Videos");
        pagerAdapter.addFragment(new GalleryFragment(), "Image");

        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // viewPager is assigned in onCreate, which always runs before onResume, so the pager and
        // its adapter exist here.
        viewPager.getAdapter().notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added to the menu. Returning true only tells the system the menu was
        // handled as created.
        return true;
    }

    /**
     * Keeps fragments and titles in two parallel lists. addFragment appends to both, so index i in
     * one always matches index i in the other, which getItem and getPageTitle rely on.
     */
    public final class TabsAdapter extends FragmentPagerAdapter {
        ArrayList<Fragment> fragments = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        public TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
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
}
