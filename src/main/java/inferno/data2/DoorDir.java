/*
 * Names the two sides of a door and works out which side applies for a node, using its door queue
 * regions R1 and R2, or, for a door lying inside a single node, the two triangles on one of its
 * door edges.
 */
package inferno.data2;

public enum DoorDir {
  POSITIVE, NEGATIVE;
  
  public DoorDir opposite() {
    switch(this) {
      case POSITIVE: return NEGATIVE;
      case NEGATIVE: return POSITIVE;
      default:
        throw new IllegalArgumentException("Unknown direction.");
    }
  }
  
  public static DoorDir getExitDir(ANode node) {
    assert(node.isExitDoor());
    // An exit door has at most one region set; a null R1 yields POSITIVE, otherwise NEGATIVE.
    assert(node.doorQueue.getR1() == null || node.doorQueue.getR2() == null);
    return (node.doorQueue.getR1() == null) ? POSITIVE : NEGATIVE;
  }
  
  public static DoorDir get(ANode node, Tri tri) {
    if(node.isExitDoor()) {
      return getExitDir(node);
    } else if(node.doorQueue.getR1() != node.doorQueue.getR2()) {
      // Dealing with a door connecting two nodes. 
      ANode n = (tri != null) ? tri.node : null;
      if(n == node.doorQueue.getR1()) {
        return POSITIVE;  
      } else if(n == node.doorQueue.getR2()) {
        return NEGATIVE;
      } else {
        // With assertions off, an unmatched triangle falls through to POSITIVE.
        assert(false);
        return POSITIVE;
      }
    } else {
      // dealing with a door completely inside a node.
      for(WingedEdge e : node.getDoorEdges()) {
        if(e.t1 == tri) return POSITIVE;
        if(e.t2 == tri) return NEGATIVE;
      }
      assert(false);  // Error: Could not identify door tri.
      return POSITIVE; 
    }
  }
  
}
