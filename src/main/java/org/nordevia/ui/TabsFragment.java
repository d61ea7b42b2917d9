/*
 * Page holding two tabs, CLI at position 0 and Settings at position 1, inside a view pager.
 * TabLayout builds the tab strip from the adapter's titles. Each page selection passes its
 * position to the adapter.
 */
package org.nordevia.ui;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.nordevia.R;

public class TabsFragment extends Fragment {

    public static TabsFragment newInstance() {
        return new TabsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tabs, container, false);

        ViewPager viewPager = rootView.findViewById(R.id.viewpager);
        // Uses the child fragment manager because the pages are nested inside this fragment. The
        // adapter is final so the listener can use it.
        final ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        viewPagerAdapter.addFragment(CLIFragment.newInstance(), "CLI");
        viewPagerAdapter.addFragment(SettingsFragment.newInstance(), "Settings");
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only selection matters; the scroll callbacks are left empty.
                viewPagerAdapter.onFragmentSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        TabLayout tabs = rootView.findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
        return rootView;
    }
}
