/*
 * Declares a serializable store of named debug values kept per occupant, which can be set, checked
 * for presence, read back as vectors, points, numbers or booleans, and reset per occupant.
 */
package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public interface IProps extends Serializable {
    
    boolean isNull();
    
    // debug properties
    void setDbg(Occupant o, String name, Object value);
    
    
    boolean isDbgDefined(Occupant o, String name);
    
    Vector3d getDbgV3D(Occupant o, String name);
    Point3d getDbgP3D(Occupant o, String name);
    
    
    double getDbgDouble(Occupant o, String name);
    Integer getDbgInt(Occupant o, String name);
    /**
     * Overload with an extra int argument and a primitive result, unlike the boxed Integer form
     * above.
     */
    int getDbgInt(Occupant o, String name, int d);
    Boolean getDbgBool(Occupant o, String name);
    
    
    
    void resetDbg(Occupant o);
}
