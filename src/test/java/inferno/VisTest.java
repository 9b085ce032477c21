package inferno;

import static org.junit.Assert.*;

import inferno.sim.OccAgent;
import inferno.vis.GLView;
import inferno.vis.GLWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.vecmath.Point4d;

import org.junit.Test;

import thunderheadeng.scene3d.nativebuffered.Camera;

/**
 * The visualisation window (show_vis 1): it needs a display (CI runs the tests under xvfb-run).
 */
public class VisTest {

	/** The example model with show_vis 1, its engine built (which opens the window) as TestSim does. */
	private static SimRun open() throws Exception {
		// The example's text is rewritten so the window opens; the file is changed before
		// create(), which builds the engine and opens the window.
		SimRun r = new SimRun("examples/oneroom.txt");
		Files.write(r.model.toPath(), r.read(r.model).replace("show_vis 0", "show_vis 1").getBytes("UTF-8"));
		r.create();
		r.engine.getParam().slower = 15;
		Thread.sleep(500); // let the window paint once
		// An empty task run with invokeAndWait returns only once every event queued before it has
		// been handled, so the first paint is done.
		EventQueue.invokeAndWait(() -> {});
		return r;
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Depth-first search of nested containers for the first button whose text matches exactly;
	 * null when there is none.
	 */
	private static AbstractButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && text.equals(((AbstractButton)k).getText()))
				return (AbstractButton)k;
			AbstractButton b = k instanceof Container ? button((Container)k, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	/** Where the view's camera puts a world point, in canvas pixels (AWT, y down). */
	private static Point screen(GLView view, double x, double y) throws Exception {
		Point4d p = new Point4d(x, y, 0, 1);
		((Camera)field(view, "d_camera")).getMatrix(0).transform(p);
		// From clip coordinates (-1 to 1) to pixels, with y flipped for AWT: p.x/p.w = 0 gives
		// width/2, and p.y/p.w = 1 gives row 0.
		return new Point((int)Math.round((p.x / p.w + 1) / 2 * view.getWidth()), (int)Math.round((1 - p.y / p.w) / 2 * view.getHeight()));
	}

	private static void mouse(GLView view, int id, Point p) throws Exception {
		// Dispatched on the event thread and waited for, so the view's handler has finished before
		// the test checks the result.
		EventQueue.invokeAndWait(() -> view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(), 0, p.x, p.y, 1, false, MouseEvent.BUTTON1)));
	}

	@Test
	public void windowOpensPausedRunsOnResumeAndStopsOnPause() throws Exception {
		// stderr is captured so the test can require that the run printed nothing there.
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		System.setErr(new PrintStream(errors, true));
		SimRun r = open();
		GLWindow w = r.engine.getGLView();
		try {
			assertTrue(w.isShowing() && r.engine.isPaused());
			for (String b : new String[] { "Rotate", "Trace to Dest", "Trace Crossings", "Trace Obstructed", "Trimmed Edges", "Priority", "Full Path" })
				assertNotNull(b, button(w, b));
			// the renderers' optional paths: triangles outlined, and the room's mesh moved as an animation
			r.kb.getNodes().get(0).setAnimationId(0);
			EventQueue.invokeAndWait(() -> { button(w, "Show Tris").doClick(); button(w, "Animate").doClick(); });

			r.engine.run();
			Thread.sleep(1000);
			assertEquals(1, r.engine.getCurrentTimeStep()); // held at the first step's pause check
			EventQueue.invokeAndWait(() -> button(w, ">").doClick()); // play
			// Poll with a 10 s deadline, so a stalled run fails the assertion instead of hanging
			// the test.
			long until = System.currentTimeMillis() + 10000;
			while (r.engine.getCurrentTimeStep() < 20 && System.currentTimeMillis() < until)
				Thread.sleep(50);
			assertTrue(r.engine.getCurrentTimeStep() >= 20);
			EventQueue.invokeAndWait(() -> button(w, "||").doClick()); // pause
			// Give the pause 300 ms to take hold, then require the step count to stay the same for
			// another 700 ms.
			Thread.sleep(300);
			long ts = r.engine.getCurrentTimeStep();
			Thread.sleep(700);
			assertEquals(ts, r.engine.getCurrentTimeStep());
			assertTrue(r.printed().contains("paused\nresume\n"));
		} finally {
			// Cancel and wait so the engine thread does not outlive the test; stderr is restored
			// before dispose, so dispose's output is not checked.
			r.engine.cancel();
			r.engine.waitUntilFinished(10);
			System.setErr(err);
			EventQueue.invokeAndWait(w::dispose);
		}
		assertEquals("", errors.toString());
	}

	@Test
	public void clicksPickTheOccupantUnderTheCursorAndToolsGetWorldPoints() throws Exception {
		SimRun r = open();
		GLView view = (GLView)field(r.engine.getGLView(), "d_glView");
		PrintStream out = System.out;
		try {
			// the model's bounds (10 m x 6 m) are fitted into the canvas
			for (Point p : new Point[] { screen(view, 0, 0), screen(view, 10, 6) })
				assertTrue(p.toString(), p.x >= 0 && p.y >= 0 && p.x < view.getWidth() && p.y < view.getHeight());

			OccAgent[] occs = r.kb.getAgents().toArray(new OccAgent[0]);
			for (OccAgent a : occs) {
				// Clicks a little off the occupant's centre; after each click only that occupant
				// is selected, so a new pick clears the last one.
				mouse(view, MouseEvent.MOUSE_CLICKED, screen(view, a.getPos().x + 0.1, a.getPos().y - 0.1));
				for (OccAgent b : occs)
					assertEquals(a + " / " + b, a == b, b.isSelected());
			}
			mouse(view, MouseEvent.MOUSE_CLICKED, screen(view, 5, 1)); // empty floor
			for (OccAgent b : occs)
				assertFalse(b.isSelected());

			// a tool's press reaches the project's trace function, which finds the floor point under the cursor
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			System.setOut(new PrintStream(printed, true));
			view.getToolMgr().setCurrentTool(view.getTools()[1]);
			mouse(view, MouseEvent.MOUSE_PRESSED, screen(view, 7, 2));
			// The E allows the exponent form that Double.toString can print; the first "(x, y, z)"
			// found is taken.
			Matcher m = Pattern.compile("\\(([-0-9.E]+), ([-0-9.E]+), ([-0-9.E]+)\\)").matcher(printed.toString());
			assertTrue(printed.toString(), m.find());
			assertEquals(7, Double.parseDouble(m.group(1)), 0.05);
			assertEquals(2, Double.parseDouble(m.group(2)), 0.05);
		} finally {
			System.setOut(out);
			EventQueue.invokeAndWait(r.engine.getGLView()::dispose);
		}
	}

	/** A host asks for the window of a run started without one, from its own thread. */
	@Test(timeout = 30000)
	public void showVisOpensTheWindowFromAnotherThread() throws Exception {
		// The model is left with show_vis 0, so no window exists yet; the timeout makes a hang
		// between threads fail the test.
		SimRun r = new SimRun("examples/oneroom.txt").create();
		assertNull(r.engine.getGLView());
		r.engine.showVis();
		GLWindow w = r.engine.getGLView();
		try {
			// Flush the event queue so the window that showVis asked for is showing before the
			// check.
			EventQueue.invokeAndWait(() -> {});
			assertTrue(w.isShowing() && r.engine.getParam().show_vis);
		} finally {
			EventQueue.invokeAndWait(w::dispose);
		}
	}
}
