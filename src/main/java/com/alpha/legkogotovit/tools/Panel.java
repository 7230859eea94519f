/*
 * A vertical LinearLayout that finds its handle and content children after inflation, hides the
 * content and listens for touches on the handle. setOpen changes isOpen at once, then either flips
 * visibility or runs a TranslateAnimation on the whole layout. Opening defers the slide to the
 * next onLayout through openSlidePending, because content that was GONE has no height before it is
 * laid out. The listener is told from notifyPanelListener, either immediately or at the
 * animation's end, going by isOpen at that moment.
 */
package com.alpha.legkogotovit.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.alpha.legkogotovit.R;

/**
 * Sliding drawer at the bottom of the screen: a handle view above a content view, children of
 * this layout. Tapping the handle, or dragging it up or down, opens or closes the content, which
 * slides in and out through the bottom edge. It starts closed.
 *
 * XML attributes (attrs.xml, styleable Panel): handle and content (the two child ids, required)
 * and animationDuration (ms, default 750).
 */
public class Panel extends LinearLayout {

	/**
	 * Called when the panel has finished opening or closing, by the user or by setOpen.
	 */
	public interface OnPanelListener {
		void onPanelClosed(Panel panel);

		void onPanelOpened(Panel panel);
	}

	private final int duration;
	private final int handleId;
	private final int contentId;
	private final int touchSlop;

	private View handle;
	private View content;
	private OnPanelListener panelListener;
	private boolean isOpen = false;
	private boolean openSlidePending = false;

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Panel);
		// Read once here; the handle and content ids are 0 when not given.
		duration = a.getInteger(R.styleable.Panel_animationDuration, 750);
		handleId = a.getResourceId(R.styleable.Panel_handle, 0);
		contentId = a.getResourceId(R.styleable.Panel_content, 0);
		a.recycle();

		setOrientation(VERTICAL);
		// Distance in px a finger may move and still count as a tap, scaled for the screen
		// density.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		handle = findViewById(handleId);
		content = findViewById(contentId);
		// Matches the starting isOpen of false.
		content.setVisibility(GONE);
		handle.setOnTouchListener(handleTouchListener);
	}

	public void setOnPanelListener(OnPanelListener listener) {
		panelListener = listener;
	}

	public boolean isOpen() {
		return isOpen;
	}

	/**
	 * Opens or closes the content, sliding it when animate is true. The listener hears of it when
	 * the slide is over, or at once without animation.
	 */
	public void setOpen(boolean open, boolean animate) {
		// A call for the current state does nothing, so no slide starts and the listener is not
		// called again.
		if (open == isOpen)
			return;
		// Set before any animation, so isOpen() already reports the target state while the slide
		// runs.
		isOpen = open;

		if (!animate) {
			content.setVisibility(open ? VISIBLE : GONE);
			notifyPanelListener();
		} else if (open) {
			// The slide starts in onLayout, once the content has its size.
			content.setVisibility(VISIBLE);
			openSlidePending = true;
		} else {
			// Drops a pending open slide, so a close right after an open does not start an opening
			// slide at the next layout.
			openSlidePending = false;
			slide(false);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (openSlidePending) {
			openSlidePending = false;
			// The flag is cleared before sliding, so later layouts do not start the slide again.
			slide(true);
		}
	}

	/**
	 * Moves the whole panel by the content's height, so the content comes in through (or goes out
	 * over) the bottom edge, and the handle moves with it.
	 */
	private void slide(boolean opening) {
		// Opening moves from the content height down to 0 and closing from 0 to the height; a 300
		// px content opens from 300 px below its place.
		int hidden = content.getHeight();
		Animation animation = new TranslateAnimation(0, 0, opening ? hidden : 0, opening ? 0 : hidden);
		animation.setDuration(duration);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setAnimationListener(slideListener);
		// The view animation moves only how the panel is drawn, not its layout position.
		startAnimation(animation);
	}

	private final Animation.AnimationListener slideListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Closing keeps the content visible until the slide ends, so it can be seen leaving;
			// if the panel was opened again meanwhile it stays visible.
			if (!isOpen)
				content.setVisibility(GONE);
			notifyPanelListener();
		}
	};

	private void notifyPanelListener() {
		if (panelListener == null)
			return;
		if (isOpen)
			panelListener.onPanelOpened(this);
		else
			panelListener.onPanelClosed(this);
	}

	/**
	 * A tap toggles; a drag longer than the touch slop opens when it goes up and closes when it
	 * goes down.
	 */
	private final OnTouchListener handleTouchListener = new OnTouchListener() {
		private float downY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Raw screen coordinates, so the handle's own movement does not change the
				// measured distance.
				downY = event.getRawY();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				float moved = downY - event.getRawY();
				// moved is positive when the finger went up: down at 800 and up at 650 gives 150,
				// which opens; under touchSlop either way it toggles.
				if (Math.abs(moved) < touchSlop)
					setOpen(!isOpen, true);
				else
					setOpen(moved > 0, true);
			}
			// Consumes every event, so ACTION_UP reaches this listener after ACTION_DOWN.
			return true;
		}
	};
}
