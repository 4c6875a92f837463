/*
 * Draws a percentage as a ring. A full circle is drawn in the border color, then a wedge starting
 * at the top is drawn over it in red, yellow or green by threshold, and the inner circle is
 * clipped out. setPercentage stores the value as a fraction and requests a redraw, and onDraw
 * recomputes the fill color on every pass.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.diagnosticTool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import app.core.AppUtils;

import com.cynovia.sitibv.retailsitemanager.R;

public class PieChart extends View {

    private Paint paint;
    private int borderColor = getContext().getResources().getColor(R.color.chart_border);
    private int fillColor = borderColor;

    /**
     * Fraction of the full circle, so 85 percent is stored as 0.85.
     */
    double percentage = 0;

    private Path path;
    private RectF bounds;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint();
    }

    private void initPaint(){
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);

        paint.setStyle(Paint.Style.FILL);

        path = new Path();
    }

    /**
     * If no branch matches, fillColor keeps its previous value, which starts as the border color.
     */
    public void updateFillColor(){

        //below 80 red, from 80 to below 90 yellow, from 90 green
        if(percentage * 100 < 80)
            fillColor = getContext().getResources().getColor(R.color.chart_red);
        else if(80.0 <= percentage * 100 && 90 > percentage * 100)
            fillColor = getContext().getResources().getColor(R.color.chart_yellow);
        else if(percentage * 100 >= 90)
            fillColor = getContext().getResources().getColor(R.color.chart_green);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        int h = getHeight();

        // The square uses the height for both sides, so the ring's diameter is the view height.
        // When the view is wider than it is tall, the ring sits at the left edge.
        bounds = new RectF(0,0, h, h);
        //cut out the inner circle so the chart is drawn as a ring
        path.addCircle(bounds.centerX(), bounds.centerY(), AppUtils.dpToPx(getContext(), 20), Path.Direction.CW);
        canvas.clipPath(path, Region.Op.DIFFERENCE);

        //draw the complete chart in the border color
        paint.setColor(borderColor);
        path.reset();
        path.addArc(bounds, 0, 360);
        path.lineTo(bounds.centerX(), bounds.centerY());
        canvas.drawPath(path, paint);

        //draw the filled percentage on top of it
        bounds = new RectF(0,0, h, h);
        updateFillColor();
        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        path.reset();
        float sweepAngle = (float) (percentage * 360.0);
        // The arc starts at -90 degrees, which is the top, and sweeps clockwise; 85 gives 0.85 *
        // 360 = 306 degrees.
        path.addArc(bounds, -90, sweepAngle);
        path.lineTo(bounds.centerX(), bounds.centerY());
        canvas.drawPath(path, paint);

        // Leaves the path empty so that the next draw's clip holds only the inner circle.
        path.reset();
    }



    public void setPercentage(float v) {
        this.percentage = v/100.0;

        invalidate();
    }


}
