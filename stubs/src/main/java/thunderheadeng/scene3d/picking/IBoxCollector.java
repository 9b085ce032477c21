/* Stand-in for thunderheadeng.scene3d.picking.IBoxCollector (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d.picking;

/** Receives what a box pick finds; the callers only pass it along. */
public interface IBoxCollector {
}
