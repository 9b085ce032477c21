/* Stand-in for thunderheadeng.geometry.Plane3d (the maker's library is not available): written from the callers in inferno.*;
   the work is done by the project's own inferno.geom.Plane3d. */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A plane n.q + w = 0 (see {@link inferno.geom.Plane3d}: dot, getNormal, project, distance). */
public class Plane3d extends inferno.geom.Plane3d {
	private static final long serialVersionUID = 1L;

	/** The plane through point with the given normal (not normalized here). */
	public Plane3d(Vector3d normal, Point3d point) {
		super(normal, point);
	}
}
