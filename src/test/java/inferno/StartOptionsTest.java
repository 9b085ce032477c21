package inferno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import inferno.sim.Param;
import inferno.sim.profiling.TimeAccum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileFilter;

import org.junit.Test;

import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.io.ExampleFileFilter;

/** [start-options] TestSim's file chooser, log file argument and performance table, through the calls TestSim makes. */
public class StartOptionsTest {
	/** TestSim's lines that build the chooser from the props file (the dialog itself is modal, so it is not shown). */
	private static guiFileChooser chooser(File prefPath) throws Exception {
		Properties config = new Properties();
		config.load(new FileInputStream(prefPath));
		File workingDir = new File(config.getProperty("last_dir", ""));
		guiFileChooser chooser = new guiFileChooser();
		chooser.setAllSupportedTypesFilterEnabled(true);
		chooser.addChoosableFileFilter(new ExampleFileFilter("txt", "Inferno files"));
		chooser.addChoosableFileFilter(new ExampleFileFilter("pth", "Pathfinder files"));
		chooser.setSelectedFile(workingDir);
		chooser.selectFirstAppropriateFilter(workingDir);
		return chooser;
	}

	/** The files (and folder) a filter lets the chooser list. */
	private static String listed(FileFilter ff, File dir, File... files) {
		String names = "";
		for (File f : files)
			names += ff.accept(f) ? f.getName() + " " : "";
		return names + (ff.accept(dir) ? "dir" : "");
	}

	/** The chooser (needs a display) lists only .txt and .pth files: at first start with both filters, then from the stored last_dir. */
	@Test
	public void chooserListsModelsAndStartsAtLastDir() throws Exception {
		File dir = Files.createTempDirectory("chooser").toFile();
		File[] files = { new File(dir, "a.txt"), new File(dir, "b.PTH"), new File(dir, "c.csv"), new File(dir, "d.pfr") };
		for (File f : files)
			f.createNewFile();
		File prefPath = new File(dir, "inferno.props");
		prefPath.createNewFile();
		guiFileChooser first = chooser(prefPath);
		assertEquals("a.txt b.PTH dir", listed(first.getFileFilter(), dir, files));

		Properties stored = new Properties();
		stored.setProperty("last_dir", files[0].getAbsolutePath());
		stored.store(new FileOutputStream(prefPath), "");
		guiFileChooser again = chooser(prefPath);
		assertEquals(dir.getCanonicalFile(), again.getCurrentDirectory().getCanonicalFile());
		assertEquals("Inferno files (*.txt)", again.getFileFilter().getDescription());
		Map<String, String> shown = new TreeMap<>();
		for (FileFilter ff : again.getChoosableFileFilters())
			if (ff != again.getAcceptAllFileFilter())
				shown.put(ff.getDescription(), listed(ff, dir, files));
		assertEquals("{All supported types=a.txt b.PTH dir, Inferno files (*.txt)=a.txt dir, Pathfinder files (*.pth)=b.PTH dir}", shown.toString());
	}

	/** A run with the log argument and print_performance 1: out, err and the timing table go to the log file. */
	@Test
	public void logFileTakesOutputAndPerformanceTable() throws Exception {
		TimeAccum accum = new TimeAccum();
		accum.begin("INFERNO");
		accum.begin("STARTUP");
		SimRun r = new SimRun("models/options.pth").createPth(accum);
		Param param = r.kb.getParams();
		param.out = new PrintStream(new File(r.model.getParentFile(), "run.log"));
		param.err = param.out;
		accum.end("STARTUP");
		r.run();
		accum.end("INFERNO");
		if (param.print_performance)
			accum.printSummary(param.out, "INFERNO", "STARTUP", "STEERING CALC", "UPDATE LOCATION", "UPDATE TARGET", "HANDLE OCC CLSN", "RENDERER", "WRITE OUTPUT", "CHECK PAUSE", "UPDATE COUNTS", "UPDATE DOORS", "A", "B");
		param.out.close();

		String log = r.read(r.file("run.log"));
		assertEquals("", r.printed());
		assertTrue(log, log.contains("[Warning] 2 Overlapping Occupants") && log.contains("SIMULATION END"));
		for (String section : new String[] { "STARTUP", "STEERING CALC", "UPDATE LOCATION", "WRITE OUTPUT", "UPDATE DOORS", "INFERNO" }) {
			Matcher m = Pattern.compile("(?m)^" + section + " +([0-9.]+) s .* ([0-9]+)$").matcher(log);
			assertTrue(section + "\n" + log, m.find() && Long.parseLong(m.group(2)) > 0);
		}
	}
}
