/*
 * Gives a ViewPager a list of views built beforehand; each page's key object is the view itself,
 * so adding it to the container and removing it is all the adapter does.
 */
package com.alpha.legkogotovit.recipe.cache;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter over ready-made page views, one page per view in the list.
 */
public class MainPageAdapter extends PagerAdapter {

	private List<View> pages;

	public MainPageAdapter(Context context, List<View> pages) {
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Holds because instantiateItem returns the page view as its key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = pages.get(position);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
