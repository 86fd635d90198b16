/*
 * Lets a LinearLayout take over rightward horizontal drags for a slide menu whose state it reads
 * from static MainActivity fields. dispatchTouchEvent runs every event through a GestureDetector
 * and stores the answer in intercepted, which onInterceptTouchEvent then returns. Children
 * therefore lose a gesture once it qualifies.
 */
package com.taltatec.book.extend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.taltatec.book.MainActivity;

public class SlidMenuLinerLayout extends LinearLayout {

    private GestureDetector mGestureDetector;
    private boolean intercepted;

    /**
     * Creates no GestureDetector; only the attribute constructor sets one. Without it,
     * dispatchTouchEvent ends in its catch and returns true.
     */
    public SlidMenuLinerLayout(Context context) {
        super(context);
    }

    public SlidMenuLinerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(new MySimpleGesture());
    }

    class MySimpleGesture extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            // Returning true makes the detector report the down event as handled, so an open menu
            // intercepts from the first touch.
            if (MainActivity.mSlidMenuIsOpen )
            {
                return true;
            }
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            if (Math.abs(distanceY) > Math.abs(distanceX)){
                return false;
            }

            // Example: with the menu closed and an edge width of 40, a drag from x 10 to x 60
            // gives 50, which is positive, so the drag is intercepted.
            if (MainActivity.mSlidMenuIsOpen
                    || e1.getX() < MainActivity.mSlidMenuLeftTouchMinWidth)
            {
                int downX = (int) e1.getX();
                int upX = (int) e2.getX();
                if ((upX - downX) > 0)
                {
                    return true;
                }
            }

            return false;
        }

    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        try{
            intercepted = mGestureDetector.onTouchEvent(ev);
            return super.dispatchTouchEvent(ev);
        }catch(Exception ex){

        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
