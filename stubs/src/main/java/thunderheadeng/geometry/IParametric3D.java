/* Stand-in for thunderheadeng.geometry.IParametric3D (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A curve in space over t in [0,1] (held by agents, hence Serializable). */
public interface IParametric3D extends Serializable {
	/** The point at t (a new object). */
	Point3d get(double t);

	/** The derivative at t, not normalized (a new object); zero means no direction. */
	Vector3d getTangent(double t);

	/** True when the curve runs along a straight line. */
	boolean isLinear();

	/** The arc length of the curve from t=0 to t=1. */
	double length();
}
