package com.alpha.legkogotovit.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.alpha.legkogotovit.R;

/**
 * Sliding drawer: a handle view and a content view, children of this layout in that order on
 * screen (for a bottom panel the handle comes first, for a top one the content). Tapping the
 * handle, or dragging it towards the middle of the screen or back, opens or closes the content,
 * which slides in and out through the edge the panel sits at. It starts closed.
 *
 * XML attributes (attrs.xml, styleable Panel): position (top, bottom, left, right; default
 * bottom), handle and content (the two child ids, required), animationDuration (ms, default 750),
 * linearFlying (steady speed instead of slowing down at the end), weight (content size as a
 * fraction of the room the panel is given; 0 keeps the content's own size), openedHandle and
 * closedHandle (handle backgrounds for the two states, used when both are set).
 */
public class Panel extends LinearLayout {

	/**
	 * Called when the panel has finished opening or closing, by the user or by setOpen.
	 */
	public interface OnPanelListener {
		void onPanelClosed(Panel panel);

		void onPanelOpened(Panel panel);
	}

	private static final int TOP = 0;
	private static final int BOTTOM = 1;
	private static final int LEFT = 2;
	private static final int RIGHT = 3;

	private final int position;
	private final int duration;
	private final int handleId;
	private final int contentId;
	private final boolean linearFlying;
	private final float weight;
	private final Drawable openedHandle;
	private final Drawable closedHandle;
	private final int touchSlop;

	private View handle;
	private View content;
	private OnPanelListener panelListener;
	private boolean isOpen = false;
	private boolean openSlidePending = false;

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Panel);
		duration = a.getInteger(R.styleable.Panel_animationDuration, 750);
		position = a.getInteger(R.styleable.Panel_position, BOTTOM);
		handleId = a.getResourceId(R.styleable.Panel_handle, 0);
		contentId = a.getResourceId(R.styleable.Panel_content, 0);
		linearFlying = a.getBoolean(R.styleable.Panel_linearFlying, false);
		weight = a.getFraction(R.styleable.Panel_weight, 1, 1, 0f);
		openedHandle = a.getDrawable(R.styleable.Panel_openedHandle);
		closedHandle = a.getDrawable(R.styleable.Panel_closedHandle);
		a.recycle();

		setOrientation(isVertical() ? VERTICAL : HORIZONTAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		handle = findViewById(handleId);
		content = findViewById(contentId);
		content.setVisibility(GONE);
		updateHandle();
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
		if (open == isOpen)
			return;
		isOpen = open;
		updateHandle();

		if (!animate) {
			content.setVisibility(open ? VISIBLE : GONE);
			notifyPanelListener();
		} else if (open) {
			// The slide starts in onLayout, once the content has its size.
			content.setVisibility(VISIBLE);
			openSlidePending = true;
		} else {
			openSlidePending = false;
			slide(false);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (weight > 0) {
			LayoutParams params = (LayoutParams) content.getLayoutParams();
			if (isVertical())
				params.height = (int) (weight * MeasureSpec.getSize(heightMeasureSpec));
			else
				params.width = (int) (weight * MeasureSpec.getSize(widthMeasureSpec));
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (openSlidePending) {
			openSlidePending = false;
			slide(true);
		}
	}

	private boolean isVertical() {
		return position == TOP || position == BOTTOM;
	}

	/**
	 * Moves the whole panel by the content's size, so the content comes in through (or goes out
	 * over) the edge the panel sits at, and the handle moves with it.
	 */
	private void slide(boolean opening) {
		int size = isVertical() ? content.getHeight() : content.getWidth();
		float hidden = (position == TOP || position == LEFT) ? -size : size;
		float from = opening ? hidden : 0;
		float to = opening ? 0 : hidden;

		Animation animation = isVertical() ? new TranslateAnimation(0, 0, from, to)
				: new TranslateAnimation(from, to, 0, 0);
		animation.setDuration(duration);
		animation.setInterpolator(linearFlying ? new LinearInterpolator()
				: new DecelerateInterpolator());
		animation.setAnimationListener(slideListener);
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

	private void updateHandle() {
		if (openedHandle != null && closedHandle != null)
			handle.setBackgroundDrawable(isOpen ? openedHandle : closedHandle);
	}

	/**
	 * A tap toggles; a drag longer than the touch slop opens when it goes away from the panel's
	 * edge (up for a bottom panel) and closes when it goes towards it.
	 */
	private final OnTouchListener handleTouchListener = new OnTouchListener() {
		private float downX;
		private float downY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				downX = event.getRawX();
				downY = event.getRawY();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				float moved = isVertical() ? event.getRawY() - downY : event.getRawX() - downX;
				if (position == BOTTOM || position == RIGHT)
					moved = -moved;

				if (Math.abs(moved) < touchSlop)
					setOpen(!isOpen, true);
				else
					setOpen(moved > 0, true);
			}
			return true;
		}
	};
}
