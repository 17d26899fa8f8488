package com.ralvatra.mraid.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * Pressed-state feedback for an image button: action 1 (ACTION_UP) or 3 (ACTION_CANCEL) restores
 * a transparent background, and every other action applies the pressed color.
 */
class Browser$BuildLayoutAsync$6 implements View.OnTouchListener
{
    final Browser.BuildLayoutAsync buildLayoutAsync;
    
    Browser$BuildLayoutAsync$6(final Browser.BuildLayoutAsync buildLayoutAsync) {
        this.buildLayoutAsync = buildLayoutAsync;
    }
    
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        if (motionEvent.getAction() == 1 || motionEvent.getAction() == 3) {
            ((ImageButton)view).setBackgroundColor(0);
        }
        else {
            ((ImageButton)view).setBackgroundColor(-7829368);
        }
        // Returning false leaves the touch unconsumed, so the button's click listener still fires.
        return false;
    }
}
