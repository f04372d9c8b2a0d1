/*
 * Stand-in for the outside GraphView library (com.jjoe64.graphview), for this project,
 * written from the app's calls. It is not the library's code.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Graph that draws each point as a bar up from the bottom of the plot, centred on its x value
 * and 80% of one x unit wide (at least one pixel).
 */
public class BarGraphView extends GraphView {

    public BarGraphView(Context context, String title) {
        super(context, title);
    }

    @Override
    protected void drawSeries(Canvas canvas, GraphViewData[] values, Paint paint, RectF plot) {
        float halfWidth = Math.max(1f, 0.8f * (screenX(1) - screenX(0))) / 2;
        for (GraphViewData value : values) {
            float x = screenX(value.x);
            canvas.drawRect(x - halfWidth, screenY(value.y), x + halfWidth, plot.bottom, paint);
        }
    }

}
