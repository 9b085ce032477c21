package inferno.data2;

import java.io.Serializable;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Sphere;

/**
 * defines appearance modifiers. they have an id, type, and some kind of
 * geometry that determines their spatial presence/area of effect
 * 
 */
public class AppearanceMod implements Serializable, IAnimSrc, IIdentifiable
{
    /**
     * Bump this if the serialized fields change, or older saved instances will fail to load.
     */
    static final long serialVersionUID = 1L;
    
    // ///////////////////////////////////////////////////////////////////////
    // TYPES
    
    public enum Type {
        DAMAGE_SLIGHT, DAMAGE_MODERATE, DAMAGE_SEVERE
    };
    
    // ///////////////////////////////////////////////////////////////////////
    // MEMBERS
    
    public final int id;
    public final Type type;
    public final IGeom region;
    
    
    /**
     * The region is taken as a sphere but kept only as IGeom, so later reads see only the IGeom
     * view.
     */
    public AppearanceMod(int id, Type type, Sphere region)
    {
        this.id = id;
        this.type = type;
        this.region = region;
    }
    
    // ///////////////////////////////////////////////////////////////////////
    // IIDENFIABLE ACCESSOR METHODS
    
    public int getId()
    {
        return this.id;
    }
    
}
