/* Stand-in for thunderheadeng.util.filters.EQBiquadFilter (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.util.filters;

/**
 * A second-order IIR ("biquad") filter in direct form I, with the coefficients of the well-known
 * audio EQ formulas (w0 = 2 pi f0 / fs, alpha = sin(w0) / 2Q).
 */
public class EQBiquadFilter implements ISignalFilter {
	static final long serialVersionUID = 1L;

	// normalised coefficients (a0 = 1)
	private final double d_b0, d_b1, d_b2, d_a1, d_a2;
	// the last two inputs and outputs
	private double d_x1, d_x2, d_y1, d_y2;

	private EQBiquadFilter(double b0, double b1, double b2, double a0, double a1, double a2, double initValue) {
		d_b0 = b0 / a0;
		d_b1 = b1 / a0;
		d_b2 = b2 / a0;
		d_a1 = a1 / a0;
		d_a2 = a2 / a0;
		d_x1 = d_x2 = initValue;
		d_y1 = d_y2 = initValue;
	}

	/**
	 * A low-pass filter with unity gain at DC.
	 * @param f0 cut-off frequency (same unit as fs, below fs/2)
	 * @param fs sampling frequency
	 * @param Q quality factor (0.5: critically damped, 1/sqrt(2): Butterworth)
	 * @param initValue the filter starts in the steady state of a constant input of this value
	 */
	public static EQBiquadFilter lfp(double f0, double fs, double Q, double initValue) {
		double w0 = 2.0 * Math.PI * f0 / fs;
		double cosw = Math.cos(w0);
		double alpha = Math.sin(w0) / (2.0 * Q);
		double b1 = 1.0 - cosw;
		return new EQBiquadFilter(b1 / 2.0, b1, b1 / 2.0, 1.0 + alpha, -2.0 * cosw, 1.0 - alpha, initValue);
	}

	@Override
	public double filter(double x) {
		double y = d_b0 * x + d_b1 * d_x1 + d_b2 * d_x2 - d_a1 * d_y1 - d_a2 * d_y2;
		d_x2 = d_x1;
		d_x1 = x;
		d_y2 = d_y1;
		d_y1 = y;
		return y;
	}
}
