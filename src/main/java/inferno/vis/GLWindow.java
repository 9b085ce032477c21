/*
 * Builds the main visualisation window: a tool toolbar and a display-toggle toolbar above an
 * OpenGL view of the engine, and a playback panel below. Toggle buttons drive the view's
 * DisplayFilter, registering or removing per-class predicates and then re-rendering, while the
 * playback panel pauses, resumes and sets the engine's delay parameter. The view must exist before
 * the toolbars are built because both read from it, and the filter actions register their initial
 * filters against it as they are constructed.
 */
package inferno.vis;

import inferno.geom.VorDensityField;
import inferno.sim.Engine;
import inferno.vis.rend.RendOccAgent;
import inferno.vis.rend.RendVorDensityField;
import inferno.vis.rend.RendWingedEdge;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.PixelFormat;

import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.Utils;
import thunderheadeng.gui.guiFrame;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.navtools.CursorTool;

public class GLWindow extends guiFrame
{
	private final GLView d_glView;
	/**
	 * Describes the action toolbar in order: a String becomes a label, null becomes a separator
	 * and a BoolAction becomes a toggle button.
	 */
	private final Object[] d_filters;

	private final Engine d_engine;

	public GLWindow(String title, Engine engine)
	{
		super(title);

		d_engine = engine;

		try
		{
			d_glView = new GLView(getGD(), getPF(), engine);
		}
		catch (LWJGLException e)
		{
			// Turns the checked OpenGL setup failure into an unchecked one so the constructor
			// fails outright; only the message is kept.
			throw new RuntimeException(e.getMessage());
		}

		// Each FilterAction here starts unselected, so its class is registered with the
		// hide-everything filter straight away and that layer stays off until toggled.
		d_filters = new Object[]
		{
			"Mesh:",
			new FilterAction("Show Tris", RendWingedEdge.TRI_OUTLINE_FILTER.class, false),
			new FilterAction("Animate", GLView.ANIMATION_FILTER.class, false),
			new FilterAction("Trimmed Edges", RendWingedEdge.TRIMMED_EDGE_FILTER.class, false),
			null,
			"Occ Colors:",
			new FilterAction("Priority", RendOccAgent.COLOR_PRIORITY_FILTER.class, false),
			new FilterAction("Full Path", RendOccAgent.FULL_PATH_FILTER.class, false),
		};

		JPanel controlPane = new JPanel(new BorderLayout());

		controlPane.add(createToolsToolBar(), BorderLayout.NORTH);
		controlPane.add(createActionToolBar(), BorderLayout.SOUTH);
		
		getContentPane().add(controlPane,BorderLayout.NORTH);
		
		getContentPane().add(d_glView, BorderLayout.CENTER);
		getContentPane().add(createControlPanel(engine), BorderLayout.SOUTH);

		// Packs before centring so the location is computed from the final window size.
		pack();
		setLocationRelativeTo(null);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setVisible(true);
	}
	
	private JToolBar createToolsToolBar()
	{
		final JToolBar toolbar = new JToolBar();
		
		toolbar.setFloatable(false);
		toolbar.setRollover(false);
		
		Utils.noToolBarFocus(toolbar);
		
		for (CursorTool tool : d_glView.getTools())
		{
			toolbar.add(d_glView.getToolMgr().getToolbarButton(tool));
		}
		
		return toolbar;
	}

	private JToolBar createActionToolBar()
	{
		final JToolBar toolbar = new JToolBar();
		toolbar.setRollover(false);
		toolbar.setFloatable(false);
		
		Utils.noToolBarFocus(toolbar);
		
		// Buttons whose actions report the same non-negative group ID share one ButtonGroup,
		// created the first time that ID appears; negative IDs leave the button ungrouped.
		final Map<Integer,ButtonGroup> btnGroups = new HashMap<>();
		
		for (Object o : d_filters)
		{
			if (o instanceof String)
			{
				toolbar.add(new guiLabel((String)o));
			}
			else if (o == null)
			{
				toolbar.addSeparator();
			}
			else if (o instanceof BoolAction)
			{
				final BoolAction act = (BoolAction)o;
				final JToggleButton btn = new JToggleButton(act);
				final int groupID = act.getGroupID();
				
				if (groupID >= 0)
				{
					ButtonGroup group = btnGroups.get(groupID);
					
					if (group == null)
					{
						group = new ButtonGroup();
						btnGroups.put(groupID,group);
					}
					
					group.add(btn);
				}
				
				toolbar.add(btn);
			}
		}
		
		return toolbar;
	}

	private guiPanel createControlPanel(Engine engine)
	{
		final guiPanel p = new guiPanel(new FlowLayout(FlowLayout.CENTER,6,6));
		// The delay value is written back to the engine only after validation, on Enter or when
		// the field loses focus, and the text is reselected so the next entry replaces it.
		final guiIntField slowerFld = new guiIntField(engine.getParam().slower);

		slowerFld.addKeyListener(new KeyAdapter() 
		{
			@Override public void keyReleased(KeyEvent e)
			{
				if (e.getKeyCode() != KeyEvent.VK_ENTER) return;

				if (slowerFld.validateData(false,false))
				{
					engine.getParam().slower = (Integer)slowerFld.getValue();
					slowerFld.selectAll();
				}
			}
		});

		slowerFld.addFocusListener(new FocusListener() 
		{
			@Override public void focusLost(FocusEvent e)
			{
				if (slowerFld.validateData(false,false))
				{
					engine.getParam().slower = (Integer)slowerFld.getValue();
					slowerFld.selectAll();
				}
			}

			@Override public void focusGained(FocusEvent e) {}
		});

		final JButton playBtn = new JButton(">");

		playBtn.addActionListener(new ActionListener()
		{
			@Override public void actionPerformed(ActionEvent e)
			{
				// The label shows what the next click will do: "||" while running, ">" while
				// paused.
				if (engine.isPaused())
				{
					playBtn.setText("||");
					engine.resume();
				}
				else
				{
					playBtn.setText(">");
					engine.pause();
				}
			}
		});

		p.add(playBtn);
		p.add(new guiLabel("Delay (ms):"));
		p.add(slowerFld);

		return p;
	}

	public void render(List disp)
	{
		d_glView.show(disp);
	}

	private static GraphicsDevice getGD()
	{
		final GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		final GraphicsDevice[] gd = env.getScreenDevices();

		// Uses the first screen device reported by the local graphics environment.
		return gd[0];
	}

	private static PixelFormat getPF()
	{
		return new PixelFormat();
	}

	private class BoolAction extends BooleanAction
	{
		public BoolAction(String name, boolean initVal) { super(name, initVal); }

		/**
		 * Buttons with the same, non-negative, group IDs will be grouped such that, at most, one
		 * can be selected.
		 */
		protected int getGroupID() { return -1; }
	}

	private class VDFFilterAction extends BoolAction
	{
		private final VorDensityField.Interpolation d_interp;

		public VDFFilterAction(String name, VorDensityField.Interpolation interp)
		{
			// Starts selected only for the default interpolation, so within group 1 that button is
			// the one initially pressed.
			super(name, interp == VorDensityField.DEF_INTERP);
			d_interp = interp;
		}

		/**
		 * Only the newly selected button pushes its interpolation to the density-field renderer;
		 * the deselected one just re-renders.
		 */
		@Override protected void stateChanged()
		{
			if (isSelected())
			{
				((RendVorDensityField)d_glView.REND_MAP.get(VorDensityField.class)).setInterp(d_interp);
			}

			d_glView.render();
		}
		
		@Override protected int getGroupID() { return 1; }
	}

	private class FilterAction extends BoolAction
	{
		private final Class d_filterType;
		private final Predicate d_filter;

		public FilterAction(String name, Class filterType, boolean initVal)
		{
			// Defaults to the shared reject-all predicate, so toggling off hides every object of
			// the filter type.
			this(name,filterType,DisplayFilter.FILTER_ALL,initVal);
		}

		public FilterAction(String name, Class filterType, Predicate filter, boolean initVal)
		{
			super(name, initVal);

			d_filterType = filterType;
			d_filter = filter;

			if (!initVal) d_glView.getFilters().registerFilter(filterType,d_filter);
		}

		/**
		 * Selected means shown: deselecting registers the predicate to hide the type, selecting
		 * removes it, and the view is redrawn either way.
		 */
		@Override protected void stateChanged()
		{
			if (!isSelected())
			{
				d_glView.getFilters().registerFilter(d_filterType,d_filter);
			}
			else
			{
				d_glView.getFilters().removeFilter(d_filterType);
			}

			d_glView.render();
		}
	}

	private class VDFFastSearchAction extends BoolAction
	{
		public VDFFastSearchAction() { super("FS",true); }

		/**
		 * Passes the button state straight through as the renderer's fast-search flag; the action
		 * starts selected.
		 */
		@Override protected void stateChanged()
		{
			((RendVorDensityField)d_glView.REND_MAP.get(VorDensityField.class)).setFastSearch(isSelected());
			d_glView.render();
		}
	}
}
