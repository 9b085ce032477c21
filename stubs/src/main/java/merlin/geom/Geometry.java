/* Stand-in for merlin.geom.Geometry (the Pathfinder editor is not available): written from the callers in inferno.*. */
package merlin.geom;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

public class Geometry {
	/** The application's internal angle unit: radians. */
	public static final Unit ANGLE_UNIT = SI.RADIAN;
}
