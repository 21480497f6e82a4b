/*
 * Draws the drawer toggle icon with a red circle near its top-right corner and optional centered
 * white bold text on it. The setters redraw only when the visibility or text actually changes.
 */
package com.telraren.eitvplay.drawer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

import java.util.Objects;

public class BadgeDrawable extends DrawerArrowDrawable {

    private String text;

    private boolean badgeVisible = true;

    private Paint circlePaint = new Paint();

    private Paint textPaint;

    public BadgeDrawable(Context context) {
        super(context);

        circlePaint.setColor(Color.RED);
        circlePaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Text size is fixed here at 30% of the intrinsic height and does not follow later bounds
        // changes.
        textPaint.setTextSize(getIntrinsicHeight() * 0.3f);

    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (!badgeVisible) return;

        Rect bounds = getBounds();

        // For 48x48 bounds the circle centers at (40.8, 7.2) with radius 14.4, reaching past the
        // right and top edges.
        float cx = 0.85f * bounds.width();
        float cy = 0.15f * bounds.height();

        canvas.drawCircle(cx, cy, bounds.width() * 0.3f, circlePaint);

        if (text == null || text.length() == 0) return;

        Rect textBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // Dropping the baseline by half the measured text height centers the glyphs vertically on
        // the circle.
        canvas.drawText(text, cx, cy + (textBounds.height() / 2), textPaint);

    }

    public void setBadgeVisible(boolean visible) {
        if (badgeVisible != visible) {
            badgeVisible = visible;
            invalidateSelf();
        }
    }

    public void setText(String text) {
        if(!Objects.equals(this.text, text)) {
            this.text = text;
            invalidateSelf();
        }
    }

}
