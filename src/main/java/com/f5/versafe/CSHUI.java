package com.f5.versafe;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Watches touches through a TouchLayout around each started activity and reports HUMAN or BOT to
 * the listener. The state starts as UNKNOWN and becomes BOT after a BOT classification or when the
 * timeout fires without a valid touch in time.
 */
class CSHUI implements Application.ActivityLifecycleCallbacks, TouchEventListener {
     enum CshuiState {
        UNKNOWN, HUMAN, BOT;
    }
     private int expiration = 10000;
     private BotClassifier botClassifier;
     private Handler handler;
     private CshuiListener cshuiListener = null;

    BotClassifierResult lastBotClassifierResult = BotClassifierResult.VALID;
    CshuiState cshuiResult = CshuiState.UNKNOWN;

    CSHUI(Application app, BotClassifier botClassifier) {
        app.registerActivityLifecycleCallbacks(this);
        this.botClassifier = botClassifier;
        HandlerThread handlerThread = new HandlerThread("CSHUI HandlerThread");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        // Without valid touches before the timeout expires, the user is treated as a bot
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(botTimeout, expiration);
            }
        });
    }

    CshuiState getCurrentState() {
        return cshuiResult;
    }

    void setCshuiListener(CshuiListener cshuiListener) {
        this.cshuiListener = cshuiListener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    // Wraps the content of the activity's root view in a TouchLayout, once per root view
    @Override
    public void onActivityStarted(Activity activity) {
        // The cast assumes the decor view is a FrameLayout.
        FrameLayout root = (FrameLayout) activity.getWindow().getDecorView().getRootView();
        int size = root.getChildCount();
        boolean found = false;

        // An activity can be started again after being stopped; this scan keeps its content from
        // being wrapped twice.
        for (int i = 0; i < size; i++) {
            if (root.getChildAt(i) instanceof TouchLayout) {
                found = true;
                break;
            }
        }

        if (!found) {
            View[] children = new View[size];

            for (int i = 0; i < size; i++) {
                // Each removal shifts the rest down, so the next child is always at index 0
                children[i] = root.getChildAt(0);
                root.removeView(children[i]);
            }

            TouchLayout touchLayout = new TouchLayout(activity, this);

            for (int i = 0; i < size; i++) {
                if (children[i] != null) {
                    touchLayout.addView(children[i]);
                }
            }

            root.addView(touchLayout);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public synchronized void onTouchEvent(float x, float y, long dt, float press) {
        BotClassifierResult result = this.botClassifier.addEvent(x, y, dt, press);
        // Once a BOT result is seen, later touches still reach the classifier but no longer change
        // the state.
        if (this.lastBotClassifierResult == BotClassifierResult.BOT) {
            return;
        }

        switch (result) {
            case VALID:
                // The listener hears about HUMAN only on the change into it, not on every valid
                // touch.
                if (this.cshuiResult != CshuiState.HUMAN && this.cshuiListener != null) {
                    this.cshuiListener.cshuiState(CshuiState.HUMAN);
                }
                this.cshuiResult = CshuiState.HUMAN;

                // The window grows with each valid touch and counts from that touch: first valid
                // touch 11000 ms, second 12000 ms.
                this.expiration += 1000;
                this.handler.removeCallbacks(this.botTimeout);
                this.handler.postDelayed(this.botTimeout, this.expiration);
                break;
            case BOT:
                this.cshuiResult = CshuiState.BOT;
                if (this.cshuiListener != null){
                    this.cshuiListener.cshuiState(CshuiState.BOT);
                }
                // BOT is final here, so the pending timeout is cancelled.
                this.handler.removeCallbacks(this.botTimeout);
                break;
        }
        this.lastBotClassifierResult = result;
    }

    private Runnable botTimeout = new Runnable() {
        @Override
        public void run() {
            // Runs on the handler thread, so it holds the same lock as onTouchEvent.
            synchronized (CSHUI.this) {
                // The timeout can still turn a HUMAN state into BOT. This guard only stops a second
                // BOT notification.
                if (cshuiResult == CshuiState.BOT) {
                    return;
                }
                cshuiResult = CshuiState.BOT;

                if (cshuiListener != null){
                    cshuiListener.cshuiState(CshuiState.BOT);
                }
            }
        }
    };
}
