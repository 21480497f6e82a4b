/*
 * Frame layout that sizes itself to the largest box of a fixed width-to-height ratio that fits
 * inside the space its parent offers. The ratio is read from XML attributes and defaults to 16:9.
 */
package com.telraren.eitvplay.userinterface.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.telraren.ebdemfoco.R;

public class FixedAspectRatioFrameLayout extends FrameLayout {

    private int ratioWidth;
    private int ratioHeight;

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectRatioFrameLayout);
        ratioWidth = a.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectRatioWidth, 16);
        ratioHeight = a.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectRatioHeight, 9);
        a.recycle();
    }

    /**
     * Fits by width first, and if that height is too tall, fits by height. With 1920x900 available
     * at 16:9, the height would be 1080, so the result is 1600x900. Integer division rounds down,
     * and both ratio values must be non-zero since each is used as a divisor.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
        int calculatedHeight = originalWidth * ratioHeight / ratioWidth;
        int finalWidth, finalHeight;
        if (calculatedHeight > originalHeight) {
            finalWidth = originalHeight * ratioWidth / ratioHeight;
            finalHeight = originalHeight;
        } else {
            finalWidth = originalWidth;
            finalHeight = calculatedHeight;
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
    }

}
