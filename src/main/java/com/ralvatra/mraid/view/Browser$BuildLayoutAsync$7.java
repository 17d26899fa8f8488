package com.ralvatra.mraid.view;

import android.view.View;

/**
 * Close-button handler: tapping finishes the Browser reached through the layout task.
 */
class Browser$BuildLayoutAsync$7 implements View.OnClickListener
{
    final Browser.BuildLayoutAsync buildLayoutAsync;
    
    Browser$BuildLayoutAsync$7(final Browser.BuildLayoutAsync buildLayoutAsync) {
        this.buildLayoutAsync = buildLayoutAsync;
    }
    
    public void onClick(final View view) {
        ((Browser)this.buildLayoutAsync.browser.get()).finish();
    }
}
