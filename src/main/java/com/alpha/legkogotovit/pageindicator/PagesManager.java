/*
 * Shows a bar of page tiles over a CustomViewPager, highlights the tile of the current page, and
 * fades the bar in and out. Callers fill it with put, then call init with the bar layout, which
 * builds one tile per entry; swtchTo then moves the highlight and shows the bar, which hides
 * itself two seconds after its fade-in ends. Tiles are found again through their view tags. The
 * timer and in_proccess flag are shared by show, hideTimer and hide, so a new switch restarts the
 * countdown. Nothing runs while the user setting, read in the constructor and in onResume, is off.
 */
package com.alpha.legkogotovit.pageindicator;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.custom.elements.CustomViewPager;
import com.alpha.legkogotovit.items.PageIndicator;
import com.alpha.legkogotovit.tools.Debug;

import java.util.HashMap;

public class PagesManager {
	private LinearLayout root;
	private LinearLayout place;
	private Context applactx;
	private BaseFuncExtended bf;
	private CountDownTimer timer;
	private String TAG = "PagesManager";
	/**
	 * Stays -1 until init stores the starting page.
	 */
	private int currentView=-1;
	/**
	 * Set when a hide timer starts and cleared when the fade-out ends; hideTimer cancels the old
	 * timer only while it is set.
	 */
	private boolean in_proccess = false;
	/**
	 * Keys follow insertion order 0, 1, 2..., so put must be called before init; a key is also its
	 * tile's tag suffix and the index swtchTo takes.
	 */
	private HashMap<Integer, PageIndicator> indicators = new HashMap<Integer, PageIndicator>();
	private LayoutInflater inflater;
	/**
	 * Page that was current before the last switch; setItem uses it to give the previously
	 * highlighted tile its plain tag back.
	 */
	private int prevView = 0;
	private CustomViewPager vPager;
	
	/**
	 * Milliseconds the bar stays visible after its fade-in ends.
	 */
	private final int showTime = 2000;
	private boolean isEnabled = false;
	
	public PagesManager(CustomViewPager viewPager, BaseFuncExtended bFunc){
		bf = bFunc;
		applactx = bf.getUI().getApplicationContext();
		inflater = LayoutInflater.from(applactx);
		// User disabling
		isEnabled = bf.getFromSettings(R.string.pref_page_indicator, false);
		vPager = viewPager;
		Debug.i(TAG, "Creating instance");
	}
	
	//ON RESUME
	public void onResume()
	{
		// User disabling
		isEnabled = bf.getFromSettings(R.string.pref_page_indicator, false);
	}
	
	/**
	 * Inflates one tile for each key from 0 to size-1 into place, so init must set root and place
	 * before this runs.
	 */
	private void build(){
		Debug.i(TAG, "Building "+indicators.size()+" items");
		int s = indicators.size();
		View el;
		TextView title;
		ImageView image;
		PageIndicator item;	
		for (int i=0; i<s; i++){
			item = getItem(i);
			if(item!=null){
				el = inflater.inflate(R.layout.template_page_indicator, null);
				title = (TextView) el.findViewById(R.id.pageindicator_title);
				image = (ImageView) el.findViewById(R.id.pageindicator_img); 
				title.setText(item.getTitle());
				image.setImageDrawable(bf.getDrawable(item.getImageResourse()));
				// The tag lets setItem find the tile by index later, while the content description
				// holds the pager page a click opens, which comes from getPosition and need not
				// equal the index.
				el.setTag("indicator_"+i);
				el.setContentDescription(""+item.getPosition());
				el.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						// Clicks do nothing while the bar is hidden, so a GONE bar cannot change
						// pages.
						if(root.getVisibility() == View.VISIBLE)
							vPager.setCurrentItem(bf.String2int(""+v.getContentDescription()));
					}
				});
				// Disabled entries are still inflated and tagged, so the tile indices stay aligned
				// with the keys.
				if(!item.isEnabled())
					el.setVisibility(View.GONE);
				place.addView(el);
			}
		}
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// consumes clicks on the indicator area
			}
		});
	}
	
	
	
	// Timer for hide indicator button
	private void hideTimer(){
		Debug.i(TAG, "Start hide timer");
		// A running timer is cancelled first, so repeated switches restart the two-second count
		// rather than queueing several hides.
		if(in_proccess == true && timer!=null)
			timer.cancel();
		// Only onFinish matters; the one-second tick does nothing.
		timer = new CountDownTimer(showTime, 1000) {		
			@Override
			public void onTick(long millisUntilFinished) {}
			
			@Override
			public void onFinish() {
				hide();
			}
		}.start();
		in_proccess = true;
	}
	
	public void put(PageIndicator indicator){		
		indicators.put(indicators.size(), indicator);
	}
	
	public void init(LinearLayout mainLayout, int position){
		Debug.i(TAG, "Initializatoin....");
		root = mainLayout;
		place = (LinearLayout) mainLayout.findViewById(R.id.PageIndicatorPlace);
		currentView = position;
		build();
	}
	
	// Hide bottom layout
	private void hide(){	
		Debug.i(TAG, "Hide indicator!");
		final Animation animation = AnimationUtils.loadAnimation(applactx, R.anim.disappear);
		// fillAfter keeps the faded-out look after the animation, and the end handler then sets
		// both layouts GONE and clears in_proccess.
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {			
				@Override
				public void onAnimationStart(Animation arg0) {
			}			
				@Override
				public void onAnimationRepeat(Animation arg0) {
			}
			
				@Override
				public void onAnimationEnd(Animation arg0) {
				root.setClickable(false);
				root.setVisibility(View.GONE);				
				place.setClickable(false);
				place.setVisibility(View.GONE);
				in_proccess = false;
			}
		});
		root.startAnimation(animation);
	}
	

	private void show(){
		Debug.i(TAG, "Show indicator!");
		// While a fade-out is still playing the bar is still VISIBLE, so that case goes to the
		// else branch.
		if(root.getVisibility() != View.VISIBLE){
			place.setClickable(true);
			place.setVisibility(View.VISIBLE);				
			root.setVisibility(View.VISIBLE);
			root.setClickable(true);
			final Animation animation = AnimationUtils.loadAnimation(applactx, R.anim.undisappear);
			animation.setFillAfter(true);
			animation.setAnimationListener(new Animation.AnimationListener() {			
					@Override
					public void onAnimationStart(Animation arg0) {
				}			
					@Override
					public void onAnimationRepeat(Animation arg0) {
				}
				
					@Override
					public void onAnimationEnd(Animation arg0) {					
					// The countdown starts only when the fade-in finishes, so the bar stays up for
					// two seconds plus the animation time.
					hideTimer();
				}
			});
			root.startAnimation(animation);
		}
		else {
			Debug.e(TAG, "Pager not visible!");
			// A fade-out still running is stopped without its end handler, so the bar stays.
			Animation running = root.getAnimation();
			if(running != null){
				running.setAnimationListener(null);
				root.clearAnimation();
			}
			// Setting the flag makes hideTimer cancel any pending timer, so the two seconds start
			// again from this switch.
			in_proccess = true;
			hideTimer();
		}
	}
	
	private void setItem(){
		Debug.i(TAG, "Set current item...");
		PageIndicator indicator = getItem(currentView);
		if(indicator!=null){
			TextView indicator_page_title = (TextView) root.findViewById(R.id.page_indicator_title_main);
			indicator_page_title.setText(indicator.getTitle());
			// The old highlight is looked up before the new tile is retagged, because afterwards
			// the lookup could return the new tile; switching from 1 to 3 turns indicator_3 into
			// current_indicator and the old current_indicator back into indicator_1.
			View tile = place.findViewWithTag("indicator_"+currentView);
			View current_indicator = place.findViewWithTag("current_indicator");
			if(tile!=null){
				LinearLayout bkg= (LinearLayout) tile.findViewById(R.id.pageIndicator);
				bkg.setBackgroundDrawable(bf.getDrawable(R.drawable.action_item_selected));
				tile.setTag("current_indicator");
				Debug.i(TAG, "Children founded...");
				tile.invalidate();
				// No tile carries current_indicator after init, so the first switch finds none and
				// only logs.
				if(current_indicator!=null){
					LinearLayout bkg2= (LinearLayout) current_indicator.findViewById(R.id.pageIndicator);
					bkg2.setBackgroundDrawable(null);
					current_indicator.setTag("indicator_"+prevView);
					current_indicator.setClickable(true);
					current_indicator.invalidate();
				}else Debug.e(TAG, "Indicator is NULL!");
			}else Debug.e(TAG, "Position is NULL!");
		} else Debug.e(TAG, "Child not found!");
	}
	
	/**
	 * Does nothing when the setting is off or the page is already current, and logs positions at
	 * or past the number of entries.
	 */
	public void swtchTo(int position){
		if(isEnabled){
			if(position<indicators.size() && currentView!=position){
				prevView = currentView;
				currentView = position;
				setItem();
				show();
			} else {
				Debug.e(TAG, "ERROR! length is "+indicators.size()+" request is "+position+" and currentView "+currentView);
			}
		}
	}
	// public getters
	
	public boolean isEnabled(){
		return this.isEnabled;
	}
	
	// private getters
	private PageIndicator getItem(int position){
		Debug.e(TAG, "length is "+indicators.size()+" request is "+position);
		return indicators.get(position);
	}
}
