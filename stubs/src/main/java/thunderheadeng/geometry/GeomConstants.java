/* Stand-in for thunderheadeng.geometry.GeomConstants (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Shared constant points and vectors (shared objects: callers must not change them). */
public final class GeomConstants {
	public static final Point3d PNT3D_ORIGIN = new Point3d(0, 0, 0);
	public static final Vector3d VEC3D_ZERO = new Vector3d(0, 0, 0);
	public static final Vector3d VEC3D_ZPOS = new Vector3d(0, 0, 1);

	private GeomConstants() {
	}
}
