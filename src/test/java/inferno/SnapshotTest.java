package inferno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import inferno.io.InfernoIO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * Snapshots: a run writes <name>_<t>.snapshot every dt_snapshot seconds; TestSim resumes one through
 * InfernoIO.openSnapshot and the run goes on to the same end, its output files carried on from the snapshot.
 */
public class SnapshotTest {
	private static final String[] FILES = { "snapshot.pfd", "snapshot.pfg", "snapshot_rooms.csv", "snapshot_doors.csv" };

	/** The summary without its wall-clock lines. */
	private static String summary(SimRun r) throws IOException {
		return r.read(r.output("_summary.txt")).replaceAll("(?m)^.*Time: .*$", "");
	}

	@Test
	public void resumeReachesTheSameEndWithEveryFrameOnce() throws Exception {
		SimRun full = new SimRun("models/snapshot.txt").create().run();
		String printed = full.printed();
		assertTrue(printed, printed.contains("Writing snapshot, snapshot_04.000.snapshot...\nSnapshot written."));
		assertTrue(full.output("_04.000.snapshot").isFile());
		String summary = summary(full), occupants = full.read(full.file("occupants.csv"));
		assertTrue(summary, summary.matches("(?s).*\nExit +\\S+ +\\S+ +4 .*"));

		// resume a copy of the folder (the outputs follow the snapshot's folder), whose files ran on to the end
		SimRun resumed = new SimRun(full.model.getPath());
		for (File f : full.dir.listFiles()) {
			Files.copy(f.toPath(), resumed.file(f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		resumed.engine(new InfernoIO().openSnapshot(resumed.output("_04.000.snapshot").getPath())).run();
		printed = resumed.printed();
		assertTrue(printed, printed.startsWith("SIMULATION RESUME from t=4.00000\nWriting snapshot, snapshot_06.000.snapshot..."));
		assertTrue(resumed.kb.getActiveAgents().isEmpty());
		assertEquals(summary, summary(full)); // summary and occupants.csv keep the paths of the first run
		assertEquals(occupants, full.read(full.file("occupants.csv")));
		for (String name : FILES) {
			byte[] a = Files.readAllBytes(full.file(name).toPath()), b = Files.readAllBytes(resumed.file(name).toPath());
			if (name.contains(".pf")) { // the session id, new on each resume
				Arrays.fill(a, 8, 16, (byte)0);
				Arrays.fill(b, 8, 16, (byte)0);
			}
			assertArrayEquals(name, a, b);
		}
	}

	@Test(expected = IOException.class)
	public void openingANonSnapshotFails() throws Exception {
		SimRun r = new SimRun("models/snapshot.txt");
		new InfernoIO().openSnapshot(r.model.getPath());
	}

	/** A snapshot is read only through the classes an engine holds: any other class is refused as it is read. */
	@Test
	public void aSnapshotHoldingAnotherClassIsRefused() throws Exception {
		SimRun r = new SimRun("models/snapshot.txt");
		File f = r.file("other.snapshot");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
			out.writeInt(InfernoIO.VER_CURRENT);
			out.writeObject(new ArrayList<>(Arrays.asList(f)));
		}
		try {
			new InfernoIO().openSnapshot(f.getPath());
			fail();
		} catch (InvalidClassException e) {
			assertEquals("java.io.File", e.classname);
		}
	}
}
