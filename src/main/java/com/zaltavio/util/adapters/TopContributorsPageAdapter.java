/*
 * Serves a fixed list of fragments to a pager. The list is kept by reference, so changes to it
 * show up in getItem and getCount.
 */
package com.zaltavio.util.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * FragmentPagerAdapter keeps the prebuilt fragment instances. getItem returns them from the
 * list, and getCount is its size.
 */
public class TopContributorsPageAdapter extends FragmentPagerAdapter {
	private List<Fragment> fragments;

	public TopContributorsPageAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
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
