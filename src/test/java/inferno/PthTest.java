package inferno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import inferno.sim.OccAgent;
import inferno.sim.profiling.TimeAccum;
import inferno.test.ParsePth;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.IdentityHashMap;
import java.util.Map;

import org.junit.Test;

/** [pth] A .pth model (merlin stand-in: "PTH <version>" then the .txt model) run as TestSim runs it. */
public class PthTest {
	/** The example .pth runs like the example .txt: each occupant an agent once, all out, outputs named after the .pth. */
	@Test
	public void examplePthRunsLikeTxt() throws Exception {
		SimRun txt = new SimRun("examples/oneroom.txt").create().run();
		Files.write(txt.file("oneroom.pth").toPath(), ("PTH 1\n" + txt.read(txt.model)).getBytes(StandardCharsets.UTF_8));
		SimRun pth = new SimRun(txt.file("oneroom.pth").getPath()).createPth(new TimeAccum()).run();
		Map<Object, Boolean> occs = new IdentityHashMap<>();
		for (OccAgent a : pth.kb.getAllAgentsEver())
			occs.put(a.getOcc(), a.isDone());
		assertEquals(4, pth.kb.getOccs().size());
		assertEquals(txt.kb.getAllAgentsEver().size(), pth.kb.getAllAgentsEver().size());
		assertEquals(pth.kb.getOccs().size(), occs.size());
		assertTrue(pth.kb.getActiveAgents().isEmpty() && !occs.containsValue(false));
		String cpu = "(?m)^(CPU|Startup) Time: .*$";
		assertEquals(txt.read(txt.output("_summary.txt")).replaceAll(cpu, ""), pth.read(pth.output("_summary.txt")).replaceAll(cpu, ""));
	}

	/** A .pth that cannot be read (no header, a newer version, a broken model, no file) gives null. */
	@Test
	public void unreadablePthGivesNull() throws Exception {
		File dir = Files.createTempDirectory("pth").toFile();
		String model = Files.readString(new File("examples/oneroom.txt").toPath());
		String[] texts = { model, "PTH 2\n" + model, "PTH 1\n[navmesh]\n0: 7 open 0 1 2\n", null };
		for (int i = 0; i < texts.length; i++) {
			File f = new File(dir, i + ".pth");
			if (texts[i] != null)
				Files.write(f.toPath(), texts[i].getBytes(StandardCharsets.UTF_8));
			assertNull(f.getName(), ParsePth.load(f.getPath(), dir, f.getName(), false, null));
		}
	}
}
