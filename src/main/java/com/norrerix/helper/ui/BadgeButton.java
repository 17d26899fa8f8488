/*
 * Custom RelativeLayout that shows an image filling the view, with a small number badge pinned to
 * its bottom-left corner. Both children are built in code from the badgeSize and badgeImage styled
 * attributes. Callers update the count through setBadgeNumber, which hides the badge when the
 * count is zero.
 */
package com.norrerix.helper.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrerix.prognosis.R;

public class BadgeButton extends RelativeLayout
{

    private TextView badgeText;
    private ImageView badgeImage;

    public BadgeButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The badge text size is in pixels, defaulting to 10.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BadgeButton, 0, 0);
        int badgeSize = (int) (a.getDimension(R.styleable.BadgeButton_badgeSize, 10));
        // m adds half the text size as margin, so the badge box is 1.5 times the text size; with
        // the default 10 px text, m is 5 and the badge is 15 by 15 px.
        int m = (int) (badgeSize * .5);

        badgeText = new TextView(context);
        badgeText.setBackgroundResource(R.drawable.badge);
        badgeText.setTextColor(Color.WHITE);
        badgeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, badgeSize);
        badgeText.setGravity(Gravity.CENTER);
        LayoutParams badgeParams = new LayoutParams(badgeSize + m, badgeSize + m);
        badgeParams.addRule(ALIGN_PARENT_LEFT);
        badgeParams.addRule(ALIGN_PARENT_BOTTOM);
        badgeText.setLayoutParams(badgeParams);

        badgeImage = new ImageView(context);
        badgeImage.setImageResource(a.getResourceId(R.styleable.BadgeButton_badgeImage, 0));
        badgeImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams imageParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        badgeImage.setLayoutParams(imageParams);
        // The image is added before the text so the badge is drawn on top of it.
        addView(badgeImage);

        addView(badgeText);
        a.recycle();
    }

    public void setBadgeNumber(int n) {
        // Only zero hides the badge; negative counts are shown as text, such as "-3".
        if (n == 0) {
            badgeText.setVisibility(View.GONE);
        } else {
            badgeText.setVisibility(View.VISIBLE);
            badgeText.setText(Integer.toString(n));
        }
    }
}
