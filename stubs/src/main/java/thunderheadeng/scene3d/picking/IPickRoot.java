/* Stand-in for thunderheadeng.scene3d.picking.IPickRoot (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/** The source of pickables for a GeomPicker (inferno.vis.GLView implements it). */
public interface IPickRoot {
	/** Orders the display data of two hits. */
	int compare(Object rData, Object dData);

	IPickConfig[] getPickConfigs();

	/** Marks the pickables whose bounds pass the test. */
	void find(IPickConfig config, ITest<AABox> test, IResult<IPickable> result);

	boolean isVisible(Object dData);

	boolean isWireframe(Object dData);

	boolean isOcclusionTarget(Object dData);

	boolean isOcclusionSource(Object dData);

	void pickPoints(IPickable p, IIsectCollector collector, IIsectFilter filter, Point3d ray, Point3d orig, Vector3d dir, ITest<AABox> test);

	void pickBox(IPickable p, IBoxCollector collector, IIsectFilter filter, ConvexHull shape);
}
