package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import chart.ChartSeries;

/** Bar chart: per series one coloured bar per slot, with a label below each slot. */
public class BarChartView extends ChartView
{
	// bar slot width in twelfths of the plot width; barScale multiplies the values
	public float barWidth = 1, barScale = 1;

	public BarChartView(Context c, AttributeSet a)
	{
		super(c, a);
		topMargin = 0.05f;
		bottomMargin = 0.12f;
		yMax = 50;
		gridStep = 10;
		showGrid = true;
	}

	public void resetSeries(int s)
	{
		while (series.size() <= s) addSeries(1, gridColor, 0);
		series.get(s).clear();
	}

	public void setBar(int s, int slot, double value, int color)
	{
		while (series.size() <= s) addSeries(1, gridColor, 0);
		// The slot number doubles as x, so slot k is drawn k slot widths from the left.
		series.get(s).set(slot, slot, value, color);
	}

	@Override
	protected void onDraw(Canvas c)
	{
		// The y range is at least yMax and grows to the tallest scaled bar.
		float max = yMax;
		for (ChartSeries s : series)
			for (int i = 0; i < s.count; i++) max = Math.max(max, s.y[i] * barScale);
		frame(c, yMin, max);
		// Slot width: with 1200 px of plot and barWidth 1 each slot is 100 px, so 12 slots fill
		// the plot.
		float sw = (right - left) * barWidth / 12;
		for (ChartSeries s : series)
			for (int i = 0; i < s.count; i++) {
				float x = left + s.x[i] * sw;
				p.setColor(s.colors[i]);
				// Each bar covers the middle 80 % of its slot and stands on the bottom line.
				c.drawRect(x + sw * 0.1f, y(s.y[i] * barScale), x + sw * 0.9f, bottom, p);
			}
		p.setColor(gridColor);
		p.setTextAlign(Paint.Align.CENTER);
		// Label i is centred under slot i, whatever the series.
		for (int i = 0; i < labels.size(); i++) c.drawText(labels.get(i), left + (i + 0.5f) * sw, getHeight() - 2, p);
	}
}
