/*
 * Keeps per-occupant debug values in the occupant's dbgProps map, keyed by name. Every read and
 * write locks on the occupant itself, so each call sees the map consistently with other threads
 * that lock the same occupant. Typed getters cast the stored value to the type the caller asks
 * for. Vector and point results are fresh copies, so callers cannot change what is stored. A
 * missing key gives null, zero or the caller's default, depending on the getter.
 */
package inferno.data2;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Props implements IProps {

    static final long serialVersionUID = 1L;

    @Override public boolean isNull() {
        return false;
    }

    @Override public void setDbg(Occupant occ, String name, Object val) {
        synchronized (occ) {
            occ.dbgProps.put(name, val);
        }
    }
    @Override public boolean isDbgDefined(Occupant occ, String name) {
        synchronized (occ) {
            return occ.dbgProps.containsKey(name);
        }
    }
    @Override public Vector3d getDbgV3D(Occupant occ, String name) {
        synchronized (occ) {
            final Vector3d v3d = (Vector3d)occ.dbgProps.get(name);
            // Copying means a caller changing the returned vector leaves the stored vector
            // unchanged.
            return v3d == null ? null : new Vector3d(v3d);
        }
    }
    @Override public Point3d getDbgP3D(Occupant occ, String name) {
        synchronized (occ) {
            final Point3d p3d = (Point3d)occ.dbgProps.get(name);
            return p3d == null ? null : new Point3d(p3d);
        }
    }
    @Override public double getDbgDouble(Occupant occ, String name) {
        synchronized (occ) {
            final Double d = (Double)occ.dbgProps.get(name);
            // An absent name reads as 0, so an unset value cannot be told apart from a stored zero
            // here.
            return d == null ? 0 : d;
        }
    }
    @Override public Integer getDbgInt(Occupant occ, String name) {
        synchronized (occ) {
            return (Integer)occ.dbgProps.get(name);
        }
    }
    @Override public int getDbgInt(Occupant occ, String name, int defaultVal) {
        synchronized (occ) {
            // Calling the one-argument getter while already holding the lock is allowed, because
            // Java monitors are reentrant.
            final Integer i = getDbgInt(occ, name);
            return i == null ? defaultVal : i;
        }
    }
    @Override public Boolean getDbgBool(Occupant occ, String name) {
        synchronized (occ) {
            return (Boolean)occ.dbgProps.get(name);
        }
    }
    @Override public void resetDbg(Occupant occ) {
        synchronized (occ) {
            occ.dbgProps.clear();
        }
    }
}
