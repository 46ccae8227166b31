package chart;

/** One series of a chart: style and its points (x, y and a colour per point for bars). */
public class ChartSeries
{
	public float width;
	public int color, fillColor, count;
	public boolean visible = true, showMarkers, showValues;
	public float[] x = new float[64], y = new float[64];
	public int[] colors = new int[64];

	public ChartSeries(float width, int color, int fillColor)
	{
		this.width = width;
		this.color = color;
		this.fillColor = fillColor;
	}

	public void add(double x, double y)
	{
		set(count, x, y, color);
	}

	public void set(int i, double xv, double yv, int c)
	{
		if (i >= x.length) {
			// The arrays grow to at least double their size, or to i + 1 when that is larger. For
			// example set(100) on 64 slots gives 128, and set(200) gives 201.
			int n = Math.max(i + 1, 2 * x.length);
			x = java.util.Arrays.copyOf(x, n);
			y = java.util.Arrays.copyOf(y, n);
			colors = java.util.Arrays.copyOf(colors, n);
		}
		x[i] = (float) xv;
		y[i] = (float) yv;
		colors[i] = c;
		// count is always one past the highest index set. Skipped slots keep whatever they held
		// before.
		if (i >= count) count = i + 1;
	}

	public void clear()
	{
		// The arrays are kept, so refilling a series does not allocate again.
		count = 0;
	}
}
