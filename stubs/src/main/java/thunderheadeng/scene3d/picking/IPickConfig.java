/* Stand-in for thunderheadeng.scene3d.picking.IPickConfig (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d.picking;

import thunderheadeng.geometry.ConvexHull;

/** One way of picking: the region outside which nothing is picked. */
public interface IPickConfig {
	ConvexHull getClippingRegion();
}
