/*
 * Draws a pie wedge of half-transparent white in a 60dp square at the view's top-left corner. The
 * wedge starts at twelve o'clock and sweeps clockwise by progress times 360 degrees. setprogress
 * stores the fraction and triggers a redraw.
 */
package com.milato.hihz.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class Section extends View{
    float progress;
    Paint mPaint;
    Context context;

    public Section(Context context) {
        super(context, null);
        this.context = context;

    }

    public Section(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        this.context = context;
    }

    public Section(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setAlpha(255);

        RectF rect = new RectF(0,0,
                Dp2Px(context,60),Dp2Px(context,60));

        // setColor replaces the alpha set above, so the wedge is drawn at alpha 128. A progress of
        // 0.25 sweeps 90 degrees.
        mPaint.setColor(Color.argb(128,255,255,255));

        canvas.drawArc(rect, -90, progress*360,
                true, mPaint);

    }

    public static float Dp2Px(Context context,float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // At density 2, 60dp becomes 60*2+0.5 = 120.5 pixels; the result stays a float and is not
        // rounded.
        return dp * scale + 0.5f;
    }

    public void setprogress(float progress) {

        this.progress = progress;
        invalidate();

    }
}
