/*
 * Pager adapter holding the tab pages and their titles, which name the tabs. On each selection it
 * tells every BaseFragment page whether it is now the active one.
 */
package org.nordevia.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> mFragments = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();

    public ViewPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    public void addFragment(Fragment fragment, String title) {
        mFragments.add(fragment);
        mTitles.add(title);
    }

    public void onFragmentSelected(int position) {
        for (int i = 0; i < mFragments.size(); i++) {
            if (mFragments.get(i) instanceof BaseFragment) {
                ((BaseFragment) mFragments.get(i)).onActiveStateChanged(i == position);
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }
}
