/*
 * Describes how a surface changes walking speed, either as a multiplier (FACTOR) or as a fixed
 * speed (CONSTANT). It combines with a base speed and a climbing ability to give the speed an
 * agent actually reaches. Instances are immutable, and equality is by type and value.
 */
package inferno.data2;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

public class SpeedModifier implements Serializable {
    static final long serialVersionUID = 1L;
    public enum Type {
        CONSTANT,
        FACTOR
    }
    public final Type type;
    public final double value;
    public SpeedModifier(Type type, double value) {
        this.type = type;
        this.value = value;
    }
    public int hashCode() {
        return 0x523f33fa ^ (type.hashCode() + theUtil.hashCode(value));
    }
    public boolean equals(Object o) {
        return (o == this ||
                (o instanceof SpeedModifier && ((SpeedModifier)o).type == type && ((SpeedModifier)o).value == value));
    }
    /**
     * For example, a CONSTANT of 0.5 with base 1.2 and can_climb false gives 0 + 0.5 = 0.5. A
     * FACTOR of 0.5 with the same base gives 0.6 + 0 = 0.6.
     */
    public double getAbsoluteSpeed(double base, boolean can_climb) {
        return getRelativeSpeed(base,can_climb) + getTerrainSpeed();
    }
    public double getRelativeSpeed(double base, boolean can_climb) {
        switch (type) {
        case CONSTANT:
            // A CONSTANT modifier lets the base speed pass through only for agents that can climb,
            // or when its value is 0. Otherwise the relative part drops to 0 and only the terrain
            // speed remains.
            return can_climb || value == 0 ? base : 0;
        default:
            return value*base;
        }
    }
    public double getTerrainSpeed() {
        return type == Type.CONSTANT ? value : 0;
    }
    public boolean allowsMovement(boolean can_climb) {
        if (type == Type.CONSTANT)
            return true;
        // A FACTOR modifier allows movement only when theUtil.gt0 accepts its value against
        // CUTOFF_FACTOR.
        return theUtil.gt0(value,SpeedModifier.CUTOFF_FACTOR);
    }
    public static final SpeedModifier IDENTITY = new SpeedModifier(Type.FACTOR,1.0);
    public static final double CUTOFF_FACTOR = 0.01;
}
