/* Stand-in for thunderheadeng.scene3d.picking.IPickable (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;

/** Something that can be hit by a pick ray or pick box. */
public interface IPickable {
	void pickPoints(IIsectCollector collector, IIsectFilter filter, Point3d ray, Point3d orig, Vector3d dir, ITest<AABox> test);

	void pickBox(IBoxCollector collector, IIsectFilter filter, ConvexHull shape);
}
