/*
 * Holds a stair's rise and tread and precomputes their ratio as the slope.
 */
package inferno.data2;

import java.io.Serializable;

public class StairData implements Serializable {
    static final long serialVersionUID = 1L;
    public final double rise, tread;
    public final double slope;
    public StairData(double rise, double tread) {
        this.rise = rise;
        this.tread = tread;
        // With a tread of 0 the slope becomes infinite, signed by the rise. If the rise is also 0,
        // the product 0*infinity is NaN. For example, rise 0.18 and tread 0.28 give about 0.643.
        this.slope = tread == 0 ? Math.signum(rise)*Double.POSITIVE_INFINITY : rise/tread;
    }
    public double getSlope() {
        return slope;
    }
}
