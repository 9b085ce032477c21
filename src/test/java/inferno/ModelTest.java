package inferno;

import static org.junit.Assert.*;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.geom.VorDensityField;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

/**
 * The start (TestSim reading a model) and the mesh rules it rests on.
 */
public class ModelTest {

	private static Process start(File model, List<String> out) throws Exception {
		// Surefire sets its own class path; outside Maven the JVM's class path is used.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process p = new ProcessBuilder("java", "-cp", cp, "inferno.TestSim", model.getPath()).redirectErrorStream(true).start();
		// All output is read before waitFor, so a full pipe cannot block the child.
		for (String line : new String(p.getInputStream().readAllBytes()).split("\n"))
			out.add(line);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return p;
	}

	@Test
	public void startReadsTheExampleAndStopsAtTheLicence() throws Exception {
		List<String> out = new ArrayList<>();
		// Exits with 0 even though the licence manager does not start.
		assertEquals(0, start(new File("examples/oneroom.txt"), out).exitValue());
		for (String s : new String[] { "reading param", "reading nodes", "reading doors", "reading verts", "reading navmesh",
				"reading edges", "reading profiles", "reading occupants", "mesh has 4 triangles", "unable to start license manager" })
			assertTrue(s + " in " + out, out.contains(s));
	}

	@Test
	public void startReportsAParseErrorWithItsLine() throws Exception {
		File bad = File.createTempFile("bad", ".txt");
		String text = new String(Files.readAllBytes(new File("examples/oneroom.txt").toPath()));
		// Replaces a door's direction with an unknown value; the error must name that line of the
		// file.
		Files.write(bad.toPath(), text.replace("0: 1 1.0 0 - - -", "0: 1 1.0 0 - - dir*").getBytes());
		List<String> out = new ArrayList<>();
		assertEquals(1, start(bad, out).exitValue());
		assertTrue(out.toString(), out.contains("parse error [line 16]: 0: 1 1.0 0 - - dir*"));
		assertTrue(out.contains("Unknown door direction: dir*"));
	}

	@Test
	public void exampleBuildsRoomsDoorsAndOccupantsOnTheMesh() throws Exception {
		KB kb = new SimRun("examples/oneroom.txt").create().kb;
		assertEquals(2, kb.getNodes().size());
		ANode room = kb.getNodes().get(0), exit = kb.getNodes().get(1);
		assertNotNull(exit.doorQueue);
		assertNull(room.doorQueue);
		Mesh mesh = kb.getMesh();
		assertEquals(4, mesh.getTris().length);
		int exits = 0;
		for (Tri t : mesh.getTris()) {
			assertSame(room, t.node);
			for (int i = 0; i < 3; i++)
				if (t.eu[i].wedge.isExit())
					exits++;
		}
		assertEquals(1, exits);
		assertEquals(4, kb.getOccs().size());
		assertEquals(4, kb.getAgents().size());
		for (Occupant o : kb.getOccs()) {
			assertSame(mesh.getTri(o.loc), o.tri);
			assertSame(room, o.curNode);
		}
		assertEquals("Alice", kb.getOccs().get(0).name);
		assertEquals(new Point3d(2, 1, 0), kb.getOccs().get(0).loc);
	}

	@Test
	public void meshFindsTheTriangleUnderAPoint() throws Exception {
		Mesh mesh = new SimRun("examples/oneroom.txt").create().kb.getMesh();
		Tri[] tris = mesh.getTris();
		for (Tri t : tris)
			assertSame(t, mesh.getTri(new Point3d(t.center)));
		// Both points lie outside the room's x range.
		assertNull(mesh.getTri(new Point3d(11, 3, 0)));
		assertNull(mesh.getTri(new Point3d(-0.5, 3, 0)));
		// A point just inside a corner still finds a tri.
		Tri edge = mesh.getTri(new Point3d(9.99, 0.01, 0));
		assertNotNull(edge);
		assertTrue(edge.hasVert(edge.v[0]) && edge.center.x > 5);
	}

	@Test
	public void occLocatorFindsOccupantsNearAPoint() throws Exception {
		KB kb = new SimRun("examples/oneroom.txt").create().kb;
		kb.updateOccFinder(0);
		List<OccAgent> near = kb.getOccFinder().occsNear(new Point3d(8, 4, 0), 1.0, Filters.acceptAll());
		assertEquals(1, near.size());
		assertEquals("Dave", near.get(0).getOcc().name);
		// A radius of 6 m around (5,3) reaches all four occupants.
		assertEquals(4, kb.getOccFinder().occsNear(new Point3d(5, 3, 0), 6.0, Filters.acceptAll()).size());
		assertTrue(kb.getOccFinder().occsNear(new Point3d(4, 3, 0), 1.0, Filters.acceptAll()).isEmpty());
	}

	@Test
	public void stairTriangleSlopeAndNormal() {
		// rises 1 m over 2 m along y
		Vector3d n = Util.triNormal(new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(0, 2, 1));
		assertEquals(1.0, n.length(), 1e-12);
		assertTrue(n.z > 0 && n.y < 0 && Math.abs(n.x) < 1e-12);
		assertEquals(0.5, Util.getSlope(n), 1e-12);
		// A flat tri has slope exactly 0.
		assertEquals(0.0, Util.getSlope(Util.triNormal(new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(0, 1, 0))), 0);
		// A right triangle with legs 2 and 1 has area 1.
		assertEquals(1.0, Util.triArea(new Point3d(0, 0, 0), new Point3d(2, 0, 0), new Point3d(0, 1, 0)), 1e-12);
		Vector3d v = new Vector3d(3, 4, 0);
		assertEquals(5.0, Util.safeNormalize(v, 1e-9), 1e-12);
		assertEquals(1.0, v.length(), 1e-12);
		v.set(1e-12, 0, 0);
		// A length of 1e-12 is within eps 1e-9, so v is zeroed.
		assertEquals(0.0, Util.safeNormalize(v, 1e-9), 0);
		assertEquals(new Vector3d(), v);
	}

	@Test
	public void boundaryWallNormalPointsIntoTheRoom() throws Exception {
		Mesh mesh = new SimRun("examples/oneroom.txt").create().kb.getMesh();
		Tri t = mesh.getTri(new Point3d(5, 0.5, 0));
		WingedEdge wall = null;
		for (int i = 0; i < 3; i++)
			if (t.eu[i].wedge.isBoundary() && t.eu[i].wedge.p1().y == 0 && t.eu[i].wedge.p2().y == 0)
				wall = t.eu[i].wedge;
		assertNotNull(wall);
		Pair<Vector3d, Point3d> norm = Util.getWallNorm(wall, new Point3d(5, 0.5, 0));
		// The wall lies on y=0 and the point is at y=0.5, so the normal is +y and the nearest
		// point is (5,0,0).
		assertEquals(0, norm.v1.x, 1e-9);
		assertEquals(1, norm.v1.y, 1e-9);
		assertEquals(new Point3d(5, 0, 0), norm.v2);
		Tri other = mesh.getTri(new Point3d(5, 1.5, 0));
		assertNotSame(t, other);
		WingedEdge shared = Util.getSharedEdge(t, other);
		assertNotNull(shared);
		assertTrue(shared.isInternal());
	}

	@Test
	public void occLocatorNearAnAgentAndOverlapAtAProposedPosition() throws Exception {
		SimRun r = new SimRun("examples/oneroom.txt");
		// Bob and Carol are moved so that Bob falls outside 5.5 m of Carol while the box corners
		// do not.
		Files.write(r.model.toPath(), r.read(r.model).replace("Bob Default 0 3 5 0", "Bob Default 0 1 5.5 0")
				.replace("Carol Default 0 6 3 0", "Carol Default 0 6 2 0").getBytes());
		KB kb = r.create().kb;
		kb.updateOccFinder(0);
		List<OccAgent> agents = new ArrayList<>(kb.getAgents());
		OccAgent carol = agents.get(2), dave = agents.get(3);
		// all occupants' box has its min and max corners within 5.5 m of Carol, but not its top left one: Bob is 6.1 m away
		List<String> near = new ArrayList<>();
		for (OccAgent a : kb.getOccFinder().occsNear(carol, 5.5))
			near.add(a.getOcc().name);
		assertEquals("[Alice, Dave]", near.toString());
		// overlap is measured at the proposed position, not the current one
		assertTrue(kb.getOccFinder().occOverlapsOthers(carol, new Point3d(dave.getPos()), 0.01));
		assertFalse(kb.getOccFinder().occOverlapsOthers(dave, new Point3d(4, 3, 0), 0.01));
	}

	@Test
	public void meshShortenedEdgesFallBackToTheLargestRadius() throws Exception {
		Mesh mesh = new SimRun("examples/oneroom.txt").create().kb.getMesh();
		mesh.shrinkInternalEdgesFromBoundary(List.of(0.25));
		// A radius that was not shrunk for gets the edges of the largest radius given, 0.25.
		assertSame(mesh.getShortenedEdges(0.25), mesh.getShortenedEdges(1.0));
	}

	/** Three tris around one vertex; a sphere moving from S through B into A hits A's outer wall, never crossing S-A. */
	@Test
	public void boundaryHitIsFoundInATriSeenFirstAcrossAnEdgeNotSwept() throws Exception {
		SimRun r = new SimRun("examples/oneroom.txt");
		Files.write(r.model.toPath(), ("[nodes]\n0: Room\n[verts]\n0: 0 0 0\n1: 0 3 0\n2: 1.5 2.598 0\n3: -0.776 -2.898 0\n"
				+ "[navmesh]\n0: 0 open 0 1 3\n1: 0 open 0 2 1\n2: 0 open 0 3 2\n").getBytes());
		Mesh mesh = r.create().kb.getMesh();
		Point3d pt = new Point3d(-0.174, 0.985, 0);
		Vector3d imm = new Vector3d(1.5, -0.45, 0);
		Mesh.EdgeCrossing hit = mesh.getBoundaryHit(mesh.getTri(pt), pt, imm, 0.1, Filters.acceptAll(), 1.0);
		assertNotNull(hit);
		assertTrue(hit.edge.isBoundary());
		assertSame(mesh.getTri(new Point3d(0.24, -0.1, 0)), hit.edge.t1 != null ? hit.edge.t1 : hit.edge.t2);
	}

	@Test
	public void lineDistancesTakeAnyDirectionLength() {
		// a segment parallel to a line 1 m away, the line's direction 2 m long
		assertEquals(1.0, Inter.lineSegLineDistance(new Point3d(3, 1, 0), new Point3d(4, 1, 0), new Point3d(), new Vector3d(2, 0, 0), 1e-9), 1e-12);
		// parallel lines have no single closest point
		assertNull(Inter.lineLine(new Point3d(), new Vector3d(1, 0, 0), new Point3d(0, 1, 0), new Vector3d(1, 0, 0), 2, 1e-9));
		// The point returned lies on the first line, though the second line runs 1 m above it.
		assertEquals(new Point3d(0, 0, 0), Inter.lineLine(new Point3d(-1, 0, 0), new Vector3d(1, 0, 0), new Point3d(0, -1, 1), new Vector3d(0, 1, 0), 2, 1e-9));
	}

	@Test
	public void densityAtASampleVertexIsItsOwnUnderEveryInverseDistanceWeighting() {
		VorDensityField.Builder b = new VorDensityField.Builder(new AABox(new Point3d(0, 0, 0), new Point3d(10, 10, 0)));
		b.add(new Point2d(5, 5), 1);
		b.add(new Point2d(5.5, 5), 1);
		VorDensityField field = b.build();
		VorDensityField.Vertex v = null;
		for (VorDensityField.Vertex x : field.getVerts())
			if (x.p.equals(new Point2d(5, 5)))
				v = x;
		for (VorDensityField.Interpolation i : new VorDensityField.Interpolation[] { VorDensityField.Interpolation.SHEPARD_IDW,
				VorDensityField.Interpolation.SHEPARD_MODIFIED_IDW, VorDensityField.Interpolation.HARDEMAN_IDW }) {
			field.setInterpolation(i);
			// Every weighting returns a sample vertex's own density, even with a neighbour 0.5 m
			// away.
			assertEquals(i.toString(), v.getDensity(), field.getDensity(new Point2d(5, 5)), 1e-12);
		}
	}
}
