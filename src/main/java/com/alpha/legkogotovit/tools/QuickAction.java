/*
 * A PopupWindows subclass whose content is an inflated vertical layout with a scrollable track of
 * rows and two arrows. addActionItem appends a row for each ActionItem, with a click listener
 * holding that row's position and id. show measures the content against the screen, chooses above
 * or below the anchor, limits the scroller height when needed, places the arrow and opens the
 * window. mDidAction, reset on each show and set on a tap, decides whether the window's dismiss
 * callback reaches the dismiss listener.
 */
package com.alpha.legkogotovit.tools;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.items.ActionItem;

/**
 * Popup menu of action items (icon and text, one under the other) with an arrow that points at
 * the view it was opened for. A tap on an item calls the item listener and closes the popup.
 */
public class QuickAction extends PopupWindows {

	/**
	 * pos is the item's place in the order the items were added, from 0; actionId is the id the
	 * ActionItem was given.
	 */
	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	/**
	 * Called when the popup closes without an item having been tapped (tap outside, Back, or
	 * dismiss()).
	 */
	public interface OnDismissListener {
		void onDismiss();
	}

	private LayoutInflater mInflater;
	private ViewGroup mTrack;
	private ScrollView mScroller;
	private ImageView mArrowUp;
	private ImageView mArrowDown;
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;
	/**
	 * Number of items added so far; gives each row its pos and decides whether a separator goes
	 * before it.
	 */
	private int mChildPos = 0;
	private boolean mDidAction = false;

	public QuickAction(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);

		// Inflated without a parent; its size is worked out only in show.
		setContentView(mInflater.inflate(R.layout.popup_vertical, null));
		mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
		mScroller = (ScrollView) mRootView.findViewById(R.id.scroller);
		mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
		mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);

		mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Skipped after a tap on an item, since that close comes from the item action.
				if (!mDidAction && mDismissListener != null)
					mDismissListener.onDismiss();
			}
		});
	}

	/**
	 * Adds an item below the earlier ones, with a separator between items. Without an icon only
	 * the title shows; long titles wrap.
	 */
	public void addActionItem(ActionItem action) {
		View container = mInflater.inflate(R.layout.action_item_vertical, mTrack, false);
		ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
		TextView text = (TextView) container.findViewById(R.id.tv_title);

		if (action.getIcon() != null)
			img.setImageDrawable(action.getIcon());
		else
			img.setVisibility(View.GONE);
		text.setText(action.getTitle());

		// Copied into finals because the listener runs later, after mChildPos has moved on.
		final int pos = mChildPos;
		final int actionId = action.getActionId();
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set first, so a dismiss() from inside the listener is not reported as a plain
				// close.
				mDidAction = true;
				// An item listener must be set before the user taps a row.
				mItemClickListener.onItemClick(QuickAction.this, pos, actionId);
				dismiss();
			}
		});

		// Separators only between items: the first row gets none, each later one gets one above
		// it.
		if (mChildPos > 0)
			mTrack.addView(mInflater.inflate(R.layout.horiz_separator, mTrack, false));
		mTrack.addView(container);
		mChildPos++;
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
	}

	/**
	 * Shows the popup below the anchor, or above it when there is more room there, centred on
	 * the anchor as far as the screen allows. A list taller than the room scrolls. Nothing is
	 * shown for a null anchor (a help hint may name a view the current screen lacks).
	 */
	public void show(View anchor) {
		if (anchor == null)
			return;

		preShow();
		// Reset for every showing, so a tap in an earlier showing does not hide this dismissal.
		mDidAction = false;

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
				location[1] + anchor.getHeight());
		DisplayMetrics screen = mContext.getResources().getDisplayMetrics();

		// Measured within the screen width, so long titles wrap.
		mScroller.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// Height is unspecified, so the full list height is known before deciding where it fits.
		mRootView.measure(MeasureSpec.makeMeasureSpec(screen.widthPixels, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int rootWidth = mRootView.getMeasuredWidth();
		int rootHeight = mRootView.getMeasuredHeight();

		// Centres the popup on the anchor, then keeps it on screen: an anchor centred at 100 with
		// a 300 px popup on a 1080 px screen gives max(0, min(-50, 780)) = 0.
		int xPos = Math.max(0, Math.min(anchorRect.centerX() - rootWidth / 2,
				screen.widthPixels - rootWidth));
		int dyTop = anchorRect.top;
		int dyBottom = screen.heightPixels - anchorRect.bottom;
		// Goes above only with strictly more room there; equal room puts it below.
		boolean onTop = dyTop > dyBottom;
		int room = onTop ? dyTop : dyBottom;

		if (rootHeight > room) {
			// Shrinks only the scroller, keeping the space the rest of the popup takes: room 800,
			// measured height 1000 and scroller 900 give the scroller 800 - 100 = 700.
			mScroller.getLayoutParams().height = room - (rootHeight - mScroller.getMeasuredHeight());
			rootHeight = room;
		}
		// Above, the popup's bottom meets the anchor's top; below, its top meets the anchor's
		// bottom.
		int yPos = onTop ? anchorRect.top - rootHeight : anchorRect.bottom;

		// Above the anchor the lower arrow points down at it, below it the upper arrow points up;
		// x is the anchor centre measured from the popup's left edge.
		showArrow(onTop ? mArrowDown : mArrowUp, onTop ? mArrowUp : mArrowDown,
				anchorRect.centerX() - xPos);
		setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
		showAtLoaction(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	/**
	 * Puts the middle of the shown arrow at x px from the popup's left edge. The other arrow keeps
	 * its space, as measured.
	 */
	private void showArrow(View shown, View hidden, int x) {
		shown.setVisibility(View.VISIBLE);
		hidden.setVisibility(View.INVISIBLE);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) shown.getLayoutParams();
		// Changed in place; it takes effect when the window lays out the content.
		params.leftMargin = x - shown.getMeasuredWidth() / 2;
	}
}
