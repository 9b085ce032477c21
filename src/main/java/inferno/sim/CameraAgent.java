package inferno.sim;

import inferno.data2.Camera;
import inferno.geom.Util;

import java.io.Serializable;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * Implements functionality for panning, tilting, and zooming (aka PTZ) the
 * state (loc, ref, and up vectors) of an {@link Camera} object in the data
 * model.
 * <p>
 * Each agent can have a single {@link IModifier} that is used to sequentially
 * modify a camera. The {@link IModifier} operates {@link UpdatePacket} values
 * describing changes to one or more of the view volume properties of
 * {@link Camera}.
 * <p>
 * {@link #update(KB, Param, double)} applies a {@link UpdatePacket}.
 */
public class CameraAgent implements Serializable, IAgent {
	
	/**
	 * Bump this if the serialized fields change, since agents are Serializable.
	 */
	static final long serialVersionUID = 1L;
	
	private final Camera d_cam;
	private final PTZInit d_ptzInit;

	private IModifier d_modifier;
	private UpdatePacket d_update;
	
	/**
	 * The pan and tilt frame is captured once from the camera's state here, so every later pan and
	 * tilt angle is measured from this starting pose.
	 */
	public CameraAgent(Camera cam) {
		d_cam = cam;
		d_modifier = null;
		d_update = null;
		d_ptzInit = new PTZInit(d_cam);
	}

	public Camera getCamera() { return d_cam; }
	
	public boolean init(KB kb, Param param) { return false; }
	
	public boolean isDone() { return false; }
	
	public synchronized void setModifier(IModifier m) { d_modifier = m; }
	
	public synchronized IModifier getModifier() { return d_modifier; }
	
	/**
	 * Runs before update, so the modifier reads the camera before this step's changes are written.
	 * The modifier may clear itself during modify, which is why it is read through the
	 * synchronized getter.
	 */
	public void preMove(KB kb, Param param, double dt) {
		IModifier m = getModifier();
		d_update = (m != null) ? m.modify(kb, dt, this) : null;
	}
	
	public void update(KB kb, Param param, double dt) {
		// A packet is applied at most once. Clearing it keeps a second update call without a new
		// preMove from reapplying it.
		if (d_update != null) {
			update(kb, param, dt, d_update);
			d_update = null;
		}
	}
	
	protected void update(KB kb, Param param, double dt, UpdatePacket up) {
		d_cam.set(Camera.PROP_LOC, up.loc);
		d_cam.set(Camera.PROP_REF, up.ref);
		d_cam.set(Camera.PROP_UP, up.up);
		d_cam.set(Camera.PROP_ZOOM, up.zoom);
	}
	
	/**
	 * Transport object for set of property changes relevant to a
	 * camera's view volume.
	 */
	private static class UpdatePacket implements Serializable {
		
		static final long serialVersionUID = 1L;
		
		public final Point3d loc;
		public final Point3d ref;
		public final Vector3d up;
		public final double zoom;
		
		public UpdatePacket(Point3d loc, Point3d ref, Vector3d up, double zoom) {
			this.loc = loc;
			this.ref = ref;
			this.up = up;
			this.zoom = zoom;
		}
		
	}
	
	/**
	 * For initialization of pan/tilt angles and tilt plane from a camera's
	 * PTZ properties.
	 */
	private static class PTZInit implements Serializable {
		
		public final Plane3d tiltPlane0;
		public final Vector3d panRef0;
		public final Vector3d tiltRef0;
		public final double initZoom;
		
		public PTZInit(Camera cam) {
			initZoom = cam.get(Camera.PROP_ZOOM).doubleValue();
			// Unit vector from the camera location towards its reference point.
			Vector3d viewVec
				= Util3D.vectorN(cam.get(Camera.PROP_LOC), cam.get(Camera.PROP_REF));
			
			Vector3d tiltNrm = new Vector3d(cam.get(Camera.PROP_PTZ_ORIENT));
			Util3D.safeNormalize(tiltNrm, 1.0e-9);
			
			tiltPlane0 = new Plane3d(tiltNrm, cam.get(Camera.PROP_LOC));
			
			// Pan is measured inside the tilt plane. If the view has no usable projection, the
			// camera's up vector stands in as the pan reference.
			Vector3d viewProj = Util.project(viewVec, tiltPlane0, true);
			
			if (null == viewProj) {
				viewProj = cam.get(Camera.PROP_UP);
			}
			
			panRef0 = viewProj;
			
			// Perpendicular to both the pan reference and the tilt normal, so it serves as the
			// tilt rotation axis.
			tiltRef0 = Util3D.cross(panRef0, tiltNrm);
			Util3D.safeNormalize(tiltRef0, 1.0e-9);
		}
		
		/**
		 * @return { panAngle, tiltAngle }
		 */
		public double[] getPanTiltAngles(Camera cam, Point3d tgt) {
			Vector3d tgtVec = Util3D.vectorN(cam.get(Camera.PROP_LOC), tgt);
			Vector3d tgtProj = Util.project(tgtVec, tiltPlane0, true);
			
			double tiltAng;
			
			// If the target gives no projection, it is treated as straight along the normal, which
			// is a tilt of 90 degrees before the sign check below.
			if (null == tgtProj) {
				tgtProj = cam.get(Camera.PROP_UP);
				tiltAng = 0.5 * Math.PI;
			} else {
				tiltAng = tgtProj.angle(tgtVec);
			}
			
			Vector3d tiltNrm = tiltPlane0.getNormal();
			
			// Targets on the negative side of the tilt plane get negative tilt.
			if (tgtVec.dot(tiltNrm) < 0.0) {
				tiltAng = -tiltAng;
			}
			
			// Signed pan angle from the initial pan reference to the target's projection, measured
			// about the tilt normal.
			double panAng = Util3D.angle(panRef0, tgtProj, tiltNrm);
			
			return new double[] { panAng, tiltAng };
		}
		
		/**
		 * @return { panRef, tiltPlaneNrm }
		 */
		public Vector3d[] rotate(double panAng, double tiltAng) {
			
			Vector3d tiltNrm = tiltPlane0.getNormal();
			
			AxisAngle4d panAA = new AxisAngle4d();
			panAA.set(tiltNrm, panAng);
			
			Quat4d panRot = new Quat4d();
			panRot.set(panAA);
			
			AxisAngle4d tiltAA = new AxisAngle4d();
			tiltAA.set(tiltRef0, tiltAng);
			
			Quat4d tiltRot = new Quat4d();
			tiltRot.set(tiltAA);
			
			// The product panRot * tiltRot applies the tilt first and then the pan, both about the
			// initial axes. panRot is changed in place, which is harmless because it is local.
			Quat4d ptRot = panRot;
			ptRot.mul(tiltRot);
			
			Matrix4d pt = new Matrix4d();
			pt.set(ptRot);
			
			// The rotated tilt normal becomes the new up vector, and the rotated pan reference
			// becomes the new view direction.
			Vector3d tiltNrmPT = Util3D.xform(pt, tiltNrm);
			Vector3d panRefPT  = Util3D.xform(pt, panRef0);
			
			return new Vector3d[] { panRefPT, tiltNrmPT };
			
		}
		
	}
	
	/**
	 * Interface for sequential modification of camera settings. Note
	 * that the PTZ properties of the camera change the state of the IModifier
	 * implementation in addition to changing the {@link Camera} object across
	 * invocations.
	 */
	public interface IModifier {
		
		/**
		 * Modifies the state of a camera referenced in an {@link CameraAgent}
		 * instance based on whatever logic is appropriate for the
		 * {@link IModifier} implementation. The logic may involve modifying the
		 * state of whatever {@link KB} instance is available; e.g. if time-based
		 * "burn in" logic is used to trigger state transitions or the like, the
		 * input {@link KB} should be modified to record the occurrence of any such
		 * transitions.
		 */
		UpdatePacket modify(KB kb, double dt, CameraAgent agent);
		 
	}
	
	/**
	 * Implements PTZ functionality by adjusting angular values by fixed values
	 * for tilt and pan as long as current values are within the specified ranges
	 * for the camera.
	 */
	public static class PTZModifier implements Serializable, IModifier {
		
		public final double panWt;
		public final double tiltWt;
		public final double zoomWt;
		
		public PTZModifier(double panWt, double tiltWt, double zoomWt) {
			this.panWt = panWt;
			this.tiltWt = tiltWt;
			this.zoomWt = zoomWt;
		}

		public UpdatePacket modify(KB kb, double dt, CameraAgent agent) {
			Camera cam = agent.getCamera();
			
			Camera.PTZSpec panPTZInfo = cam.get(Camera.PROP_PAN_INFO);
			Camera.PTZSpec tiltPTZInfo = cam.get(Camera.PROP_TILT_INFO);
			Camera.PTZSpec zoomPTZInfo = cam.get(Camera.PROP_ZOOM_INFO);

			Point3d viewLoc = cam.get(Camera.PROP_LOC);
			Point3d viewRef = cam.get(Camera.PROP_REF);
			
			double[] panTiltAng = agent.d_ptzInit.getPanTiltAngles(cam, viewRef);
			
			double panAngNew = newVal(dt, panTiltAng[0], panWt, panPTZInfo);
			double tiltAngNew = newVal(dt, panTiltAng[1], tiltWt, tiltPTZInfo);
			// Zoom is stepped as a multiple of the initial zoom, so zoom ranges are relative. For
			// example, with initZoom 2 and a current zoom of 4, the stepped value is 2, and the
			// result is scaled back by 2.
			double zoomNorm = cam.get(Camera.PROP_ZOOM).doubleValue();
			double zoomNew = agent.d_ptzInit.initZoom
				* newVal(dt, zoomNorm / agent.d_ptzInit.initZoom, zoomWt, zoomPTZInfo);
			
			Vector3d[] panTiltVecs = agent.d_ptzInit.rotate(panAngNew, tiltAngNew);
			
			// The location and the distance to the reference point are kept. Only the view
			// direction, up vector and zoom change.
			double viewDist = viewLoc.distance(viewRef);
			Vector3d viewVec = Util3D.scale(panTiltVecs[0], viewDist);
			
			Point3d viewRefNew = Util3D.add(viewLoc, viewVec);
			Vector3d viewUpNew = panTiltVecs[1];
			
			return new UpdatePacket(viewLoc, viewRefNew, viewUpNew, zoomNew);
		}
		
		private static boolean isNan(double ... v) {
			for (double x : v) {
				if (Double.isNaN(x))
					return true;
			}
			return false;
		}

		private static double newVal(double dt, double osz, double wt, Camera.PTZSpec ptzspec) {

			// Moves by wt * maxSpeed * dt and clamps to the spec range, and the sign of wt sets
			// the direction. For example, 0.5 + 1 * 0.2 * 1 = 0.7 becomes 0.6 if rangeMax is 0.6.
			double nsz = osz + wt * ptzspec.maxSpeed * dt;

			if (nsz > ptzspec.rangeMax)
				nsz = ptzspec.rangeMax;
			else if (nsz < ptzspec.rangeMin)
				nsz = ptzspec.rangeMin;
			
			return nsz;
		}
		
	}
	
	public static class AimAt implements Serializable, IModifier {
		
		private Point3d d_target;
		private double d_lastPan;
		private double d_lastTilt;
		
		public AimAt(Point3d target) {
			d_target = target;
			// NaN marks that no step has been taken yet, so the first call is never treated as
			// stalled.
			d_lastPan = Double.NaN;
			d_lastTilt = Double.NaN;
		}
		
		private double clamp(double v, double lo, double hi) {
			return Math.min(Math.max(lo, v), hi);
		}
		
		private double getNewValue(
				double val, double target, Camera.PTZSpec spec, double approachMult, double dt) {

			// The step is limited to maxSpeed * approachMult * dt in either direction, then the
			// result is clamped to the axis range.
			double max = spec.maxSpeed * approachMult * dt;
			double act = val + clamp(target - val, -max, +max);
			
			return clamp(act, spec.rangeMin, spec.rangeMax);
		}

		public UpdatePacket modify(KB kb, double dt, CameraAgent agent) {
			Camera cam = agent.getCamera();
			Point3d origLoc = cam.get(Camera.PROP_LOC);
			Point3d origRef = cam.get(Camera.PROP_REF);
			
			double[] panTiltAngOrig = agent.d_ptzInit.getPanTiltAngles(cam, origRef);
			double[] panTiltAngNew  = agent.d_ptzInit.getPanTiltAngles(cam, d_target);
			
			Camera.PTZSpec panSpec = cam.get(Camera.PROP_PAN_INFO);
			Camera.PTZSpec tiltSpec = cam.get(Camera.PROP_TILT_INFO);
			
			// These are the times each axis needs at full speed to reach the target.
			double tPan = Math.abs(panTiltAngNew[0] - panTiltAngOrig[0]) / panSpec.maxSpeed;
			double tTilt = Math.abs(panTiltAngNew[1] - panTiltAngOrig[1]) / tiltSpec.maxSpeed;
			
			double panNew = panTiltAngOrig[0];
			double tiltNew = panTiltAngOrig[1];
			
			// The slower axis runs at full speed and the faster one is scaled down, so both arrive
			// together. For example, with tPan 2 and tTilt 1, the pan multiplier is 1 and the tilt
			// multiplier is 0.5. When either time is zero, both axes use full speed, which avoids
			// dividing by zero.
			if ((0.0 < tPan) && (0.0 < tTilt)) {
				double panTmult = Math.min(1.0, tPan / tTilt);
				double tiltTmult = Math.min(1.0, tTilt / tPan);
				panNew = getNewValue(panTiltAngOrig[0], panTiltAngNew[0], panSpec, panTmult, dt);
				tiltNew = getNewValue(panTiltAngOrig[1], panTiltAngNew[1], tiltSpec, tiltTmult, dt);
			} else {
				panNew = getNewValue(panTiltAngOrig[0], panTiltAngNew[0], panSpec, 1.0, dt);
				tiltNew = getNewValue(panTiltAngOrig[1], panTiltAngNew[1], tiltSpec, 1.0, dt);
			}
			
			Vector3d[] panTiltVecs = agent.d_ptzInit.rotate(panNew, tiltNew);
			
			double viewDist = origLoc.distance(origRef);
			Vector3d viewVec = Util3D.scale(panTiltVecs[0], viewDist);
			
			Point3d viewRefNew = Util3D.add(origLoc, viewVec);
			Vector3d viewUpNew = panTiltVecs[1];
			
			// The modifier removes itself once it is within 1e-3 of the target, or when the angles
			// did not move since the last call, such as when blocked at a range limit. This step's
			// packet is still returned.
			if (   (theUtil.eq(panNew, panTiltAngNew[0], 1.0e-3) && theUtil.eq(tiltNew, panTiltAngNew[1], 1.0e-3))
				|| (theUtil.eq(panNew, d_lastPan, 1.0e-12) && theUtil.eq(tiltNew, d_lastTilt, 1.0e-12)))
			{
				agent.setModifier(null);
			}
			
			d_lastPan = panNew;
			d_lastTilt = tiltNew;

			return new UpdatePacket(
				cam.get(Camera.PROP_LOC),
				viewRefNew,
				viewUpNew,
				cam.get(Camera.PROP_ZOOM).doubleValue());
			
		}
		
	}
	
}
