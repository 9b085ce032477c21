/*
 * A density field with zero density at every point, kept as a single shared instance.
 */
package inferno.geom;

import java.io.ObjectStreamException;

import javax.vecmath.Point2d;

/**
 * A singleton with no density.
 */
public class EmptyDensityField implements IDensityField {
	private static final long serialVersionUID = 1L;
	
    public static final EmptyDensityField INSTANCE = new EmptyDensityField();
    
    private EmptyDensityField() {
    }
    
    @Override
    public double getDensity(Point2d loc) {
        return 0;
    }
    
    /**
     * Replaces each deserialized copy with INSTANCE, so the singleton stays unique after a round
     * trip.
     */
    private Object readResolve() throws ObjectStreamException {
    	return INSTANCE;
    }
}
