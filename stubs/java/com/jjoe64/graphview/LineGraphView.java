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
 * Graph that joins each series' points, in the order given, with straight lines.
 */
public class LineGraphView extends GraphView {

    public LineGraphView(Context context, String title) {
        super(context, title);
    }

    @Override
    protected void drawSeries(Canvas canvas, GraphViewData[] values, Paint paint, RectF plot) {
        for (int i = 1; i < values.length; i++) {
            canvas.drawLine(screenX(values[i - 1].x), screenY(values[i - 1].y),
                    screenX(values[i].x), screenY(values[i].y), paint);
        }
    }

}
