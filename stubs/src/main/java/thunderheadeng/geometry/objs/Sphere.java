/* Stand-in for thunderheadeng.geometry.objs.Sphere (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** A sphere given by its centre and radius. */
public class Sphere implements IGeom {
	private static final long serialVersionUID = 1L;

	public Point3d center;
	public double radius;

	public Sphere(Point3d center, double radius) {
		this.center = new Point3d(center);
		this.radius = radius;
	}

	@Override
	public String toString() {
		return "Sphere(" + center + ", " + radius + ")";
	}
}
