/* Stand-in for thunderheadeng.geometry.objs.IGeom (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.geometry.objs;

import java.io.Serializable;

/** Marker for a geometric shape object (held by simulation data, hence Serializable). */
public interface IGeom extends Serializable {
}
