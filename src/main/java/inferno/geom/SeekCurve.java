/*
 * An immutable holder that pairs a parametric curve with a wall slider and a filter over path
 * changes. The constructor stores its arguments unchecked, so any field may be null.
 */
package inferno.geom;

import inferno.sim.path.PathChange;

import java.util.function.Predicate;

import thunderheadeng.geometry.IParametric3D;

/**
 * Describes a path composed of a curve, plus a specific wallslider.
 */
public class SeekCurve
{
    public final IParametric3D curve;
    public final WallSlider wallSlider;
    public final Predicate<PathChange> transientPathFilter;

    public SeekCurve(
            IParametric3D curve, 
            WallSlider wallSlider,
            Predicate<PathChange> transientPathFilter)
    {
        this.wallSlider = wallSlider;
        this.curve = curve;
        this.transientPathFilter = transientPathFilter;
    }
}
