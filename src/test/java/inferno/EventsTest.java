package inferno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import inferno.data2.Camera;
import inferno.data2.Mesh;
import inferno.data2.SpeedModifier;
import inferno.parse2.SimpleParser;
import inferno.sim.CameraAgent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.vecmath.Point3d;

import org.junit.Test;

/**
 * [events], [blockages]/[materials], [cameras] and the elevator sections of a .txt model, in runs behind the licence.
 */
public class EventsTest {
	/** Exit times from occupants.csv, in occupant order. */
	private static List<Double> exits(SimRun r) throws IOException {
		List<Double> times = new ArrayList<>();
		// The header row holds "exit time" and is skipped; column 2 is the exit time.
		for (String line : Files.readAllLines(r.file("occupants.csv").toPath()))
			if (!line.contains("exit time"))
				times.add(Double.parseDouble(line.split(",")[2].trim()));
		return times;
	}

	/** A node or door line of the summary's table: first in, last out, total use. */
	private static String use(SimRun r, String name) throws IOException {
		String summary = r.read(r.output("_summary.txt"));
		// The leading newline and the two spaces match the whole name at the start of a row, not a
		// longer name that starts with it.
		int at = summary.indexOf("\n" + name + "  ");
		// Whatever follows the name up to the end of the line, with runs of spaces made single, as
		// in "0.0 0.0 0".
		return summary.substring(at + 1 + name.length(), summary.indexOf('\n', at + 1)).trim().replaceAll(" +", " ");
	}

	/**
	 * The .pfg's frames by time: each animated item by "type:id" (0 node offset and rotation, 2 blockage active,
	 * 4 camera loc, ref, up, zoom, zoom loc).
	 */
	private static TreeMap<Float, Map<String, float[]>> pfg(SimRun r) throws IOException {
		// ByteBuffer reads big-endian by default, and the .pfg is read that way.
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(r.output(".pfg").toPath()));
		b.position(16);
		// Eight bytes for each animated item in the header.
		int skip = 8 * b.getInt(); // the header's animated items
		b.position(b.position() + skip);
		// The created/removed geometry block begins with its own byte length.
		skip = b.getInt(); // the block of created/removed geometry
		b.position(b.position() + skip);
		List<Integer> positions = new ArrayList<>();
		List<Float> times = SimRun.frameIndex(b, positions);
		TreeMap<Float, Map<String, float[]>> frames = new TreeMap<>();
		for (int f = 0; f < times.size(); f++) {
			Map<String, float[]> frame = new HashMap<>();
			frames.put(times.get(f), frame);
			b.position(positions.get(f));
			for (int k = b.getInt(); k > 0; k--) {
				int type = b.getInt();
				// Type 0 has seven values, type 4 twelve, every other type one.
				float[] v = new float[type == 0 ? 7 : type == 4 ? 12 : 1];
				frame.put(type + ":" + b.getInt(), v);
				// Types 1 and 2 are stored as one byte per value, the rest as floats.
				for (int i = 0; i < v.length; i++)
					v[i] = type == 1 || type == 2 ? b.get() : b.getFloat();
			}
		}
		return frames;
	}

	@Test
	public void closedDoorIsUnusedUntilItOpens() throws Exception {
		SimRun r = new SimRun("models/events-doors.txt").create().run();
		// both doors closed at 0: the occupants wait; West opens at 10 and all leave by it, East stays unused
		for (double t : exits(r))
			assertTrue("exit at " + t, t > 10);
		assertEquals("0.0 0.0 0", use(r, "East"));
		assertTrue(use(r, "West").endsWith(" 2 1.32"));
	}

	@Test
	public void blockagesSlowAndStopOccupantsOnTheirTriangles() throws Exception {
		SimRun r = new SimRun("models/events-blockage.txt").create().run();
		// file triangle 1 (the door's) is the mesh triangle that "wall" blocks
		Mesh mesh = r.kb.getMesh();
		// Blockage tri ids index the mesh's tri array directly.
		assertSame(mesh.getTri(new Point3d(9.5, 3, 0)), mesh.getTris()[r.kb.getBlockages().get(1).getTriIds()[0]]);
		assertEquals("smoke.png", r.kb.getBlockages().get(0).getDisplay().imageName);
		// "wall" (speed 0) keeps Near (1.5 m from the door) in until 10 s; "smoke" (0.2) keeps Far (9 m) in for long
		List<Double> exits = exits(r);
		assertTrue(exits.toString(), exits.get(0) > 10 && exits.get(1) > 30);
		// the .pfg: smoke active throughout, wall until it is removed at 10 s
		for (Map.Entry<Float, Map<String, float[]>> f : pfg(r).entrySet()) {
			// The flags are whole bytes, so an exact match is expected.
			assertEquals(1, f.getValue().get("2:0")[0], 0);
			// The wall is still active in the frame at exactly 10 s.
			assertEquals("t=" + f.getKey(), f.getKey() <= 10 ? 1 : 0, f.getValue().get("2:1")[0], 0);
		}
	}

	@Test
	public void speedModifiersSetOnTrianglesAtTheirTime() throws Exception {
		SimRun r = new SimRun("models/events-speed.txt").create().run();
		Mesh mesh = r.kb.getMesh();
		assertEquals(new SpeedModifier(SpeedModifier.Type.FACTOR, 0.25), mesh.getTri(new Point3d(1, 5, 0)).getSpeedModifier());
		assertEquals(new SpeedModifier(SpeedModifier.Type.CONSTANT, 0.5), mesh.getTri(new Point3d(9.5, 3, 0)).getSpeedModifier());
		// Far walks 9 m at a quarter of the speed (8 s unmodified)
		assertTrue(exits(r).toString(), exits(r).get(1) > 20);
	}

	private static void parse(String model, String extra) throws Exception {
		byte[] text = (new String(Files.readAllBytes(new SimRun(model).model.toPath()), StandardCharsets.UTF_8) + extra).getBytes(StandardCharsets.UTF_8);
		new SimpleParser(new ByteArrayInputStream(text)).run();
	}

	@Test
	public void badEventsAndBlockagesAreParseErrors() throws Exception {
		String[][] cases = {
			{ "\n[events]\n0 jump 1\n", "Unknown Command: jump" },
			{ "\n[events]\n0 set_speed_mod FAST 1 0\n", "Invalid speed modifier type: FAST" },
			{ "\n[blockages]\n2: bad 0 0.5 1 4\n", "Invalid tri index: 4" },
		};
		for (String[] c : cases) {
			try {
				// Each case appends one section to a model that parses, so the error comes from
				// the appended text alone.
				parse("models/events-blockage.txt", c[0]);
				fail(c[0]);
			} catch (IOException | IllegalArgumentException e) {
				// The parser may throw either type; the message must match exactly.
				assertEquals(c[1], e.getMessage());
			}
		}
	}

	@Test
	public void ptzCameraMovesAsItsSpecSaysInThePfg() throws Exception {
		SimRun r = new SimRun("models/events-cameras.txt").create();
		Camera top = r.kb.getCameras().get(0), ptz = r.kb.getCameras().get(1);
		assertEquals(Camera.Type.ORTHO, top.get(Camera.PROP_TYPE));
		assertEquals(Camera.Type.PERSPECTIVE, ptz.get(Camera.PROP_TYPE));
		assertEquals(0.5, ptz.get(Camera.PROP_PAN_INFO).maxSpeed, 0);
		// the host pans (0.5 rad/s up to 1 rad) and zooms (1/s up to 4x) the PTZ camera
		r.kb.getCameraAgents().get(1).setModifier(new CameraAgent.PTZModifier(1, 0, 1));
		r.run();
		TreeMap<Float, Map<String, float[]>> frames = pfg(r);
		// A run past 3 s reaches both caps checked below: pan at 2 s, zoom at 3 s.
		assertTrue(frames.lastKey() > 3);
		for (Map.Entry<Float, Map<String, float[]>> f : frames.entrySet()) {
			float t = f.getKey();
			float[] c = f.getValue().get("4:1");
			assertFalse(f.getValue().containsKey("4:0")); // no PTZ: not animated
			assertEquals(0, c[0], 1e-6); // loc stays
			assertEquals(3, c[2], 1e-6);
			// The pan angle comes from ref x and y. 0.5 rad/s reaches the 1 rad cap at 2 s.
			assertEquals("pan at " + t, Math.min(0.5 * t, 1), Math.atan2(c[4], c[3]), 0.03);
			assertEquals("tilt at " + t, 3, c[5], 1e-3);
			// Zoom starts at 1 and gains 1 per second, reaching 4 at 3 s.
			assertEquals("zoom at " + t, Math.min(1 + t, 4), c[9], 0.05);
		}
	}

	@Test
	public void elevatorCarriesOccupantsToTheDischargeFloor() throws Exception {
		SimRun r = new SimRun("models/events-elevator.txt").create().run();
		// both ride from Car1 upstairs to Car0 on the ground floor and leave by Exit
		assertEquals(2, exits(r).size());
		assertTrue(use(r, "Car1").endsWith(" 2"));
		assertTrue(use(r, "Car0").endsWith(" 2"));
		assertTrue(use(r, "Exit").contains(" 2 "));
		// the car (node Car0, animation 0) goes up 4 m to the pickup floor and back down in the .pfg
		TreeMap<Float, Map<String, float[]>> frames = pfg(r);
		float top = 0, mid = 0;
		for (Map<String, float[]> f : frames.values()) {
			top = Math.max(top, f.get("0:0")[2]);
			// Keeps a height strictly between the floors, so the car is seen moving rather than
			// jumping.
			mid = f.get("0:0")[2] > 0.5 && f.get("0:0")[2] < 3.5 ? f.get("0:0")[2] : mid;
		}
		assertEquals(4, top, 1e-6);
		assertTrue(mid > 0);
		assertEquals(0, frames.firstEntry().getValue().get("0:0")[2], 0);
		assertEquals(0, frames.lastEntry().getValue().get("0:0")[2], 0);
	}
}
