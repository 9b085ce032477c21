package inferno;

import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.Param;
import inferno.sim.profiling.TimeAccum;
import inferno.test.ParseTxt;
import inferno.test.Tweaks;
import inferno.test.ParsePth;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import merlin.PathfinderLM;

import thunderheadeng.util.TeciProps;

/**
 * Test helper: starts a model the way TestSim joins it, behind the licence check (a test-only authorised
 * licence manager is put into the Engine), and keeps what the run printed.
 */
public class SimRun {
	/** Test-only licence manager that authorises the run. */
	public static class AuthorisedLM extends PathfinderLM {
		@Override
		public boolean startFromPrefs(TeciProps prefs, String dirKey, String serverKey) {
			return true;
		}

		@Override
		public boolean isAuthorized() {
			return true;
		}
	}

	public final File dir;
	public final File model;
	public KB kb;
	public Engine engine;
	public final ByteArrayOutputStream out = new ByteArrayOutputStream();
	public final StringBuilder observed = new StringBuilder();

	/** Copies the model (a file, or a resource under src/test/resources) into a new folder. */
	public SimRun(String model) throws IOException {
		dir = Files.createTempDirectory("inferno").toFile();
		this.model = new File(dir, new File(model).getName());
		File file = new File(model);
		try (InputStream in = file.exists() ? Files.newInputStream(file.toPath()) : SimRun.class.getResourceAsStream("/" + model)) {
			Files.copy(in, this.model.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Parses the model as TestSim does and builds the Engine; occupants.csv goes to the run's folder. */
	public SimRun create() throws Exception {
		Method parse = TestSim.class.getDeclaredMethod("createKbFromTxt", File.class);
		parse.setAccessible(true);
		kb = (KB)parse.invoke(null, model);
		kb.getParams().out_occ_cumulative = file("occupants.csv").getPath();
		return engine(new Engine(new TeciProps(), kb, kb.getParams(), new TimeAccum()));
	}

	/** Loads a .pth model as TestSim does (ParsePth, out_results, kb.init()) and builds the Engine with the given timings. */
	public SimRun createPth(TimeAccum accum) throws Exception {
		kb = ParsePth.load(model.getPath(), model.getParentFile(), model.getName(), false, null);
		kb.getParams().out_results = model.getName().toLowerCase().replace(".pth", ".pfr");
		kb.init();
		kb.getParams().out_occ_cumulative = file("occupants.csv").getPath();
		return engine(new Engine(new TeciProps(), kb, kb.getParams(), accum));
	}

	/** Parses the model with inferno.test.ParseTxt and the given tweak, outputs in the run's folder, and builds the Engine. */
	public SimRun create(Tweaks.ITweak tweak) throws Exception {
		try (InputStream in = Files.newInputStream(model.toPath())) {
			ParseTxt parser = new ParseTxt(in, tweak);
			parser.run();
			kb = parser.getKB();
		}
		for (Field f : Param.class.getFields())
			if (f.isAnnotationPresent(Param.OutputFile.class))
				f.set(kb.getParams(), file((String)f.get(kb.getParams())).getPath());
		kb.getParams().out_snapshot_base = file("snapshot").getPath();
		return engine(new Engine(new TeciProps(), kb, kb.getParams(), new TimeAccum()));
	}

	/** Takes an engine (new or from a snapshot): authorised licence, output kept, observer as TestSim's. */
	public SimRun engine(Engine e) throws Exception {
		engine = e;
		kb = e.getKB();
		Field license = Engine.class.getDeclaredField("d_license");
		license.setAccessible(true);
		license.set(engine, new AuthorisedLM());
		engine.getParam().out = new PrintStream(out, true, "UTF-8");
		engine.addObserver((Observer)(o, arg) -> {
			Map<?, ?> map = (Map<?, ?>)arg;
			synchronized (observed) {
				observed.append(String.format("TS=%5d  T=%8.3f  OCCS=%5d%n", map.get("ts"), map.get("simulation_time"), map.get("occupants_remaining")));
			}
		});
		return this;
	}

	/** Runs the engine to its end as TestSim does. */
	public SimRun run() {
		engine.run();
		engine.waitUntilFinished(10);
		return this;
	}

	public File file(String name) {
		return new File(dir, name);
	}

	/** An output file named after the model, e.g. output("_summary.txt"). */
	public File output(String suffix) {
		String name = model.getName();
		return file(name.substring(0, name.lastIndexOf('.')) + suffix);
	}

	public String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The frame times of a .pfd or .pfg frame index (AVisWriter's chained blocks), b at the index's block size;
	 * each frame's file position is added to positions.
	 */
	public static List<Float> frameIndex(ByteBuffer b, List<Integer> positions) {
		List<Float> times = new ArrayList<>();
		int size = b.getInt();
		for (int block = b.position(); block != -1; block = (int)b.getLong(block)) {
			for (int p = block + 8, n; p < block + size && (n = b.get(p)) != 0; p += n + 5) {
				int pos = 0;
				for (int i = 0; i < n; i++)
					pos |= (b.get(p + 1 + i) & 0xff) << 8 * i;
				positions.add(pos);
				times.add(b.getFloat(p + 1 + n));
			}
		}
		return times;
	}

	/** The frame times in a .pfd's frame index (the index follows the header and the agent data block). */
	public static List<Float> frameTimes(File pfd) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(pfd.toPath()));
		b.position(20 + b.getInt(16));
		return frameIndex(b, new ArrayList<>());
	}

	public String printed() {
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
