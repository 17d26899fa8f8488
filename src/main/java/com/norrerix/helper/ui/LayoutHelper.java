/*
 * Static layout helpers: one sizes a row of PrognosisButtons to share the screen width, and the
 * other tests whether the screen is classed as large or bigger.
 */
package com.norrerix.helper.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.LinearLayout;

public class LayoutHelper {

    public static void ResizeButtons(PrognosisButton[] buttons, Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        int height;
        int width;
        display.getMetrics(metrics);
        width = metrics.widthPixels;
        // Each button gets an equal share of the display width and a height 1.3 times that; for
        // example, 720 px over 4 buttons gives 180 by 234 px. An empty array divides by zero here.
        width = width / buttons.length;
        height = (int) (width * 1.3);
        LinearLayout.LayoutParams bLayout = new LinearLayout.LayoutParams(width, height);
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setLayoutParams(bLayout);
        }
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
