package inferno.data2;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

/*
 * imageName Name (not path) of texture image file associated with this Material
 * worldWidth Width in meters of image width to map to texture width
 * worldHeight Height in meters of image height to map to texture height
 */
public class Material implements Serializable {
    
    static final long serialVersionUID = 1;
    
    public final String imageName;
    public final double worldWidth;
    public final double worldHeight;
    
    public Material(String imageName, double worldWidth, double worldHeight) {
        this.imageName = imageName;
        this.worldWidth = worldWidth;
        this.worldHeight = worldHeight;
    }
    
    @Override
    public boolean equals(Object oo) {
        // Widths and heights are compared exactly. imageName must not be null here or in hashCode.
        return oo == this || (
                oo instanceof Material && 
                this.imageName.equals(((Material)oo).imageName) &&
                ((Material)oo).worldWidth == this.worldWidth &&
                ((Material)oo).worldHeight == this.worldHeight
                );
    }
    
    @Override
    public int hashCode() {
        // Uses the same three fields as equals.
        return 153311119 + imageName.hashCode() + theUtil.hashCode(worldWidth) + theUtil.hashCode(worldHeight);
    }

}
