/*
 * Tags a mesh edge with the node it belongs to and a bit-flag type, with value equality on both.
 */
package inferno.data2;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

public class EdgeData implements Serializable {
    
    static final long serialVersionUID = 1L;
    
    public static final int EDGE_NORMAL        = 0x0;
    public static final int EDGE_DOOR          = 0x1;
    /**
     * An exit door also sets the door bit, so 3 & EDGE_DOOR is nonzero and a test for doors
     * matches exit doors too.
     */
    public static final int EDGE_EXIT_DOOR     = EDGE_DOOR | 0x2;
    public static final int EDGE_BOUNDARY      = 0x4;

    public final ANode node;
    public final int type;
    
    /** null-object equivalent */
    public EdgeData() {
      this(null, EDGE_NORMAL);
    }

    public EdgeData(ANode node, int type)
    {
        this.node = node;
        this.type = type;
    }
    
    @Override
    public int hashCode() {
      return theUtil.hashCode(node) + type;
    }
    
    @Override
    public boolean equals(Object o) {
      if(o == this) return true;
      if(!(o instanceof EdgeData)) return false;
      EdgeData e2 = (EdgeData)o;
      // Nodes compare by identity, not by equals.
      return this.node == e2.node && this.type == e2.type;
    }
}
