package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import chart.ChartSeries;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Common part of the charts: series, margins (fractions of the size), y range, grid and y labels. */
public class ChartView extends View
{
	public final List<ChartSeries> series = new ArrayList<>();
	public final List<String> labels = new ArrayList<>(), yLabels = new ArrayList<>();
	public float topMargin, bottomMargin, leftMargin, yMin, yMax;
	public int gridColor = 0xFF888888, labelSize = 10, titleSize = 11, gridStep, labelStep;
	public boolean showGrid, autoScale = true;
	// factors from stored units to shown units (km to miles, m to feet)
	public double xScale = 1, yScale = 1;
	public ChartViewVerticalLabels verticalLabels;
	/**
	 * One paint is shared by every drawing step, so each step sets the style, colour and size it
	 * needs.
	 */
	final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
	final float dp;
	// plot area and shown y range of the last drawing
	float left, top, right, bottom, lo, hi = 1, step = 1;

	public ChartView(Context c, AttributeSet a)
	{
		super(c, a);
		dp = getResources().getDisplayMetrics().density;
	}

	public ChartSeries addSeries(float width, int color, int fillColor)
	{
		ChartSeries s = new ChartSeries(width, color, fillColor);
		series.add(s);
		return s;
	}

	/** Sets the plot area and the y range a..b, then draws the grid and the y labels. */
	void frame(Canvas c, float a, float b)
	{
		int w = getWidth(), h = getHeight();
		left = leftMargin * w;
		top = topMargin * h;
		right = w - 1;
		bottom = h - bottomMargin * h;
		// The grid step is gridStep, or a fifth of the range. It is doubled until there are at
		// most 20 lines. For example, range 0..1000 with gridStep 10 goes 10, 20, 40, 80.
		step = gridStep > 0 ? gridStep : (b - a) / 5;
		if (step <= 0) step = 1;
		while ((b - a) / step > 20) step *= 2;
		if (autoScale) {
			// Rounds the range outward to whole steps: 3..47 with step 10 becomes 0..50.
			a = (float) Math.floor(a / step) * step;
			b = (float) Math.ceil(b / step) * step;
		}
		// Keeps hi above lo, so y() never divides by zero.
		if (b <= a) b = a + step;
		lo = a;
		hi = b;
		p.setStyle(Paint.Style.FILL);
		p.setStrokeWidth(1);
		p.setColor(gridColor);
		p.setTextSize(labelSize * dp);
		c.drawLine(left, bottom, right, bottom, p);
		int n = yLabels.size();
		if (n > 0) {
			p.setTextAlign(Paint.Align.RIGHT);
			for (int i = 0; i < n; i++) {
				// Fixed labels are spread evenly from top to bottom; a single label sits at the
				// top.
				float y = top + (bottom - top) * i / Math.max(1, n - 1);
				if (showGrid) c.drawLine(left, y, right, y, p);
				c.drawText(yLabels.get(i), left - 2 * dp, y + p.getTextSize() / 3, p);
			}
		} else {
			if (showGrid)
				for (float v = (float) Math.ceil(lo / step) * step; v <= hi; v += step) c.drawLine(left, y(v), right, y(v), p);
			// With a label strip attached, the y values are drawn there instead.
			if (verticalLabels == null) yAxis(c, true, left + 2 * dp, Paint.Align.LEFT, top, bottom);
		}
		if (verticalLabels != null) {
			// The strip is told the chart on every draw and redrawn with the new range.
			verticalLabels.chart = this;
			verticalLabels.invalidate();
		}
	}

	/** Draws the y values of the grid lines at x, for a plot from t to b (also used by the label strip). */
	void yAxis(Canvas c, boolean above, float x, Paint.Align align, float t, float b)
	{
		p.setColor(gridColor);
		p.setTextSize(labelSize * dp);
		p.setTextAlign(align);
		// Values start at the first step multiple at or above lo. With above set, labels sit just
		// over their line; otherwise they are roughly centred on it.
		for (float y = (float) Math.ceil(lo / step) * step; y <= hi; y += step)
			c.drawText(num(y, step), x, b - (y - lo) * (b - t) / (hi - lo) + (above ? -2 * dp : p.getTextSize() / 3), p);
	}

	float y(float v)
	{
		// lo maps to bottom and hi to top. hi must differ from lo, which frame ensures.
		return bottom - (v - lo) * (bottom - top) / (hi - lo);
	}

	static String num(float v, float step)
	{
		// Locale.US always gives a decimal point. Steps of 1 or more show no decimals; smaller
		// steps show one.
		return String.format(Locale.US, step >= 1 ? "%.0f" : "%.1f", v);
	}
}
