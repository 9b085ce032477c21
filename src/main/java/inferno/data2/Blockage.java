package inferno.data2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Blockage implements Serializable, IAnimSrc {
  
  /**
   * Generated unique serialization identifier.
   */
  static final long serialVersionUID = 1L;

  private final int     d_id;
  private final String  d_name;
  private final double  d_velFactor;
  private final int[]   d_triIds;
  private boolean       d_active;
  private final Material d_display;
  private List<SpeedModifier> d_oldSpeedModifiers;
  
  /**
   * Blocks a certain set of triangles, allowing only some percentage of speed.
   * @param id Unique identifier for this Blockage.
   * @param name Name of this Blockage.
   * @param display Material to display, when active.
   * @param speed Percentage of speed allowed, over; for example, 1.2 implies 120% of normal speed.
   * @param triIds Triangles to block.
   */
  public Blockage(int id, String name, Material display, double speed, int... triIds)
  {
    this.d_id       = id;
    this.d_display  = display;
    this.d_name     = name;
    this.d_velFactor= speed;
    // The varargs array is stored as passed, not copied.
    this.d_triIds   = triIds;
    this.d_active   = false;
    this.d_oldSpeedModifiers = null;
  }

  public int getId() {
    return this.d_id;
  }
  
  public String getName() {
    return this.d_name;
  }
  
  public Material getDisplay() {
    return this.d_display;
  }
  
  public int[] getTriIds() {
    return this.d_triIds;
  }
  
  public double getVelFactor() {
    return this.d_velFactor;
  }
  
  public void activate(Mesh mesh) {
    // IMPORTANT: Make sure the speed factor cannot be zero!
    double vf = Math.max(this.d_velFactor, 0.01);
    // One modifier instance is shared by every blocked triangle.
    SpeedModifier speedMod = new SpeedModifier(SpeedModifier.Type.FACTOR,vf);
    // Saved modifiers follow getTriIds() order, which deactivate relies on to restore each
    // triangle's own value.
    this.d_oldSpeedModifiers = new ArrayList<SpeedModifier>(this.getTriIds().length);
    for(int triId : this.getTriIds()) {
      Tri t = mesh.getTris()[triId];
      this.d_oldSpeedModifiers.add(t.getSpeedModifier());
      t.setSpeedModifier(speedMod);
    }
    this.d_active = true;
  }
  
  /**
   * Restores by index, so getTriIds() must hold the same ids in the same order as at activate.
   */
  public void deactivate(Mesh mesh) {
    int[] triIds = this.getTriIds();
    for(int i = 0; i < triIds.length; i++) {
      int triId = triIds[i];
      SpeedModifier old = this.d_oldSpeedModifiers.get(i);
      Tri t = mesh.getTris()[triId];
      t.setSpeedModifier(old);
    }
    this.d_active = false;
  }
  
  public boolean isActive() {
    return this.d_active;
  }

}
