/*
 * Draws a waveform as a line of joined segments that spans the view's width, centred on its
 * height. setWaveform stores the sample array and calls invalidate, and onDraw turns each pair of
 * neighbouring samples into one segment of four floats. The theme colour is read from AppUtils on
 * every draw, so a new colour shows on the next redraw.
 */
package com.britetec.android.radio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.britetec.android.radio.util.AppUtils;

/**
 * Draws the last waveform given to setWaveform as a line across the view, in the theme colour.
 */
public class VisualizerView extends View {

    private byte[] waveform;
    private float[] points;
    private Paint paint = new Paint();

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(2f);
        paint.setAntiAlias(true);
    }

    /**
     * Unsigned 8-bit samples, as the Visualizer captures them.
     */
    public void setWaveform(byte[] waveform) {
        this.waveform = waveform;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (waveform == null || waveform.length < 2) {
            return;
        }
        // The points buffer is reused between draws and only grown, never shrunk. It holds four
        // floats per sample, but only the first (n - 1) * 4 are drawn.
        if (points == null || points.length < waveform.length * 4) {
            points = new float[waveform.length * 4];
        }
        float width = getWidth();
        float middle = getHeight() / 2f;
        for (int i = 0; i < waveform.length - 1; i++) {
            // The n - 1 segments share the width evenly: with 3 samples on a width of 100, the x
            // values are 0, 50 and 100.
            points[i * 4] = width * i / (waveform.length - 1);
            // Adding 128 and casting back to byte turns an unsigned sample of 0..255 into a signed
            // one centred on zero. Unsigned 128 becomes 0 and sits on the middle line; unsigned 0
            // becomes -128 and reaches the top. Larger samples go lower, because y grows downward.
            points[i * 4 + 1] = middle + ((byte) (waveform[i] + 128)) * middle / 128;
            points[i * 4 + 2] = width * (i + 1) / (waveform.length - 1);
            points[i * 4 + 3] = middle + ((byte) (waveform[i + 1] + 128)) * middle / 128;
        }
        paint.setColor(AppUtils.getThemeColor());
        canvas.drawLines(points, 0, (waveform.length - 1) * 4, paint);
    }
}
