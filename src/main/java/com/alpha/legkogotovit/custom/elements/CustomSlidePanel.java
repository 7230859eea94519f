/*
 * A SlidingPaneLayout whose touch handling can be switched off. While the flag is false, both the
 * intercept and touch callbacks return false, so the pane neither takes gestures from its children
 * nor slides; setIsTouched can flip the flag at any time.
 */
package com.alpha.legkogotovit.custom.elements;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomSlidePanel extends SlidingPaneLayout {
 
    /**
     * Starts true, so the panel acts as a plain SlidingPaneLayout until setIsTouched(false) is
     * called.
     */
    private boolean isTouched = true;

    public CustomSlidePanel(Context context) {
        super(context);
    }

    public CustomSlidePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSlidePanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.isTouched) {
            return super.onInterceptTouchEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.isTouched) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    public void setIsTouched(boolean isTouched) {
        this.isTouched = isTouched;
    }
}
