/*
 * Image button that draws a greyscale icon with a text label beneath it, both sized from the
 * view's size. The icon and label come from the android:src and android:contentDescription
 * attributes, with defaults if they are absent. onSizeChanged decodes and scales the icon and sets
 * the label box, font size and padding, which onDraw then uses to centre the label. setSelected
 * switches between the grey look and a full-colour one with white text.
 */
package com.norrerix.helper.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.norrerix.prognosis.R;

public class PrognosisButton extends ImageButton {
	
	private Bitmap bMapScaled; 
    private Rect textRect;
    private Paint fontPaint;
    private String buttonText;
    private ColorMatrixColorFilter filter;
    private int buttonBackground, buttonClickedBackground, bitmapResource;
    private static final String NAMESPACE = "http://schemas.android.com/apk/res/android";

	public PrognosisButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Zero saturation turns the icon grey; the filter is kept in a field so setSelected can
		// restore it.
		ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        filter = new ColorMatrixColorFilter(matrix);
        this.setColorFilter(filter);
        bitmapResource=attrs.getAttributeResourceValue(NAMESPACE, "src", R.drawable.all_cases);
    	Bitmap bMap = BitmapFactory.decodeResource(getResources(), bitmapResource);
        bMapScaled = Bitmap.createScaledBitmap(bMap, 100, 100, true);
        setImageBitmap(bMapScaled);
        setPadding(0, 0, 0, 0);
        setBackgroundColor(Color.TRANSPARENT);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        textRect = new Rect(5, 0, 0, 0);
        fontPaint = new Paint();
        fontPaint.setColor(Color.LTGRAY);
        fontPaint.setAntiAlias(true);
        fontPaint.setTextSize(12f);
        buttonText=context.getString(attrs.getAttributeResourceValue(NAMESPACE, "contentDescription", R.string.app_name));
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The icon is a square at 70% of the larger side, and the label band is the bottom 20% of
		// the height, or 30% on tablets. For example, a 200 by 260 view on a phone gives a 182 px
		// icon and a 52 px band with 26 px text.
		int a=w>h?w:h;
		a=(int) (a*0.7);
		int b=(int)(h*0.2);
			
		boolean isTablet=LayoutHelper.isTablet(getContext());
		
		if(isTablet){
			b=(int)(h*0.3);
		}

		Bitmap bMap = BitmapFactory.decodeResource(getResources(), bitmapResource);
        bMapScaled = Bitmap.createScaledBitmap(bMap, a, a, true);
        setImageBitmap(bMapScaled);
        textRect.top=h-b;
        textRect.right=w-5;
        textRect.bottom=h;
        fontPaint.setTextSize((float)( b*0.5));
        if(isTablet){
	        setPadding(0, 0, 0, b);
        }else{
	        // A bottom padding of b keeps the icon out of the label band; on phones, a top padding
	        // of 10% of the height also pushes the icon down.
	        setPadding(0, (int)(h*0.1), 0, b);        	
        }
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
    public void onDraw(Canvas c) {
		super.onDraw(c);
		//draw button label
    	int midRect=textRect.top+(textRect.bottom-textRect.top)/2;
        // Half of descent plus ascent is negative, so subtracting it from the band's midpoint
        // lowers the baseline until the text is vertically centred.
        int font=(int) ((fontPaint.descent() + fontPaint.ascent()) / 2);
        float textWidth=fontPaint.measureText(buttonText);
        int textStart=textRect.left + (int) ((textRect.width()-textWidth)/2.0);
        c.drawText(buttonText,textStart , (midRect - font), fontPaint);    	
	}

    @Override
    public void setSelected(boolean selected){
        if(selected){
            this.setColorFilter(null);
            setBackgroundResource(buttonClickedBackground);
            fontPaint.setColor(Color.WHITE);
        }else{
            this.setColorFilter(filter);
            setBackgroundResource(buttonBackground);
            fontPaint.setColor(Color.LTGRAY);
        }
        super.setSelected(selected);
    }

}
