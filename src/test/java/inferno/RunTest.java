package inferno;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import inferno.util.MTListProcessor;

import org.junit.Test;

/**
 * The main use: a .txt model simulated to its end, and every output written.
 */
public class RunTest {

	private static final double[][] EXAMPLE_OCCS = { { 2, 1 }, { 3, 5 }, { 6, 3 }, { 8, 4.5 } };

	/** Rows of a CSV written by the engine, the header left out. */
	static List<String[]> rows(String csv) {
		List<String[]> rows = new ArrayList<>();
		for (String line : csv.trim().split("\n"))
			rows.add(line.trim().split("\\s*,\\s*"));
		return rows.subList(1, rows.size());
	}

	static double summary(String summary, String key) {
		Matcher m = Pattern.compile(Pattern.quote(key) + "\\s+([-0-9.]+)").matcher(summary);
		assertTrue(key, m.find());
		return Double.parseDouble(m.group(1));
	}

	@Test
	public void exampleRunsToTheEndAndWritesEveryOutput() throws Exception {
		SimRun r = new SimRun("examples/oneroom.txt").create();
		List<Object> avoided = Collections.synchronizedList(new ArrayList<>()); // whom the walking occupants avoid
		r.engine.setTimedCallback(0.25, () -> {
			for (inferno.sim.OccAgent a : r.kb.getActiveAgents())
				avoided.addAll(java.util.Arrays.asList(a.getAvoidOccs()));
		});
		r.run();
		String printed = r.printed();
		assertTrue(printed.contains("SIMULATION BEGIN") && printed.contains("SIMULATION END"));
		assertTrue(r.observed.toString().trim().endsWith("OCCS=    0"));

		// each occupant exits no sooner than its walk to the door (1 m wide at x=10, y 2.5..3.5) at 1.24 m/s allows
		List<String[]> occs = rows(r.read(r.file("occupants.csv")));
		assertEquals(4, occs.size());
		List<Double> exits = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			double x = EXAMPLE_OCCS[i][0], y = EXAMPLE_OCCS[i][1];
			double dist = Math.hypot(10 - x, y < 2.5 ? 2.5 - y : y > 3.5 ? y - 3.5 : 0);
			double exit = Double.parseDouble(occs.get(i)[2]);
			assertTrue(occs.get(i)[1] + " " + exit, exit >= dist / 1.24 && exit < dist / 1.24 + 3);
			exits.add(exit);
		}

		String summary = r.read(r.output("_summary.txt"));
		assertEquals(4, summary(summary, "Total Occupants:"), 0);
		assertEquals(Collections.min(exits), summary(summary, "Min:"), 0.051);
		assertEquals(Collections.max(exits), summary(summary, "Max:"), 0.051);
		double avg = exits.stream().mapToDouble(d -> d).average().getAsDouble();
		assertEquals(avg, summary(summary, "Average:"), 0.051);
		double var = exits.stream().mapToDouble(d -> (d - avg) * (d - avg)).sum() / 4;
		double sd = summary(summary, "StdDev:");
		assertTrue(sd + " vs " + var, Math.abs(sd - Math.sqrt(var)) < 0.051 || Math.abs(sd - Math.sqrt(var * 4 / 3)) < 0.051);
		Matcher door = Pattern.compile("\n\\s*Exit\\s+[0-9.]+\\s+[0-9.]+\\s+(\\d+)").matcher(summary);
		assertTrue(door.find());
		assertEquals("4", door.group(1));

		String[] lastDoors = rows(r.read(r.output("_doors.csv"))).get(rows(r.read(r.output("_doors.csv"))).size() - 1);
		assertEquals("0", lastDoors[1]);
		assertEquals("4", lastDoors[2]);
		List<String[]> rooms = rows(r.read(r.output("_rooms.csv")));
		assertArrayEquals(new String[] { "0", "4", "0" }, java.util.Arrays.copyOfRange(rooms.get(rooms.size() - 1), 1, 4));
		assertFalse(avoided.contains(null));
		assertTrue(r.output("_performance.txt").length() > 0);
		assertTrue(r.output(".pfg").length() > 0);

		// a frame at t=0 and every dt_vis, in order, to the end
		List<Float> frames = SimRun.frameTimes(r.output(".pfd"));
		assertEquals(0f, frames.get(0), 0);
		for (int i = 1; i < frames.size(); i++)
			assertTrue(frames.get(i) > frames.get(i - 1));
		for (int k = 0; k * 0.25 <= Collections.max(exits); k++)
			assertTrue(k + " " + frames, frames.contains(k * 0.25f));
	}

	@Test
	public void occupantOffTheMeshIsReportedAndTheOthersRun() throws Exception {
		SimRun r = new SimRun("examples/oneroom.txt");
		java.nio.file.Files.write(r.model.toPath(), (r.read(r.model) + "4: Eve Default 0 20 20 0\n").getBytes());
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true));
		try {
			r.create();
		} finally {
			System.setErr(err);
		}
		assertTrue(buf.toString().contains("Invalid occupant specified: 4: Eve Default 0 20 20 0"));
		r.run();
		assertEquals(4, summary(r.read(r.output("_summary.txt")), "Total Occupants:"), 0);
		assertEquals(4, rows(r.read(r.file("occupants.csv"))).size());
	}

	@Test
	public void doorFlowLimitsTheQueue() throws Exception {
		SimRun r = new SimRun("models/run-queue.txt").create().run();
		List<Double> exits = new ArrayList<>();
		for (String[] row : rows(r.read(r.file("occupants.csv"))))
			exits.add(Double.parseDouble(row[2]));
		Collections.sort(exits);
		assertEquals(6, exits.size());
		// 0.5 persons/s through 1 m: the last five leave at least ~2 s apart on average
		double flow = 5 / (exits.get(5) - exits.get(0));
		assertTrue("flow " + flow + " " + exits, flow <= 0.55 && flow > 0.35);
	}

	@Test
	public void runStopsAtMaxTimeWithOccupantsLeft() throws Exception {
		SimRun r = new SimRun("examples/oneroom.txt");
		java.nio.file.Files.write(r.model.toPath(), r.read(r.model).replace("max_time 300", "max_time 3").getBytes());
		r.create().run();
		assertTrue(r.engine.t() <= 3.05 && r.engine.t() >= 2.95);
		List<String[]> rooms = rows(r.read(r.output("_rooms.csv")));
		String[] last = rooms.get(rooms.size() - 1);
		assertEquals(3.0, Double.parseDouble(last[0]), 0.05);
		assertTrue(Integer.parseInt(last[1]) >= 2);
		assertEquals(4, Integer.parseInt(last[1]) + Integer.parseInt(last[2]));
	}

	/** The engine's agent updates run on a thread pool: a callback's exception reaches the caller, and the pool lives on. */
	@Test(timeout = 20000)
	public void anUpdateThatThrowsOnAPoolThreadReachesTheCaller() {
		MTListProcessor<Integer> processor = new MTListProcessor<>(2, MTListProcessor.Schedule.STATIC);
		processor.setList(java.util.Arrays.asList(0, 1, 2, 3));
		try {
			processor.process((o, thrdIx, ix) -> {
				if (thrdIx == 0)
					throw new IllegalStateException("item " + ix);
			});
			fail();
		} catch (IllegalStateException e) {
			assertEquals("item 0", e.getMessage());
		}
		List<Integer> done = Collections.synchronizedList(new ArrayList<>());
		processor.process((o, thrdIx, ix) -> done.add(o));
		assertEquals(4, done.size());
	}
}
