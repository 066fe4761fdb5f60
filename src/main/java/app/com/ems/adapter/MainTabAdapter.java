/*
 * Holds the main pager's fragments and their tab titles in two index-aligned lists, so page i
 * returns fragment i and title i.
 */
package app.com.ems.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of the main ViewPager, one fragment and tab title each, in the order they were added.
 */
public class MainTabAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> mFragmentList = new ArrayList<>();
    private final ArrayList<String> mTitleList = new ArrayList<>();

    public MainTabAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Both lists grow together, keeping them aligned; no notifyDataSetChanged is called, so pages
     * should be added before the pager uses the adapter.
     */
    public void addFragment(Fragment fragment, String title) {
        mFragmentList.add(fragment);
        mTitleList.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitleList.get(position);
    }
}
