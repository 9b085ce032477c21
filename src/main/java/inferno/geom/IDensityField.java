package inferno.geom;

import java.io.Serializable;

import javax.vecmath.Point2d;

/**
 * Returns a scalar density at any given point.
 */
public interface IDensityField extends Serializable {
	/**
	 * Every field must also be Serializable, because this interface extends it.
	 */
	public double getDensity(Point2d p);
}
