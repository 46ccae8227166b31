/*
 * Draws every visible series as a polyline, all on one shared scale. A first pass finds the x and
 * y bounds of the scaled points. frame then sets the plot area and the y range, and the x labels
 * and vertical grid lines follow. Filled areas are drawn in one loop over the series. A second
 * loop strokes the saved paths, with optional point markers and the last value.
 */
package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import chart.ChartSeries;

/** Line chart: every visible series as a polyline (optionally filled down to the axis), x labels and grid. */
public class LineChartView extends ChartView
{
	public LineChartView(Context c, AttributeSet a)
	{
		super(c, a);
	}

	@Override
	protected void onDraw(Canvas c)
	{
		float xs = (float) xScale, ys = (float) yScale;
		// The extreme starting values are replaced by the first point; if they survive, x0 > x1
		// shows that no visible point exists.
		float x0 = Float.MAX_VALUE, x1 = -x0, y0 = x0, y1 = -x0;
		for (ChartSeries s : series) {
			if (!s.visible) continue;
			for (int i = 0; i < s.count; i++) {
				x0 = Math.min(x0, s.x[i] * xs);
				x1 = Math.max(x1, s.x[i] * xs);
				y0 = Math.min(y0, s.y[i] * ys);
				y1 = Math.max(y1, s.y[i] * ys);
			}
		}
		// With no visible points, the x range defaults to 0..1.
		if (x0 > x1) {
			x0 = 0;
			x1 = 1;
		}
		// If all points share one x, the range is widened by 1 so fx below does not divide by
		// zero.
		if (x1 <= x0) x1 = x0 + 1;
		// The fixed yMin..yMax range is used when autoScale is off or when there is no point.
		if (!autoScale || y0 > y1) {
			y0 = yMin;
			y1 = yMax;
		}
		frame(c, y0, y1);
		// labelStep labels along the x axis (one per 60 px when not set)
		int n = labelStep > 0 ? labelStep : Math.max(1, getWidth() / 60);
		// fx is pixels per x unit, after xScale.
		float fx = (right - left) / (x1 - x0);
		for (int i = 0; i <= n; i++) {
			// For example, with x0 = 0, x1 = 10 and n = 5, labels are drawn at 0, 2, 4, 6, 8 and
			// 10; the first is left-aligned and the last right-aligned so both stay inside the
			// view.
			float v = x0 + (x1 - x0) * i / n, x = left + (v - x0) * fx;
			if (showGrid) c.drawLine(x, top, x, bottom, p);
			p.setTextAlign(i == 0 ? Paint.Align.LEFT : i == n ? Paint.Align.RIGHT : Paint.Align.CENTER);
			// The label step decides the decimals: a step of 2 gives "%.0f", a step of 0.5 gives
			// one decimal.
			c.drawText(num(v, (x1 - x0) / n), x, getHeight() - 2, p);
		}
		// fills first, so no fill covers a line
		Path[] paths = new Path[series.size()];
		for (int k = 0; k < paths.length; k++) {
			ChartSeries s = series.get(k);
			if (!s.visible || s.count == 0) continue;
			// Paths are kept so the stroke loop draws exactly the filled outline; hidden or empty
			// series leave a null entry that is skipped there.
			Path path = paths[k] = new Path();
			for (int i = 0; i < s.count; i++) {
				float x = left + (s.x[i] * xs - x0) * fx, y = y(s.y[i] * ys);
				if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
			}
			if (s.fillColor != 0) {
				Path f = new Path(path);
				// The fill drops from the last point to the bottom edge, runs back under the first
				// point and closes.
				f.lineTo(left + (s.x[s.count - 1] * xs - x0) * fx, bottom);
				f.lineTo(left + (s.x[0] * xs - x0) * fx, bottom);
				f.close();
				p.setColor(s.fillColor);
				c.drawPath(f, p);
			}
		}
		for (int k = 0; k < paths.length; k++) {
			ChartSeries s = series.get(k);
			if (paths[k] == null) continue;
			// The style is set for each series because the markers and the value text below switch
			// it back to FILL.
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(s.width);
			p.setColor(s.color);
			c.drawPath(paths[k], p);
			p.setStyle(Paint.Style.FILL);
			if (s.showMarkers)
				for (int i = 0; i < s.count; i++) c.drawCircle(left + (s.x[i] * xs - x0) * fx, y(s.y[i] * ys), s.width + 1, p);
			if (s.showValues) {
				// the last value, beside the last point
				p.setTextSize(titleSize * dp);
				p.setTextAlign(Paint.Align.RIGHT);
				float xb = left + (s.x[s.count - 1] * xs - x0) * fx, yb = y(s.y[s.count - 1] * ys);
				// The right-aligned text is kept at least three text sizes right of the plot edge
				// and at least one text height below the top, so it stays on screen.
				c.drawText(num(s.y[s.count - 1] * ys, step), Math.max(xb, left + p.getTextSize() * 3), Math.max(yb - s.width - 4, top + p.getTextSize()), p);
			}
		}
	}
}
