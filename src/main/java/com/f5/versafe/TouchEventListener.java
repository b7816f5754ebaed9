package com.f5.versafe;

/**
 * Hears every touch that a TouchLayout sees: its position, the milliseconds since the touch before
 * it and its pressure.
 */
interface TouchEventListener {
    void onTouchEvent(float x, float y, long dt, float press);
}
