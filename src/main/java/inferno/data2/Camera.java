/*
 * Holds a camera's settings as a property bag: a fixed integer id plus a PropertySet, to which
 * get, set and remove forward directly. The static Prop constants each pair a distinct number with
 * a default value and cover the view type, position, aim, clipping, zoom, field of view, a
 * security flag, and pan, tilt and zoom limits. PTZSpec is an immutable value triple used as the
 * value of the three limit properties.
 */
package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.Geometry;

import org.jscience.physics.units.NonSI;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

/**
 * camera (used for rendering the view of a scene).
 * 
 * can be either perspective or orthographic.
 * 
 */

public class Camera implements Serializable, IPropertySet, IAnimSrc, IIdentifiable
{
    static final long serialVersionUID = 1L;

    // ///////////////////////////////////////////////////////////////////////
    // TYPES

    public enum Type {
        ORTHO, PERSPECTIVE
    };
    
    /**
     * Immutable triple of allowed range and top speed for one pan, tilt or zoom axis; equals
     * compares all three doubles with ==, so a spec holding NaN is equal only to itself.
     */
    public static class PTZSpec implements Serializable {
      static final long serialVersionUID = 1L;
      public final double rangeMin;
      public final double rangeMax;
      public final double maxSpeed;
      public PTZSpec(double rangeMin, double rangeMax, double maxSpeed) {
        this.rangeMin = rangeMin;
        this.rangeMax = rangeMax;
        this.maxSpeed = maxSpeed;
      }
      public boolean equals(Object o) {
        return o == this
            || (o instanceof PTZSpec
                && ((PTZSpec)o).rangeMin == this.rangeMin
                && ((PTZSpec)o).rangeMax == this.rangeMax
                && ((PTZSpec)o).maxSpeed == this.maxSpeed);
      }
      public int hashCode()  {
        // Equal specs have equal fields, so this sum of per-field hashes stays consistent with
        // equals; the fixed constant is XORed onto the sum.
        return 0xfe2323a9
               ^ (theUtil.hashCode(rangeMin)
                  + theUtil.hashCode(rangeMax)
                  + theUtil.hashCode(maxSpeed));
      }
    }

    // ///////////////////////////////////////////////////////////////////////
    // MEMBERS
    private final int d_id;
    /**
     * Backing store for every Prop value; the three accessors below pass straight through to it
     * with no checks of their own.
     */
    private PropertySet d_props;

    // ///////////////////////////////////////////////////////////////////////
    // CONSTRUCTOR

    public Camera(int id)
    {
      this.d_id = id;
      this.d_props = new PropertySet();
    }

    // ///////////////////////////////////////////////////////////////////////
    // PROPS

    public static final Prop<String> PROP_NAME = new Prop<String>(0, "");
    /**
     * Together with the next three defaults this gives a perspective camera at (0,0,1) aimed at
     * the origin with +Y as up.
     */
    public static final Prop<Type> PROP_TYPE = new Prop<Type>(1, Type.PERSPECTIVE);
    public static final Prop<Point3d> PROP_LOC = new Prop<Point3d>(2, new Point3d(0.0, 0.0, 1.0));
    public static final Prop<Point3d> PROP_REF = new Prop<Point3d>(3, new Point3d(0.0, 0.0, 0.0));
    public static final Prop<Vector3d> PROP_UP = new Prop<Vector3d>(4, new Vector3d(0.0, 1.0, 0.0));
    /**
     * Near and far clip distances, defaulting to 0.1 and no far limit.
     */
    public static final Prop<double[]> PROP_CLIP = new Prop<double[]>(5, new double[] { 0.1,
            Double.POSITIVE_INFINITY });
    public static final Prop<Double> PROP_ZOOM = new Prop<Double>(6, 1.0);
    public static final Prop<Point2d> PROP_ZOOM_LOC = new Prop<Point2d>(7, new Point2d(0.0, 0.0));

    /**
     * Default field of view of 65 degrees, converted once at class load into the angle unit that
     * Geometry uses.
     */
    public static final Prop<Double> PROP_FOV = new Prop<Double>(8,
    UnitDouble.convert(65.0, NonSI.DEGREE_ANGLE, Geometry.ANGLE_UNIT));

    // CAMERA-SPECIFIC PROPERTIES

    public static final Prop<Boolean> PROP_SECURITY = new Prop<Boolean>(9, false);
    /**
     * Pan is unbounded in both directions, with a top speed of pi/4.
     */
    public static final Prop<PTZSpec> PROP_PAN_INFO = new Prop<PTZSpec>(10,
        new PTZSpec(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Math.PI/4));
    /**
     * Tilt defaults to the range from -pi/2 up to 0, also at a top speed of pi/4.
     */
    public static final Prop<PTZSpec> PROP_TILT_INFO = new Prop<PTZSpec>(11,
        new PTZSpec(-Math.PI/2, 0, Math.PI/4));
    /**
     * Zoom may range from 1 upward without limit, at a top speed of 2.
     */
    public static final Prop<PTZSpec> PROP_ZOOM_INFO = new Prop<PTZSpec>(12,
        new PTZSpec(1, Double.POSITIVE_INFINITY, 2));
    
    public static final Prop<Vector3d> PROP_PTZ_ORIENT = new Prop<Vector3d>(13, GeomConstants.VEC3D_ZPOS);

    // ///////////////////////////////////////////////////////////////////////
    // ACCESSOR METHODS

    @Override
    public <T> T get(Prop<T> prop)
    {
        return d_props.get(prop);
    }

    @Override
    public <T> void set(Prop<T> prop, T value)
    {
        d_props.set(prop, value);
    }

    @Override
    public <T> void remove(Prop<T> prop)
    {
        d_props.remove(prop);
    }

    // ///////////////////////////////////////////////////////////////////////
    // IIDENFIABLE ACCESSOR METHODS

    public int getId()
    {
        return d_id;
    }

}
