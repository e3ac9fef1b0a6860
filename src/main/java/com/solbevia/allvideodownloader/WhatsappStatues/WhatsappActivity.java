/*
 * Hosts the status browser: a toolbar whose navigation button finishes the activity, and a tab
 * strip over a ViewPager with a Pictures page and a Videos page. setupViewPager has to set the
 * adapter before tabLayout.setupWithViewPager, because the tabs are built from the adapter's page
 * titles. onResume asks the pager adapter to refresh.
 */
package com.solbevia.allvideodownloader.WhatsappStatues;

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

import com.solbevia.allvideodownloader.R;

import java.util.ArrayList;

public class WhatsappActivity extends AppCompatActivity {

    Toolbar toolbar;

    TabLayout tabLayout;
    ViewPager viewPager;
    StatusPagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acty_whatsapp);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                WhatsappActivity.this.finish();
            }
        });


        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.container);
        setupViewPager(viewPager);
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
        // Relies on the adapter set in onCreate; without it getAdapter would return null here.
        viewPager.getAdapter().notifyDataSetChanged();
        super.onResume();
    }


    private void setupViewPager(ViewPager viewPager) {

        pagerAdapter = new StatusPagerAdapter(getSupportFragmentManager());

        // Pages appear in the order added, so Pictures is position 0 and Videos position 1.
        pagerAdapter.addFragment(new PictureStatusFragment(), "Pictures");
        pagerAdapter.addFragment(new VideoStatusFragment(), "Videos");
        viewPager.setAdapter(pagerAdapter);

    }

    /**
     * The two lists are kept parallel, so index n holds the fragment and title of page n, and
     * addFragment must always add to both together.
     */
    public final class StatusPagerAdapter extends FragmentPagerAdapter {
        //  The first thing we do here is to have two ArrayList.
        //  titles Stores the title of each page and fragments stores each fragment for a page.

        ArrayList<Fragment> fragments = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();

        public StatusPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public final void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public final Fragment getItem(int position) {
            // Returns the instance created in setupViewPager rather than building a new one.
            return fragments.get(position);
        }

        @Override
        public final int getCount() {
            return fragments.size();
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the menu display even though nothing is inflated into it.
        return true;
    }


}
