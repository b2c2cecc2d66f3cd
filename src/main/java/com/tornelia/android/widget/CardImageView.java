/*
 * Draws an image with an optional line of bold white sans-serif text over it, centred across the
 * width with its baseline 36 px above the bottom edge; touch handling passes straight to
 * ImageView.
 */
package com.tornelia.android.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CardImageView extends ImageView {

	private static final float TEXT_SIZE = 24f; 
	public String Text;
	
	/**
	 * Only this constructor paints a black background; the XML constructors leave the background
	 * to the layout attributes.
	 */
	public CardImageView(android.content.Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public CardImageView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }

    public CardImageView(android.content.Context context, android.util.AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	// With no Text only the image is drawn; Text is a plain field, so a change appears only at
    	// the next redraw.
    	if (Text == null) {
    		return;
    	}
    	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	paint.setColor(Color.WHITE);
    	paint.setTextSize(TEXT_SIZE);
    	paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
    	
    	//get the current text and measure it
        float X = (float) ((getWidth() - paint.measureText(Text)) / 2);
        float Y = (float) (getHeight() - 36.0);
        
        canvas.drawText(Text, X, Y, paint);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	return super.onTouchEvent(event);
    }
    
	public static final String TAG = "CardViewImage";
}
