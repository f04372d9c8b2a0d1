/*
 * Stand-in for the outside GraphView library (com.jjoe64.graphview), for this project,
 * written from the app's calls. It is not the library's code.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A view that plots series of (x, y) points. The x axis shows the viewport, or the data's x
 * range when no viewport is set; the y axis shows the data's y range, lowered to the value
 * given to {@link #setMinY}. The horizontal labels are spread along the bottom, the y minimum
 * and maximum are written on the left. Subclasses draw the series.
 */
public abstract class GraphView extends View {

    /** Which horizontal edge of the plot gets a border line; the sides always get one. */
    public enum BorderType {
        TOP, BOTTOM
    }

    /** One point of a series. */
    public static class GraphViewData {
        final double x;
        final double y;

        public GraphViewData(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /** Colour and line thickness, in pixels, of a series. */
    public static class GraphViewStyle {
        final int color;
        final int thickness;

        public GraphViewStyle(int color, int thickness) {
            this.color = color;
            this.thickness = thickness;
        }
    }

    /** Points drawn in one style, in the order given. The description is not shown. */
    public static class GraphViewSeries {
        final GraphViewStyle style;
        final GraphViewData[] values;

        public GraphViewSeries(String description, GraphViewStyle style, GraphViewData[] values) {
            this.style = style;
            this.values = values;
        }
    }

    private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final NumberFormat numberFormat = NumberFormat.getNumberInstance();
    private final RectF plot = new RectF();
    private String[] horizontalLabels = new String[0];
    private boolean halfLabels;
    private Paint.Align horizontalLabelAlign = Paint.Align.CENTER;
    private BorderType borderType;
    private double viewportStart, viewportSize;
    private double manualMinY = Double.NaN;
    private double minX, maxX, minY, maxY;

    /**
     * @param title the graph's title; the stand-in does not show it.
     */
    protected GraphView(Context context, String title) {
        super(context);
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
        numberFormat.setMaximumFractionDigits(2);
    }

    public void addSeries(GraphViewSeries newSeries) {
        series.add(newSeries);
        invalidate();
    }

    public void removeAllSeries() {
        series.clear();
        invalidate();
    }

    /** Sets the labels spread along the bottom, from left to right. */
    public void setHorizontalLabels(String[] labels) {
        // Here null gives no labels at all, whereas the library then generates labels from the x
        // range itself.
        horizontalLabels = labels != null ? labels : new String[0];
        invalidate();
    }

    /** Shows x from start to start + size; a size of 0 or less shows the data's x range. */
    public void setViewPort(double start, double size) {
        viewportStart = start;
        viewportSize = size;
        invalidate();
    }

    /**
     * With half labels the width is split into one slot per label, each label in its slot;
     * without, the labels sit on evenly spaced lines from the left to the right edge.
     */
    public void setHalfLabels(boolean halfLabels) {
        this.halfLabels = halfLabels;
        invalidate();
    }

    /** Sets how each horizontal label is aligned to its position; centred by default. */
    public void setHorizontalLabelAlign(Paint.Align align) {
        horizontalLabelAlign = align;
        invalidate();
    }

    /** Sets which horizontal edge gets a border line; until set, the whole frame is drawn. */
    public void setBorderType(BorderType borderType) {
        this.borderType = borderType;
        invalidate();
    }

    /** Makes the y axis start at this value, or lower if the data goes lower. */
    public void setMinY(double minY) {
        manualMinY = minY;
        invalidate();
    }

    /**
     * Draws one series inside the plot area, with the paint set to the series' colour and
     * thickness and the canvas clipped to the plot area.
     */
    protected abstract void drawSeries(Canvas canvas, GraphViewData[] values, Paint paint, RectF plot);

    /** Screen x of a data x value. */
    protected float screenX(double x) {
        return plot.left + (float) ((x - minX) / (maxX - minX) * plot.width());
    }

    /** Screen y of a data y value. */
    protected float screenY(double y) {
        return plot.bottom - (float) ((y - minY) / (maxY - minY) * plot.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean hasData = computeRanges();
        float textHeight = paint.getTextSize();
        float pad = textHeight / 2;
        String maxLabel = hasData ? numberFormat.format(maxY) : "";
        String minLabel = hasData ? numberFormat.format(minY) : "";
        float left = 2 * pad + Math.max(paint.measureText(maxLabel), paint.measureText(minLabel));
        plot.set(left, pad, getWidth() - pad, getHeight() - textHeight - 2 * pad);
        if (plot.width() <= 0 || plot.height() <= 0) {
            return;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(maxLabel, left - pad, plot.top + textHeight, paint);
        canvas.drawText(minLabel, left - pad, plot.bottom, paint);
        drawHorizontalLabels(canvas, getHeight() - pad);

        // The sides always; the top and bottom edges as the border type says.
        paint.setColor(Color.GRAY);
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
        canvas.drawLine(plot.right, plot.top, plot.right, plot.bottom, paint);
        if (borderType != BorderType.BOTTOM) {
            canvas.drawLine(plot.left, plot.top, plot.right, plot.top, paint);
        }
        if (borderType != BorderType.TOP) {
            canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
        }

        if (hasData) {
            canvas.save();
            canvas.clipRect(plot);
            for (GraphViewSeries s : series) {
                paint.setColor(s.style.color);
                paint.setStrokeWidth(s.style.thickness);
                drawSeries(canvas, s.values, paint, plot);
            }
            canvas.restore();
        }
    }

    /** Sets the x and y ranges; returns false when there is no point to draw. */
    private boolean computeRanges() {
        minX = minY = Double.MAX_VALUE;
        maxX = maxY = -Double.MAX_VALUE;
        for (GraphViewSeries s : series) {
            for (GraphViewData d : s.values) {
                minX = Math.min(minX, d.x);
                maxX = Math.max(maxX, d.x);
                // NaN values fail both tests and are left out.
                if (d.y < minY) minY = d.y;
                if (d.y > maxY) maxY = d.y;
            }
        }
        if (viewportSize > 0) {
            minX = viewportStart;
            maxX = viewportStart + viewportSize;
        }
        if (!(maxX > minX)) {
            maxX = minX + 1;
        }
        if (minY > maxY) {
            return false;
        }
        if (manualMinY < minY) {
            minY = manualMinY;
        }
        if (maxY == minY) {
            maxY = minY + 1;
        }
        return true;
    }

    /** Draws each horizontal label at its position or in its slot. */
    private void drawHorizontalLabels(Canvas canvas, float baseline) {
        int count = horizontalLabels.length;
        float width = plot.width();
        paint.setTextAlign(horizontalLabelAlign);
        for (int i = 0; i < count; i++) {
            float x;
            if (halfLabels) {
                float slot = width / count;
                x = plot.left + i * slot + (horizontalLabelAlign == Paint.Align.LEFT ? 0
                        : horizontalLabelAlign == Paint.Align.CENTER ? slot / 2 : slot);
            } else {
                x = plot.left + (count > 1 ? i * width / (count - 1) : 0);
            }
            if (horizontalLabels[i] != null) {
                canvas.drawText(horizontalLabels[i], x, baseline, paint);
            }
        }
    }

}
