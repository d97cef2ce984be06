/*
 * A small state machine kept in mode decides which gesture a stream of touch events belongs to.
 * NONE follows a first finger, DRAG starts once that finger has moved past the slop, ZOOM lasts
 * while two fingers are down, and DONE follows a pinch until every finger has lifted. The down,
 * last and lastDistance fields are the only state carried between events, so one instance should
 * serve one view. Every callback carries index, so one listener can serve several windows.
 */
package com.lorreno.opensdk.media;

import android.view.MotionEvent;
import android.view.View;

import com.lorreno.opensdk.listener.LCOpenSDK_EventListener;

/**
 * Turns touches on the video into the window listener's gesture callbacks: two fingers pinching
 * give zoom begin, steps (each the ratio of the finger distance to the last one) and end; one
 * finger dragging further than TOUCH_SLOP gives move begin, steps (the pixel delta) and end. The
 * app answers them with the window's doEZoom* and doTranslate* calls.
 */
public class GestureListener implements View.OnTouchListener {

    /**
     * Compared with the straight-line distance from the down point, in view pixels: a move of (6,
     * 8) measures exactly 10 and is still not a drag.
     */
    private static final float TOUCH_SLOP = 10;

    private enum Mode {NONE, DRAG, ZOOM, DONE}

    private final LCOpenSDK_EventListener listener;
    private final int index;
    private Mode mode = Mode.NONE;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private float lastDistance;

    public GestureListener(LCOpenSDK_EventListener listener, int index) {
        this.listener = listener;
        this.index = index;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Without a listener the touch is not consumed, so Android delivers no further events of
        // this gesture to the view.
        if (listener == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new first finger clears any leftover mode, including DONE from the previous
                // pinch.
                mode = Mode.NONE;
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger ends a drag in progress before the pinch begins, so the listener
                // never sees a move and a zoom overlap.
                endDrag();
                // Only the second finger starts a pinch; a third pointer leaves ZOOM as it is and
                // starts nothing new.
                if (event.getPointerCount() == 2) {
                    mode = Mode.ZOOM;
                    lastDistance = distance(event);
                    listener.onZoomBegin(index);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == Mode.ZOOM) {
                    float distance = distance(event);
                    // Skips a step where either distance is zero, which would give a zero or
                    // infinite ratio; fingers going from 100 to 150 pixels apart report 1.5.
                    if (lastDistance > 0 && distance > 0) {
                        listener.onZooming(index, distance / lastDistance);
                    }
                    // Each ratio is relative to the previous step, not to the pinch start, so
                    // steps compound: 100 to 150 to 300 pixels reports 1.5, then 2.0.
                    lastDistance = distance;
                } else if (mode == Mode.NONE
                        && Math.hypot(event.getX() - downX, event.getY() - downY) > TOUCH_SLOP) {
                    mode = Mode.DRAG;
                    listener.onTranslateBegin(index);
                }
                // Tested again after the switch to DRAG, so the move that crosses the slop already
                // reports its delta, measured from the down point because last was set there.
                if (mode == Mode.DRAG) {
                    listener.onTranslating(index, event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger while pinching, including one of three, ends the pinch.
                if (mode == Mode.ZOOM) {
                    listener.onZoomEnd(index);
                    // The finger left on the screen does not start a drag.
                    mode = Mode.DONE;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                // Covers a cancel that arrives mid-pinch; after DONE or NONE nothing extra is
                // reported.
                if (mode == Mode.ZOOM) {
                    listener.onZoomEnd(index);
                }
                mode = Mode.NONE;
                break;
            default:
                break;
        }
        // Every event is consumed so the view keeps receiving the rest of the gesture.
        return true;
    }

    private void endDrag() {
        if (mode == Mode.DRAG) {
            listener.onTranslateEnd(index);
            mode = Mode.NONE;
        }
    }

    /**
     * Reads pointers 0 and 1 only; it is called only when a second pointer goes down or while in
     * ZOOM, and ZOOM becomes DONE when a finger lifts, so both pointers exist.
     */
    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
