package inferno.data2;

import java.io.Serializable;

/**
 * One stop of an elevator. The constructor registers the level with its pickup node.
 */
public class ElevatorLevel implements Serializable {

	private static final long serialVersionUID = -2153617070083430794L;
	public final int levelId;
	
	public final ANode pickupNode;
	
	public final double openTime;
	public final double closeTime;
	
	private final double pickupTime;
	private final double dischargeTime;
	

	// Time the level first becomes available
	public final double tFirstAvailable;
	
	private boolean d_hallCallActive;
	
	public ElevatorLevel(int levelId, ANode pickupNode, double openTime, double closeTime, double pickupTime, double dischargeTime, double tFirstAvailable) {
		this.levelId = levelId;
		this.openTime = openTime;
		this.closeTime = closeTime;
		this.pickupNode = pickupNode;
		this.pickupTime = pickupTime;
		this.dischargeTime = dischargeTime;
		this.tFirstAvailable = tFirstAvailable;
		
		this.pickupNode.setElevatorLevel(this);
	}
	
	/**
	 * Whether the elevator has been called or not
	 * @return
	 */
	public boolean isHallCallActive() { return d_hallCallActive; }
	
	/**
	 * Turns hall call on
	 */
	public void call() { d_hallCallActive = true; }
	/**
	 * turns hall call off
	 */
	public void clearCall() { d_hallCallActive = false; }
	
	
	
	public double getDischargeTime() { return dischargeTime; }
	/**
	 * Total time from closing at this level to open at the discharge level
	 * @param elev
	 * @return
	 */
	public double getDischargeTimeTot(Elevator elev) { return closeTime + dischargeTime + elev.getDischargeLevel().openTime; }
	
	public double getPickupTime() { return pickupTime; }
	/**
	 * Total time from closing at the discharge level to open at this level
	 * @param elev
	 * @return
	 */
	public double getPickupTimeTot(Elevator elev) { return elev.getDischargeLevel().closeTime + pickupTime + this.openTime; }

	@Override
	public String toString() {
		return String.format("ElevatorLevel[id=%d]", levelId);
	}
	
	
	
}
