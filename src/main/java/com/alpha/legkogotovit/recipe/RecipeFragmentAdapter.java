/*
 * Gives a ViewPager freshly built RecipeFragments; the page count is set from outside through
 * setCount and read by the pager through getCount.
 */
package com.alpha.legkogotovit.recipe;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * One RecipeFragment per recipe of the current list. Each page gets its position as the "TAG"
 * argument, which RecipeFragment puts on its view, so RecipesActivity finds pages with
 * findViewWithTag(position). The count stays 0 until the first recipe has loaded.
 */
public class RecipeFragmentAdapter extends FragmentStatePagerAdapter {

	private int count = 0;

	public RecipeFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	public void setCount(int count) {
		// The pager learns of a new count only after notifyDataSetChanged, which this method does
		// not call.
		this.count = count;
	}

	@Override
	public Fragment getItem(int position) {
		RecipeFragment fragment = new RecipeFragment();
		Bundle args = new Bundle();
		args.putInt("TAG", position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		return count;
	}
}
