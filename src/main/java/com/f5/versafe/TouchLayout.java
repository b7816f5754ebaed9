package com.f5.versafe;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Wraps an activity's content, reports each touch to the listener and passes it on to the views
 * inside. The first touch is timed from the layout's creation.
 */
class TouchLayout extends FrameLayout {
    private final TouchEventListener touchEventListener;
    private long lastTouchTime = SystemClock.uptimeMillis();

    TouchLayout(Context context, TouchEventListener touchEventListener) {
        super(context);
        this.touchEventListener = touchEventListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchEventListener.onTouchEvent(event.getX(), event.getY(), event.getEventTime() - lastTouchTime, event.getPressure());
            lastTouchTime = event.getEventTime();
        }
        return super.dispatchTouchEvent(event);
    }
}
