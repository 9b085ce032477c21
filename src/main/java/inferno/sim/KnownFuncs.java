package inferno.sim;

import inferno.data2.Tri;

import java.util.Arrays;

/**
 * Functions for calculating occupant speed and flow parameters for different terrains
 */
public class KnownFuncs {
	/**
	 * Drag coefficient.
	 * 	@see inferno.sim.KnownFuncs#flowRate(double, double).
	 */
	public static final double DRAG_COEFF = 0.266;
	
	/**
	 * Gets the speed adjustment factor for stairs based on the slope
	 */
	public static double kForStairs(double slope) {
		// The sign of the slope is dropped, so up and down stairs of the same steepness get the
		// same factor.
		slope = Math.abs(slope);
		// Piecewise linear in slope, and adjacent segments share endpoints, so the factor falls
		// continuously from 1.40 at 0 to 1.00 at 0.748. The final line gives about 1.00 at 0.748.
		// Because slope is clamped at 1.8, the factor never drops below -0.92*1.8+1.69 = 0.034.
		if (slope <= 0.5) return linInterp(0.0, 1.40, 0.5, 1.23, slope);
		if (slope <= 0.541) return linInterp(0.5, 1.23, 0.541, 1.16, slope);
		if (slope <= 0.638) return linInterp(0.541, 1.16, 0.638, 1.08, slope);
		if (slope <= 0.748) return linInterp(0.638, 1.08, 0.748, 1.00, slope);
		else return yAt(-0.92, Math.min(slope, 1.8), 1.69);
	}
	
	/**
	 * x must be sorted ascending for the binary search. An exact match returns its y, and values
	 * outside the x range clamp to the first or last y.
	 */
	public static double stepwiseLinearInterp(double[] x, double[] y, double xval) {
		int i = Arrays.binarySearch(x, xval);
		if (0 <= i) return y[i];
		// Converts the negative result to the insertion point, the index of the first x greater
		// than xval.
		i = -i-1;
		if (i == 0) return y[0];
		if (i == x.length) return y[x.length - 1];
		return linInterp(x[i-1], y[i-1], x[i], y[i], xval);
	}
	
	public static double flowRate(final double k, final double density) {
		// Example: k=1.4 and density=2 give (1-0.532)*1.4*2 = 1.31.
		return (1.0 - DRAG_COEFF * density) * k * density;
	}
	public static int maxPersons(double area, double density) {
		// Rounds half up, so 2.5 persons becomes 3.
		return (int) Math.round(density * area);
	}
	
	public static double velOpen(double density) {
		return vel(density, 1.4);
	}
	public static double velStairs(double density, double slope) {
		double kOccSlope = kForStairs(slope);
		return vel(density, kOccSlope);
	}
	
	/**
	 * Velocity from inter-personal spacing
	 * @param spacing The inter-personal spacing in meters
	 * @return Velocity in meters/second
	 */
	public static double velInterPerson(double spacing) {
		// TODO maximum walkspeed and range here are terrain and occupant specific
		final double minSpacing = 0.2;
		final double maxSpacing = 1.2;
		final double minSpeed = 0;
		final double maxSpeed = 1.4;
		// Speed rises linearly from 0 at 0.2 m to 1.4 at 1.2 m. For example, 0.7 m gives 0.7 m/s.
		if(spacing < minSpacing) return minSpeed;
		if(minSpacing <= spacing && spacing <= maxSpacing) {
			return linInterp(minSpacing, minSpeed, maxSpacing, maxSpeed, spacing);
		}
		if(maxSpacing < spacing) return maxSpeed;
		// Shouldn't ever get here!
		assert false;
		// Only a NaN spacing fails every comparison above. With assertions disabled it returns -1.
		return -1;
	}
	
	public static double linInterp(double x0, double y0, double x1, double y1, double x) {
		return y0 + (x-x0)/(x1-x0)*(y1-y0);
	}
	public static double yAt(double m, double x, double c) {
		return m*x + c;
	}
	
	private static double vel(double density, double kOccTerrain) {
		// Above 0.55 the speed is k(1-0.266D), floored at 0, which reaches zero near D=3.76. At or
		// below 0.55 it is 0.85k. Example: k=1.4 and D=2 give 0.655.
		if(density > 0.55) return Math.max(0,kOccTerrain - DRAG_COEFF * kOccTerrain * density);
		return 0.85*kOccTerrain;
	}
	

	// Speed within a single triangle, adjusted for terrain and the node's congestion
	public static double getSpeedInTri(double speed, boolean walkOnMovingTerrain, double minFactor, Tri tri) {
		// Nodes with a door queue skip the congestion adjustment entirely.
		if (tri.node.doorQueue != null) return speed;
        // Factor in this node's congestion
        double nodeArea = tri.node.getArea();
        double nodeNumOcc = tri.node.getNumOccupants();
        // A lone occupant counts as zero density, so an agent is not slowed by itself.
        if (nodeNumOcc == 1) nodeNumOcc = 0.0;
        double density = nodeNumOcc / nodeArea;
        return getSpeedInTri(speed, walkOnMovingTerrain, minFactor, tri, density);
	}
	
    public static double getSpeedInTri(double speed, boolean walkOnMovingTerrain, double minFactor, Tri tri, double nodeDensity) {
        double newSpeed = speed;
        // A null tri returns the speed unchanged.
        if (tri != null) {
            if (tri.terrain.isOpen()) {
                newSpeed *= KnownFuncs.velFactorOpen(minFactor, nodeDensity);
            } else if (tri.terrain.isStair()) {
                // Terrain that is neither open nor stairs gets no density factor, only the
                // modifier below.
                newSpeed *= KnownFuncs.velFactorStairs(minFactor, nodeDensity, tri.node.stairData.getSlope());
            }
            // Account for special triangle modifiers (manual force-speed modifier)
            newSpeed = tri.getSpeedModifier().getAbsoluteSpeed(newSpeed, walkOnMovingTerrain);
        }
        return newSpeed;
	}

    public static double velFactorOpen(double minFactor, double density) {
        // 1.19 is 0.85*1.4, the open-terrain speed at low density, so the factor is exactly 1
        // there. The result is never below minFactor.
        return Math.max(minFactor, KnownFuncs.velOpen(density) / 1.19);
    }
    public static double velFactorStairs(double minFactor, double density, double slope) {
        return Math.max(minFactor, KnownFuncs.velStairs(density, slope) / 1.19);
    }

}
