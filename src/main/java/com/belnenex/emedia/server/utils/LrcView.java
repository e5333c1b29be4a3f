/*
 * A TextView that draws a list of lyric lines stacked vertically around a highlighted current
 * line, each centred at the view's horizontal middle. The caller supplies the lines with
 * setSentenceEntities and picks the highlighted one with setCurrentIndex; neither call requests a
 * redraw, so changes show at the next onDraw. onSizeChanged records the width and height that
 * onDraw uses for positions.
 */
package com.belnenex.emedia.server.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LrcView extends TextView {

    /**
     * Pixel distance between the baselines of neighbouring lines.
     */
    private float lineSpacing = 30f;
    private float translationFontSize = 24;

    private float viewWidth;
    private float viewHeight;
    /**
     * Not range-checked. An index outside the list makes onDraw throw at the first drawText, so no
     * lyric line is drawn.
     */
    private int currentSentenceIndex = 0;

    private List<LyricLine> sentenceEntities = new ArrayList<LyricLine>();

    private Paint paint;
    private Paint otherLinesPaint;

    public LrcView(Context context) {
        super(context);
        initLrcPaint();
    }

    public LrcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLrcPaint();
    }

    public LrcView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLrcPaint();
    }

    private void initLrcPaint() {
        this.setFocusable(true);
        paint = new Paint();
        paint.setAntiAlias(true);
        // With CENTER alignment the x passed to drawText is the text's centre, so viewWidth / 2
        // centres every line.
        paint.setTextAlign(Paint.Align.CENTER);
        otherLinesPaint = new Paint();
        otherLinesPaint.setAntiAlias(true);
        otherLinesPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCurrentIndex(int index) {
        currentSentenceIndex = index;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas == null) {
            return;
        }
        paint.setColor(Color.argb(245, 180, 230, 255));
        otherLinesPaint.setColor(Color.argb(165, 255, 255, 255));
        // Baseline of the current line, 4 px above the middle: height 400 gives y = 196.
        float y = viewHeight / 2 - 4;
        paint.setTextSize(30f);
        paint.setTypeface(Typeface.SERIF);
        otherLinesPaint.setTextSize(translationFontSize);
        otherLinesPaint.setTypeface(Typeface.DEFAULT);
        try {
            canvas.drawText(sentenceEntities.get(currentSentenceIndex).getText(), viewWidth / 2, y, paint);
            float tempY = y;
            int count = currentSentenceIndex - 1;
            for (int i = count; i >= 0; i--) {
                tempY -= lineSpacing;
                canvas.drawText(sentenceEntities.get(i).getText(), viewWidth / 2, tempY, otherLinesPaint);
            }
            tempY = y;
            for (int j = currentSentenceIndex + 1; j < sentenceEntities.size(); j++) {
                tempY = lineSpacing + tempY;
                canvas.drawText(sentenceEntities.get(j).getText(),
                        viewWidth / 2, tempY, otherLinesPaint);
            }
        } catch (Exception e) {
            // An empty list, for example, is logged here, and drawing stops at the failing line.
            e.printStackTrace();
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Both stay 0 until the first size change, so earlier draws centre lines at x = 0.
        viewWidth = w;
        viewHeight = h;
    }

    public void setSentenceEntities(List<LyricLine> sentenceEntities) {
        this.sentenceEntities = sentenceEntities;
    }
}
