package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Fixed strip with the y labels of a chart that scrolls horizontally beside it. */
public class ChartViewVerticalLabels extends View
{
	// set by the chart each time it draws
	ChartView chart;

	public ChartViewVerticalLabels(Context c, AttributeSet a)
	{
		super(c, a);
	}

	@Override
	protected void onDraw(Canvas c)
	{
		ChartView v = chart;
		// Nothing is drawn until the chart has drawn once and set itself here.
		if (v == null) return;
		int h = getHeight();
		// Uses the chart's margins with the strip's own height, so the labels line up only when
		// both views are equally tall.
		v.yAxis(c, false, getWidth() - 2 * v.dp, Paint.Align.RIGHT, v.topMargin * h, h - v.bottomMargin * h);
	}
}
