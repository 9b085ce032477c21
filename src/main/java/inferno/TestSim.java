package inferno;

import inferno.io.InfernoIO;
import inferno.parse2.SimpleParser;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.Param;
import inferno.sim.profiling.TimeAccum;
import inferno.test.ParsePth;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import merlin.MerlinApp;

import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.util.TeciProps;

public class TestSim
{

	// Gotta catch 'em all :o)
	static
	{
		// AWT's event dispatch thread creates an instance of the class named here and calls its
		// public handle(Throwable) for uncaught exceptions, so this class needs a public
		// no-argument constructor.
		System.setProperty("sun.awt.exception.handler", TestSim.class.getName());

		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void handle(Throwable t)
	{
		t.printStackTrace();
		// Any uncaught AWT exception ends the process with status 0, the same as a normal exit.
		System.exit(0);
	}


	public static void main(String[] args) throws Exception
	{
		File file = null;

		if(args.length > 0)
		{
			file = new File(args[0]);
		}

		if(file == null || !file.exists())
		{
			// Allow user to choose file
			Properties config = new Properties();
			File prefPath = new File("inferno.props");

			// Created empty on the first run so that load() has a file to read.
			if(!prefPath.exists())
				prefPath.createNewFile();

			try(FileInputStream prefIn = new FileInputStream(prefPath))
			{
				config.load(prefIn);
			}

			File workingDir = new File(config.getProperty("last_dir", ""));

			guiFileChooser chooser = new guiFileChooser();

			chooser.setAllSupportedTypesFilterEnabled(true);
			chooser.addChoosableFileFilter(new ExampleFileFilter("txt", "Inferno files"));
			chooser.addChoosableFileFilter(new ExampleFileFilter("pth", "Pathfinder files"));

			chooser.setSelectedFile(workingDir);
			chooser.selectFirstAppropriateFilter(workingDir);

			if(chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
				return;

			file = chooser.getSelectedFile();

			// remember the chosen file for the next run
			config.setProperty("last_dir", file.getAbsolutePath());

			// Written to the same relative path it was read from, so preferences follow the
			// working directory.
			try(FileOutputStream prefOut = new FileOutputStream("inferno.props"))
			{
				config.store(prefOut, "");
			}

		}

		final TimeAccum accum = new TimeAccum();
		accum.begin("INFERNO");
		accum.begin("STARTUP");

		final Engine engine;

		if(file.getName().endsWith(".snapshot"))
		{
			// JNI libraries must be loaded before opening a snapshot
			System.loadLibrary("FreeImage");
			System.loadLibrary("Pathfinder_jni");

			engine = new InfernoIO().openSnapshot(file.getPath());
			initGraphics(engine.getParam());
		}
		else if (file.getName().toLowerCase().endsWith(".txt"))
		{
			// txt file
			KB kb = createKbFromTxt(file);

			// JNI libs required to render anything
			initGraphics(kb.getParams());

			engine = new Engine(loadPrefs(), kb, kb.getParams(), accum);
		}
		else if(file.getName().toLowerCase().endsWith(".pth"))
		{
			String inputPath = file.getPath();
			File f = new File(inputPath);
			KB kb = ParsePth.load(inputPath, f.getParentFile(), f.getName(), false, null);
			// The results name is derived from the lower-cased file name with no folder, e.g.
			// "Run.PTH" becomes "run.pfr".
			kb.getParams().out_results = file.getName().toLowerCase().replace(".pth", ".pfr");
			// init() runs after out_results is set so that it sees the derived name.
			kb.init();

			// JNI libs required to render anything
			initGraphics(kb.getParams());

			engine = new Engine(loadPrefs(), kb, kb.getParams(), accum);
		}
		else
		{
			// Files with any other extension end the program with no message.
			return;
		}

		Param param = engine.getKB().getParams();

		// An optional second argument names a log file in the input's folder, and both out and err
		// write to it.
		if(args.length > 1)
		{
			param.out = new PrintStream(new File(file.getParentFile(), args[1]));
			param.err = param.out;
		}

		// Closing the view exits at once if the run has finished; otherwise the user is asked
		// whether to exit.
		if(engine.getGLView() != null)
			engine.getGLView().addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosed(WindowEvent e)
				{
					if(engine.isFinished())
						System.exit(0);

					if(JOptionPane.showConfirmDialog(null, "Would you like to exit inferno?", "Exit?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
						System.exit(0);
				}
			});

		accum.end("STARTUP");

		engine.addObserver(new EngineObserver());
		engine.run();
		engine.waitUntilFinished(100);

		accum.end("INFERNO");

		if(param.print_performance)
			accum.printSummary(param.out, "INFERNO", "STARTUP", "STEERING CALC", "UPDATE LOCATION", "UPDATE TARGET", "HANDLE OCC CLSN", "RENDERER", "WRITE OUTPUT", "CHECK PAUSE", "UPDATE COUNTS", "UPDATE DOORS", "A", "B");

		// With a view open the JVM stays up after the run and exits through the window listener
		// instead.
		if(engine.getGLView() == null)
			System.exit(0);

	}

	/**
	 * Falls back to empty preferences when the application preferences cannot be read.
	 */
	private static TeciProps loadPrefs()
	{
		try
		{
			return MerlinApp.loadAppPreferences();
		}
		catch (IOException e)
		{
			return new TeciProps();
		}
	}

	/**
	 * Loads the JNI libraries needed for rendering when visualisation is enabled.
	 */
	private static void initGraphics(Param params)
	{
		if(params.show_vis)
		{
			// A slower value of 0 becomes 15, and only when visualisation is on.
			if(params.slower == 0)
				params.slower = 15;

			System.loadLibrary("FreeImage");
			System.loadLibrary("Pathfinder_jni");
		}
	}

	/**
	 * Parses an Inferno text file and points every output at a file next to it that shares its
	 * base name. A parse error prints the last line read and exits with status 1.
	 */
	private static KB createKbFromTxt(File file) throws IOException
	{
		FileInputStream in = new FileInputStream(file);

		SimpleParser parser = new SimpleParser(in);

		try
		{
			parser.run();
		}
		catch(Exception e)
		{
			System.err.println("parse error [line " + parser.getLastLineN() + "]: " + parser.getLastLine());
			System.err.println(e.getLocalizedMessage());
			e.printStackTrace();
			System.exit(1);
		}
		finally
		{
			in.close();
		}

		Param params = parser.getParam();

		File folder = file.getParentFile();
		String defaultName = file.getName();
		// Callers only pass ".txt" files, so a dot is present: "bldg.txt" gives "bldg", which
		// gives "bldg.pfd", "bldg_rooms.csv" and so on.
		defaultName = defaultName.substring(0, defaultName.lastIndexOf('.'));

		params.set("out_occ_time_history", new File(folder, defaultName + ".pfd").getAbsolutePath());
		params.set("out_geom_time_history", new File(folder, defaultName + ".pfg").getAbsolutePath());
		params.set("out_clear_times", null);
		params.set("out_room_usage", new File(folder, defaultName + "_rooms.csv").getAbsolutePath());
		params.set("out_door_usage", new File(folder, defaultName + "_doors.csv").getAbsolutePath());
		params.set("out_summary", new File(folder, defaultName + "_summary.txt").getAbsolutePath());
		params.set("out_performance", new File(folder, defaultName + "_performance.txt").getAbsolutePath());
		params.set("out_snapshot_base", new File(folder, defaultName).getAbsolutePath());

		return parser.getKB();
	}

	private static class EngineObserver implements Observer
	{
		@Override
		public void update(Observable o, Object arg)
		{
			// Every key read below must be present with exactly this boxed type, or the cast or
			// unboxing throws.
			Map<String, Object> map = (Map<String, Object>)arg;

			long ts  = (Long)map.get("ts");
			double ts_path_time_sec = (Double)map.get("simulation_time");
			double ts_wall_time_sec = (Double)map.get("wall_clock_time");
			int occs = (Integer)map.get("occupants_remaining");
			double dtg = (Double)map.get("distance_to_goal_min");

			System.out.printf("TS=%5d  T=%8.3f  T_WALL=%8.3f  OCCS=%5d  DTG_MIN=%8.2f\n", ts, ts_path_time_sec, ts_wall_time_sec, occs, dtg);
		}

	}
}
