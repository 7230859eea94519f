/*
 * A ViewPager whose swiping can be turned off. With paging disabled, the intercept and touch
 * callbacks return false, so drags reach child views and the pager never changes page by gesture.
 */
package com.alpha.legkogotovit.custom.elements;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    /**
     * Set to true in both constructors, so paging starts enabled; only setPagingEnabled changes
     * it.
     */
    private boolean enabled;

    public CustomViewPager(Context context) {
        super(context);
        this.enabled = true;
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.enabled = true;
    }

    public boolean isPagingEnabled() {
        return enabled;
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (this.enabled) return super.onInterceptTouchEvent(ev);
        return false;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.enabled) return super.onTouchEvent(event);
        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
