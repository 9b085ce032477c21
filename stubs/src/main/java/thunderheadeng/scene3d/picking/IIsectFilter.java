/* Stand-in for thunderheadeng.scene3d.picking.IIsectFilter (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d.picking;

/** Decides which hits count; the callers only pass it along. */
public interface IIsectFilter {
}
