/* Stand-in for thunderheadeng.scene3d.picking.IIsectCollector (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d.picking;

/** Receives the hits of a point pick; the callers only pass it along. */
public interface IIsectCollector {
}
