package inferno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Occupant;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KnownFuncs;
import inferno.test.Tweaks;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The model's movement rules (doors, stairs, goals, occupant keys, steering modes) run as the .txt model says.
 */
public class RulesTest {
	/** Each occupant by name, after the run. */
	private static Map<String, Occupant> occs(SimRun r) {
		Map<String, Occupant> m = new HashMap<>();
		for (Occupant o : r.kb.getOccs())
			m.put(o.name, o);
		return m;
	}

	/** TOTAL USE of a room or door in the printed summary. */
	private static int used(SimRun r, String node) {
		Matcher m = Pattern.compile("(?m)^\\s*" + node + "\\s+\\S+\\s+\\S+\\s+(\\d+)").matcher(r.printed());
		assertTrue(node, m.find());
		return Integer.parseInt(m.group(1));
	}

	/** Sorted exit times of the occupants whose names start with the prefix. */
	private static double[] exits(SimRun r, String prefix) {
		return r.kb.getOccs().stream().filter(o -> o.name.startsWith(prefix)).mapToDouble(o -> o.tFinished).sorted().toArray();
	}

	private static void between(String what, double lo, double hi, double v) {
		assertTrue(what + " = " + v + " not in [" + lo + ", " + hi + "]", lo <= v && v <= hi);
	}

	@Test
	public void doorFlowRates() throws Exception {
		SimRun r = new SimRun("models/rules-flow.txt").create().run();
		double[] fixed = exits(r, "R0"), unlimited = exits(r, "R1"), dflt = exits(r, "R2");
		for (int i = 1; i < 3; i++) {
			between("gap at the 0.5 pers/s door", 1.9, 2.3, fixed[i] - fixed[i - 1]);
			between("gap at the default door (0.25 pers/s)", 3.9, 4.3, dflt[i] - dflt[i - 1]);
		}
		between("spread at the unlimited door", 0, 0.5, unlimited[2] - unlimited[0]);
		assertTrue(r.engine.isFinished() && r.kb.getActiveAgents().isEmpty());
	}

	@Test
	public void onewayDoors() throws Exception {
		SimRun r = new SimRun("models/rules-oneway.txt").create().run();
		Map<String, Occupant> o = occs(r);
		assertEquals(1, used(r, "D1"));
		assertEquals(1, used(r, "D2"));
		assertEquals(2, used(r, "X"));
		between("Rebel's way through D1", 7, 9, o.get("Rebel").totalDistanceMeters);
		between("Obeyer's way round by D2", 11, 13, o.get("Obeyer").totalDistanceMeters);
	}

	@Test
	public void stairs() throws Exception {
		SimRun r = new SimRun("models/rules-stairs.txt").create().run();
		Map<String, Occupant> o = occs(r);
		assertEquals(2, r.kb.getStairNodes().size());
		assertEquals(1, used(r, "XT"));
		assertEquals(1, used(r, "XW"));
		between("Walker's way down the stairs", 4, 5, o.get("Walker").totalDistanceMeters);
		between("NoStairs' way west", 7, 8.5, o.get("NoStairs").totalDistanceMeters);
		// same 5.5 m walk: on the stairs at about 0.77 (KnownFuncs, slope 0.18/0.28) of the open floor speed
		double onFloor = o.get("OnFloor").tFinished, onStairs = o.get("OnStairs").tFinished;
		double factor = KnownFuncs.velFactorStairs(0, 0, 0.18 / 0.28) / KnownFuncs.velFactorOpen(0, 0);
		assertTrue(factor < 0.8);
		between("stairs time", onFloor + 5.5 / 1.24 * (1 / factor - 1) - 0.3, onFloor + 5.5 / 1.24 * (1 / factor - 1) + 0.3, onStairs);
	}

	@Test
	public void goalsInSequence() throws Exception {
		SimRun r = new SimRun("models/rules-goals.txt").create().run();
		Map<String, Occupant> o = occs(r);
		assertTrue(r.kb.getActiveAgents().isEmpty());
		// GOTO EXIT: one exit (the far one), several (not the nearest, XB, which is not listed), any (XB)
		between("One to XW", 9, 10.5, o.get("One").totalDistanceMeters);
		between("Several to XE or XW", 4.5, 6, o.get("Several").totalDistanceMeters);
		between("Any to XB", 2.5, 3.6, o.get("Any").totalDistanceMeters);
		assertEquals(1, used(r, "XB"));
		// GOTO ROOM, GOTO POINT, GOTO OCCUPANT before GOTO EXIT (direct ways would be under 2 m)
		between("Room into B, then XW", 9, 12, o.get("Room").totalDistanceMeters);
		between("Point to (9,3), then XW", 16, 19, o.get("Point").totalDistanceMeters);
		between("Follower to Waiter, then XW", 12, 16, o.get("Follower").totalDistanceMeters);
		between("IntoB wanders into B, then XW", 7, 11, o.get("IntoB").totalDistanceMeters);
		// waits before GOTO EXIT: WAIT 8; WAIT <room> 4; WAIT POINT <p> 4; WAIT_INTERVAL 4; WAIT_TIME 6; delay=2
		between("Waiter", 8, 13, o.get("Waiter").tFinished);
		between("WaitRoom", 4, 9, o.get("WaitRoom").tFinished);
		between("WaitPoint", 4, 9, o.get("WaitPoint").tFinished);
		between("Interval", 4, 9, o.get("Interval").tFinished);
		between("Time", 6, 11, o.get("Time").tFinished);
		between("Delayed", 2 + 3.6 / 1.24, 7, o.get("Delayed").tFinished);
		between("InsideA (already inside)", 0, 2, o.get("InsideA").tFinished);
	}

	@Test
	public void occupantKeys() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		SimRun r;
		try {
			System.setErr(new PrintStream(buf, true, "UTF-8"));
			r = new SimRun("models/rules-occkeys.txt").create();
		} finally {
			System.setErr(err);
		}
		assertTrue(buf.toString("UTF-8"), buf.toString("UTF-8").contains("unknown occupant parameter \"bogus\" (ignored)"));
		Occupant slow = occs(r).get("Slow");
		assertEquals(0.3, slow.radius, 1e-6);
		assertEquals(2, slow.priority, 0);
		assertEquals(0.5, slow.reacTime, 1e-6);
		assertEquals(0.6, slow.comfortDist, 1e-6);
		r.run();
		Map<String, Occupant> o = occs(r);
		double base = o.get("Base").tFinished, t = o.get("Slow").tFinished;
		between("Slow's time (5.5 m at half speed)", base + 5.5 / 1.24 - 0.5, base + 5.5 / 1.24 + 0.5, t);
	}

	@Test
	public void steeringModes() throws Exception {
		double[] spread = new double[3];
		int i = 0;
		for (Tweaks.ITweak mode : Arrays.asList(Tweaks.STEERING_MODE, Tweaks.STEERING_PLUS_MODE, Tweaks.SFPE_MODE)) {
			SimRun r = new SimRun("models/rules-modes.txt").create(mode);
			ANode exit = r.kb.getNodes().get(2), stair = r.kb.getNodes().get(1);
			double flow = exit.doorQueue.getMaxFlowrate(r.kb, DoorDir.getExitDir(exit));
			boolean sfpe = mode == Tweaks.SFPE_MODE;
			assertEquals(mode.toString(), !sfpe, r.kb.getParams().handle_collisions && r.kb.getParams().reactive_steering);
			if (mode == Tweaks.STEERING_MODE) {
				assertTrue(Double.isInfinite(flow));
			} else if (!sfpe) {
				assertEquals(1.32, flow, 1e-9);
			} else {
				// density-based door flow (1 pers/m2 in R, below the minimum door_flow_density_min 1.9)
				assertEquals(IDoorFlowrate.FROM_DENSITY, r.kb.getDefaultFlowrate());
				assertEquals(KnownFuncs.flowRate(1.4, 1.9), flow, 1e-9);
				// node maximum density, and a boundary layer (0.15 m along 9 m of walls) off the stairs
				assertEquals(Math.round(3.55 * 6), r.kb.getNodes().get(0).getMaxOccupants());
				assertEquals(4 - 0.15 * 9, stair.getArea(), 1e-9);
			}
			if (!sfpe)
				assertEquals(4, stair.getArea(), 1e-9);
			r.run();
			assertTrue(mode.toString(), r.kb.getActiveAgents().isEmpty());
			assertTrue(r.printed(), r.printed().contains(sfpe ? "Mode:               SFPE" : mode == Tweaks.STEERING_MODE ? "Mode:               Steering\n" : "Flow-limited"));
			double[] t = exits(r, "O");
			spread[i++] = t[5] - t[0];
		}
		assertTrue("unlimited spread " + Arrays.toString(spread), spread[0] < 5 / 1.32 - 0.3);
		between("flow-limited spread", 5 / 1.32, 5 / 1.32 + 1, spread[1]);
		between("SFPE spread", 5 / KnownFuncs.flowRate(1.4, 1.9) - 0.5, 5 / KnownFuncs.flowRate(1.4, 1.9) + 1.5, spread[2]);
	}
}
