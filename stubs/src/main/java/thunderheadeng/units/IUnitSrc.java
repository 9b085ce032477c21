/* Stand-in for thunderheadeng.units.IUnitSrc (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

/** Gives the unit that values are to be shown in. */
public interface IUnitSrc {
	Unit getUnit();
}
