/*
 * Draws a pill-shaped track, blue when checked and grey when not, with a white knob at the right
 * or left end. setChecked redraws only when the state really changes.
 */
package com.milato.hihz.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The on/off switch of a settings row. It only shows the state it is given: the row's click
 * changes the setting.
 */
public class ToggleButton extends View {

    private static final int TRACK_ON = 0xFF1E88E5;
    private static final int TRACK_OFF = 0xFFBDBDBD;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean checked;

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // Half the height is both the corner radius, which makes the track round at each end, and
        // the knob's centre distance from its end.
        float r = h / 2f;
        paint.setColor(checked ? TRACK_ON : TRACK_OFF);
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(Color.WHITE);
        // The knob radius is 0.4 of the height. With h = 40 this gives r = 20 and a knob of radius
        // 16, leaving 4 px of track around it.
        canvas.drawCircle(checked ? w - r : r, r, r - h / 10f, paint);
    }
}
