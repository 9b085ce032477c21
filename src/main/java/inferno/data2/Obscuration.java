/*
 * Mutable state of one obscuration on a floor. Color, density and the active flag can change after
 * construction, and active starts false.
 */
package inferno.data2;

import java.awt.Color;
import java.io.Serializable;

/**
 * Represents volumetric obscuration occurring on a {@link Floor}.
 */
public class Obscuration implements Serializable, IAnimSrc
{
    static final long serialVersionUID = 1L;

    public final int id;
    public final String floorName;
    public Color color;
    public double density;
    public boolean active;

    public Obscuration(int id, String floorName, Color color, double density)
    {
        this.id = id;
        this.floorName = floorName;
        this.color = color;
        this.density = density;
    }
}
