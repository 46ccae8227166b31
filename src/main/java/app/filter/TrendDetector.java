/*
 * Tracks the direction of three independent series with hysteresis and keeps per-series totals of
 * accepted rises and falls. Readings equal to -9999 are skipped, the first real reading seeds the
 * reference point, and later readings count only when enough time has passed and the slope
 * magnitude is at most 0.5. A reading moves the reference only if it continues the current
 * direction or reverses it by at least the series' threshold times scale.
 */
package app.filter;

public class TrendDetector {
    public final boolean[] rising;
    public final double[] lastTime;
    public final double[] lastValue;

    public double minGap;
    public double scale = 1.0d;

    public final double[] smoothedSlope;
    public final double[] downSums;
    public final double[] upSums;

    /**
     * Per-series reversal thresholds; the index passed to update must be 0 to 2.
     */
    public static final float[] thresholds = new float[]{
            15.0f, 12.5f, 3.0f
    };

    public TrendDetector() {
        upSums = new double[3];
        downSums = new double[3];
        smoothedSlope = new double[3];
        lastValue = new double[3];
        lastTime = new double[3];
        rising = new boolean[3];
        this.minGap = 5.0d;

        reset();
    }

    public final void reset() {
        for (int i = 0; i < 3; i++) {
            this.lastValue[i] = -9999.0d;
            this.lastTime[i] = 0.0d;
            this.upSums[i] = 0.0d;
            this.downSums[i] = 0.0d;
            this.smoothedSlope[i] = 0.0d;
        }
    }

    public final void update(int index, double value, double time, double fallbackGap) {
        double threshold = TrendDetector.thresholds[index] * this.scale;

        if (value == -9999.0d) return;

        if (this.lastValue[index] == -9999.0d) {
            this.lastValue[index] = value;
            this.lastTime[index] = time;
            // reset leaves rising untouched, so it is cleared here when a series is seeded.
            this.rising[index] = false;
            return;
        }

        double dt = time - this.lastTime[index];
        // The larger of minGap and the caller's gap wins, e.g. minGap 5 and fallbackGap 8 require
        // dt of at least 8.
        double gap = (this.minGap > fallbackGap ? this.minGap : fallbackGap);
        if (dt < gap) return;

        double delta = value - this.lastValue[index];
        double slope = delta / dt;

        if (Math.abs(slope) > 0.5d) {
            // discard points with an implausibly steep slope
            return;
        }

        this.smoothedSlope[index] = (this.smoothedSlope[index] + slope) / 2.0d;

        if (this.rising[index]) {
            if (delta > 0.0d) {
                this.upSums[index] += delta;
                this.lastValue[index] = value;
                this.lastTime[index] = time;
            } else if (delta <= -threshold) {
                this.rising[index] = false;
                this.downSums[index] -= delta;
                this.lastValue[index] = value;
                this.lastTime[index] = time;
            }
            return;
        }

        if (delta < 0.0d) {
            this.downSums[index] -= delta;
            this.lastValue[index] = value;
            this.lastTime[index] = time;
        } else if (delta >= threshold) {
            this.rising[index] = true;
            this.upSums[index] += delta;
            this.lastValue[index] = value;
            this.lastTime[index] = time;
        }
    }
}
