/*
 * Classifies a surface as either open ground or a stair with a rise, run and slope. The shared
 * OPEN instance stands for flat ground.
 */
package inferno.data2;

import java.io.Serializable;

public class Terrain implements Serializable {
    static final long serialVersionUID = 1L;
    public final int type;
    public final double rise;
    public final double run;
    public final double slope;
    /**
     * This public constructor always builds a stair, so OPEN is the only open terrain the code
     * shown here creates.
     */
    public Terrain(double rise, double run) {
        this(TYPE_STAIR, rise, run);
    }
    private Terrain(int type, double rise, double run) {
        this.type = type;
        this.rise = rise;
        this.run = run;
        // For OPEN, which is built with a rise and run of 0, this division gives NaN.
        this.slope = rise/run;
    }
    public boolean isOpen() { return type == TYPE_OPEN; }
    public boolean isStair() { return type == TYPE_STAIR; }
    public String toString() {
        switch (type) {
        case TYPE_OPEN:
            return "open";
        case TYPE_STAIR:
            return "stair";
        default:
            return null;
        }
    }

    private static final int TYPE_OPEN = 1;
    private static final int TYPE_STAIR = 2;
    public static final Terrain OPEN = new Terrain(TYPE_OPEN,0,0);
}
