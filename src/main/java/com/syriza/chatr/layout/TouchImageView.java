/*
 * Zooms the whole view through its scale properties from a ScaleGestureDetector, and passes every
 * touch on so clicks still work.
 */
package com.syriza.chatr.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that zooms with two fingers (1x to 4x); a tap still reaches its click listener.
 */
public class TouchImageView extends ImageView {

    private final ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The current zoom is read back from scaleX, multiplied by the gesture's factor
                // and clamped to 1..4. At 3.5 a factor of 1.5 gives 5.25, held at 4; at 1.2 a
                // factor of 0.5 gives 0.6, held at 1.
                float scale = Math.max(1f, Math.min(getScaleX() * detector.getScaleFactor(), 4f));
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // super still gets every event, so a tap reaches the click listener.
        return super.onTouchEvent(event);
    }
}
