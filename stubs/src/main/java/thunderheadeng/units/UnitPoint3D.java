/* Stand-in for thunderheadeng.units.UnitPoint3D (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.units;

import java.io.Serializable;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Converter;
import org.jscience.physics.units.Unit;

/** An immutable point whose coordinates are in a given unit. */
public class UnitPoint3D implements Serializable {
	static final long serialVersionUID = 1L;

	private final double d_x, d_y, d_z;
	private final Unit d_unit;

	public UnitPoint3D(double x, double y, double z, Unit unit) {
		d_x = x;
		d_y = y;
		d_z = z;
		d_unit = unit;
	}

	/** The point p, given in unit from, with its coordinates expressed in unit to. */
	public static UnitPoint3D convert(Point3d p, Unit from, Unit to) {
		Converter c = from.getConverterTo(to);
		return new UnitPoint3D(c.convert(p.x), c.convert(p.y), c.convert(p.z), to);
	}

	public Unit getUnit() {
		return d_unit;
	}

	public double x() {
		return d_x;
	}

	public double y() {
		return d_y;
	}

	public double z() {
		return d_z;
	}
}
