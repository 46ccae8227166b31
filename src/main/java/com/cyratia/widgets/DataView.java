package com.cyratia.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/** One data field: label at the top left, value in the middle, unit beside it (compact) or at the top right. */
public class DataView extends View
{
	public int screenWidth, labelColor = 0xFFC0C0C0, valueColor = 0xFFFFFFFF, unitColor = 0xFFC0C0C0;
	public String label = "", value = "", unit;
	public boolean compact, isCompass;
	// fraction of one scale character the compass scale is moved to the left
	public double compassOffset;
	public Typeface labelFont;
	public float labelScale = 1, valueScale = 1;
	final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DataView(Context c, AttributeSet a)
	{
		super(c, a);
	}

	@Override
	protected void onDraw(Canvas c)
	{
		int w = getWidth(), h = getHeight();
		float pad = 2 + h * 0.05f;
		// Label size is the smaller of 22% of the height and a twentieth of the screen width, or
		// the view width while screenWidth is 0. Example: h = 100, screenWidth = 1080 gives
		// min(22, 54) = 22.
		float ls = Math.min(h * 0.22f, (screenWidth > 0 ? screenWidth : w) / 20f) * labelScale;
		p.setTypeface(labelFont);
		p.setTextSize(ls);
		p.setTextAlign(Paint.Align.LEFT);
		p.setColor(labelColor);
		c.drawText(label, pad, pad + ls * 0.8f, p);
		// Without a label, the value area starts right under the padding.
		float top = label.isEmpty() ? pad : pad + ls, avail = h - top - pad;
		String u = unit == null ? "" : unit;
		p.setColor(valueColor);
		if (isCompass) {
			// 23 characters over 22 cells; character 11 marks the heading at the centre line
			float cw = w / 22f, y = top + avail * 0.65f;
			p.setTypeface(Typeface.MONOSPACE);
			p.setTextSize(Math.min(avail * 0.8f, cw * 1.6f) * valueScale);
			p.setTextAlign(Paint.Align.CENTER);
			for (int i = 0; i < value.length(); i++)
				c.drawText(value, i, i + 1, w / 2f + (float) (i - 11 - compassOffset) * cw, y, p);
			p.setColor(labelColor);
			c.drawRect(w / 2f - 1, top, w / 2f + 1, h - pad, p);
			return;
		}
		if (!compact && !u.isEmpty()) {
			p.setTextAlign(Paint.Align.RIGHT);
			p.setColor(unitColor);
			c.drawText(u, w - pad, pad + ls * 0.8f, p);
			p.setColor(valueColor);
			// The unit is already drawn at the top right, so it is cleared to keep it from being
			// drawn again beside the value.
			u = "";
		}
		float vs = avail * 0.8f * valueScale;
		p.setTypeface(Typeface.create(labelFont, Typeface.BOLD));
		p.setTextAlign(Paint.Align.LEFT);
		p.setTextSize(vs);
		float vw = p.measureText(value);
		p.setTextSize(vs * 0.4f);
		float uw = u.isEmpty() ? 0 : p.measureText(" " + u);
		// shrink everything so value and unit fit the width
		float k = Math.min(1, (w - 2 * pad) / Math.max(1, vw + uw));
		// 0.7 of the text size approximates the glyph height, so the baseline centres the digits
		// vertically.
		float x = (w - (vw + uw) * k) / 2, y = top + (avail + vs * k * 0.7f) / 2;
		p.setTextSize(vs * k);
		c.drawText(value, x, y, p);
		if (uw > 0) {
			p.setTextSize(vs * 0.4f * k);
			p.setColor(unitColor);
			c.drawText(" " + u, x + vw * k, y, p);
		}
	}
}
