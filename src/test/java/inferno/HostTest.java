package inferno;

import static org.junit.Assert.*;

import inferno.data2.Occupant;
import inferno.data2.ai.ControlledOccGoal;
import inferno.sim.Engine;
import inferno.sim.EngineOp;
import inferno.sim.IRelation;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.ai.DefaultAiCore;
import inferno.sim.ai.ReqAssistedByAiCore;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

/**
 * A host program (as the Pathfinder editor) drives a running engine through Engine's public calls;
 * models/host.txt: Alice and Hank walk out, Rita (reqAssist) waits for help.
 */
public class HostTest {

	/** The host: the engine pauses itself (timed callback) at each given simulated time and the host thread takes over. */
	private static class Host {
		final Engine e;
		final List<Double> called = new ArrayList<>();
		/**
		 * Counts stops reached: the engine's callback releases, the host thread acquires.
		 */
		private final Semaphore d_stops = new Semaphore(0);
		private int d_next;

		Host(SimRun r, double... stops) {
			e = r.engine;
			// Stops are checked only on these 0.25 s ticks, so a stop time is reached at the first
			// tick at or after it.
			e.setTimedCallback(0.25, () -> {
				called.add(e.t());
				if (d_next < stops.length && e.t() >= stops[d_next]) {
					d_next++;
					// Pauses before releasing, so the host never runs ahead of the pause request.
					e.pause();
					d_stops.release();
				}
			});
			e.run();
		}

		/** Returns at the next stop with the engine paused in its loop. */
		Host stop() throws InterruptedException {
			// A time limit, so a hung engine fails the test instead of blocking it.
			assertTrue("engine stops", d_stops.tryAcquire(30, TimeUnit.SECONDS));
			e.pause(true);
			e.resume();
			assertTrue(e.isPaused());
			return this;
		}

		/** Runs ops in the paused engine (pushOp waits until the engine has run them). */
		Host op(EngineOp... ops) {
			// true makes pushOp wait until the ops have run.
			e.pushOp(new EngineOp.MultiOp(ops), true);
			return this;
		}
	}

	private static OccAgent agent(KB kb, String name) {
		for (OccAgent a : kb.getAllAgentsEver())
			if (a.getOcc().name.equals(name))
				return a;
		throw new AssertionError(name);
	}

	/** Exit time of the named occupant in occupants.csv, NaN if it did not exit. */
	private static double exitTime(SimRun r, String name) throws Exception {
		for (String line : r.read(r.file("occupants.csv")).split("\n")) {
			String[] f = line.split(",");
			if (f[1].trim().equals("\"" + name + "\""))
				return f[2].trim().isEmpty() ? Double.NaN : Double.parseDouble(f[2]);
		}
		throw new AssertionError(name);
	}

	private static EngineOp assist(OccAgent helper, OccAgent helped, boolean add) {
		// Both sides of the help are added or removed together.
		IRelation by = new IRelation.AssistedBy(helper), ing = new IRelation.Assisting(helped);
		return add ? new EngineOp.MultiOp(new EngineOp.AddRelation(helped, by), new EngineOp.AddRelation(helper, ing))
			: new EngineOp.MultiOp(new EngineOp.RemoveRelation(helped, by), new EngineOp.RemoveRelation(helper, ing));
	}

	@Test
	public void hostPausesAddsAnOccupantHelpsRitaOutAndCancelsOtherRuns() throws Exception {
		SimRun r = new SimRun("models/host.txt").create();
		KB kb = r.kb;
		Host h = new Host(r, 2);
		h.stop();
		double t = h.e.t();
		assertEquals(2, t, 1e-9);
		// Half a second of wall-clock time with no change of simulated time shows the engine is
		// paused.
		Thread.sleep(300);
		assertEquals("paused engine keeps its time", t, h.e.t(), 0);
		OccAgent rita = agent(kb, "Rita"), hank = agent(kb, "Hank");
		assertEquals("Rita waits for help", new Point3d(2, 5, 0), rita.getPos());
		Occupant alice = kb.getOccs().get(0);
		// The id is the current count, so Nina takes the next index.
		h.op(new EngineOp.AddAgent(new Occupant(kb.getOccs().size(), "Nina", "Default", alice.goal, alice.tri, new Point3d(1, 1, 0)), false),
			assist(hank, rita, true));
		h.e.scheduleSnapshot();
		h.e.resume();
		h.e.waitUntilFinished(10);

		String out = r.printed();
		assertTrue(out, out.contains("paused\nresume\n") && out.contains("Snapshot written.") && out.contains("SIMULATION END"));
		// The snapshot is named by the model and the time it was written, 2.025 rather than the 2
		// s stop.
		assertTrue(r.file("host_002.025.snapshot").exists());
		assertTrue(r.read(r.output("_summary.txt")).contains("Total Occupants:    4\nExit Times"));
		assertTrue("Nina walks out from (1,1)", exitTime(r, "Nina") > t + 8);
		assertTrue(exitTime(r, "Rita") > t);
		assertNull("helped out, Rita lets go", rita.getRelation(IRelation.AssistedBy.class));
		assertNull(hank.getRelation(IRelation.Assisting.class));
		assertTrue(r.observed.toString(), r.observed.toString().contains("OCCS=    0"));
		assertTrue("timed callback every 0.25 s", h.called.contains(1.0) && h.called.contains(5.0));

		SimRun r2 = new SimRun("models/host.txt").create();
		Host h2 = new Host(r2, 1).stop();
		h2.e.scheduleSnapshot();
		h2.e.cancel();
		h2.e.waitUntilFinished(10);
		out = r2.printed();
		// Cancel still writes the pending snapshot before "canceled", and no summary is written.
		assertTrue(out, out.endsWith("resume\nWriting snapshot, host_001.000.snapshot...\nSnapshot written.\ncanceled\n"));
		assertTrue(r2.file("host_001.000.snapshot").exists());
		assertFalse(r2.output("_summary.txt").exists());

		SimRun r3 = new SimRun("models/host.txt").create();
		Host h3 = new Host(r3, 1).stop();
		h3.e.cancel();
		h3.e.waitUntilFinished(10);
		out = r3.printed();
		assertTrue(out, out.endsWith("resume\ncanceled\n") && !out.contains("snapshot"));
		assertEquals(0, r3.dir.list((d, n) -> n.endsWith(".snapshot")).length);
		assertFalse(r3.output("_summary.txt").exists());
	}

	@Test
	public void ritaFollowsOnlyWhileAssistedAndWalksAloneWithTheDefaultAi() throws Exception {
		SimRun r = new SimRun("models/host.txt").create();
		OccAgent rita = agent(r.kb, "Rita"), hank = agent(r.kb, "Hank");
		assertTrue(rita.getAiCore() instanceof ReqAssistedByAiCore);
		Host h = new Host(r, 1, 2, 4, 6);
		h.stop().op(assist(hank, rita, true)).e.resume();
		h.stop().op(assist(hank, rita, false)).e.resume();
		h.stop();
		Point3d left = new Point3d(rita.getPos());
		assertTrue("followed Hank", left.distance(new Point3d(2, 5, 0)) > 0.3);
		// With a helper of null Rita still counts as assisted, so she stays put below.
		IRelation noHelperYet = new IRelation.AssistedBy(null);
		h.op(new EngineOp.AddRelation(rita, noHelperYet)).e.resume();
		h.stop();
		assertEquals("stands still once let go, and with no helper set", left, rita.getPos());
		h.op(new EngineOp.RemoveRelation(rita, noHelperYet), new EngineOp.SetAi(DefaultAiCore.class, Arrays.asList(rita))).e.resume();
		h.e.waitUntilFinished(10);
		assertTrue(rita.getAiCore() instanceof DefaultAiCore);
		assertTrue(exitTime(r, "Rita") > 6);
		// the .pfd's agent data holds the help begun and ended, in frames where no occupant came or left:
		// 0 added, 0 removed, then 1 relation (type 0, Hank, Rita) added / removed
		byte[] added = ByteBuffer.allocate(25).putInt(0).putInt(0).putInt(1).put((byte)0).putInt(hank.getId()).putInt(rita.getId()).putInt(0).array();
		byte[] removed = ByteBuffer.allocate(25).putInt(0).putInt(0).putInt(0).putInt(1).put((byte)0).putInt(hank.getId()).putInt(rita.getId()).array();
		// ISO-8859-1 maps each byte to one char, so the byte runs can be searched with
		// String.contains.
		String file = new String(Files.readAllBytes(r.output(".pfd").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(file.contains(new String(added, StandardCharsets.ISO_8859_1)));
		assertTrue(file.contains(new String(removed, StandardCharsets.ISO_8859_1)));
	}

	@Test
	public void leaveForceIdleAndAControlledOccupant() throws Exception {
		SimRun r = new SimRun("models/host.txt").create();
		KB kb = r.kb;
		// Ends the run at 20 s, since Rita never leaves.
		kb.getParams().max_time = 20; // Rita, unhelped, stays
		OccAgent alice = agent(kb, "Alice"), hank = agent(kb, "Hank");
		OccAgent[] cora = new OccAgent[1];
		Host h = new Host(r, 1, 3, 5);
		// The ops of one MultiOp run in order inside the paused engine.
		h.stop().op(new EngineOp.Leave(alice, kb.getDoorNodes().get(0)), new EngineOp.SetForceIdle(true), e -> {
			cora[0] = kb.addControlledAgent("Group", "Cora", new Point3d(4, 3, 0), 0.2, 1.2, new Vector3d(1, 0, 0));
			cora[0].impell(new Vector3d(1, 0, 0), 0);
		});
		h.e.resume();
		h.stop();
		assertTrue("left through the door", alice.isDone());
		Point3d hankAt = new Point3d(hank.getPos()), coraAt = new Point3d(cora[0].getPos());
		h.e.resume();
		h.stop();
		assertEquals("idle", hankAt, hank.getPos());
		assertTrue(cora[0].getCurrentGoal() instanceof ControlledOccGoal);
		// The stops at 3 and 5 are 2 s apart, so at 1 m/s Cora moves 2 m.
		assertEquals("impelled east at 1 m/s", coraAt.x + 2, cora[0].getPos().x, 0.05);
		assertEquals(3, cora[0].getPos().y, 1e-6);
		h.e.scheduleSnapshot();
		h.op(new EngineOp.SetForceIdle(false)).e.resume();
		h.e.waitUntilFinished(10);
		assertEquals(1, exitTime(r, "Alice"), 0.05);
		assertTrue("walks again", exitTime(r, "Hank") > 5);
		assertTrue(r.printed(), r.printed().contains("Snapshot written."));
	}
}
