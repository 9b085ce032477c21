/*
 * Shows simulation objects on an LWJGL canvas through per-class renderers, and gives mouse tools
 * for selecting agents and probing traces on the mesh. show() stores the list of objects. paintGL
 * then applies any viewport request left by componentResized and reloads the projection from the
 * camera on every frame. It draws each object whose exact class has an entry in REND_MAP, first in
 * an opaque pass and then in a blended translucent pass, each pass followed by the extra renderers
 * in d_miscRenderers. The trace tools refill d_miscRenderers on each left drag and repaint, while
 * a plain click casts a ray into the knowledge base's agent index and selects the closest agent it
 * hits.
 */
package inferno.vis;

import inferno.data2.ANode;
import inferno.data2.Elevator;
import inferno.data2.ElevatorLevel;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.geom.VorDensityField;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.vis.rend.IRenderer;
import inferno.vis.rend.RendMeshTri;
import inferno.vis.rend.RendOccAgent;
import inferno.vis.rend.RendVertex;
import inferno.vis.rend.RendVorDensityField;
import inferno.vis.rend.RendWingedEdge;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.AWTGLCanvas;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.PixelFormat;
import org.lwjgl.util.glu.Sphere;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.colorscheme.ColorMgr;
import thunderheadeng.gui.colorscheme.ColorScheme;
import thunderheadeng.gui.guiStatusMessage;
import thunderheadeng.gui.tool.ToolManager;
import thunderheadeng.scene3d.SceneColors;
import thunderheadeng.scene3d.nativebuffered.ARenderCounter;
import thunderheadeng.scene3d.nativebuffered.BasicRenderer;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.OverlayLayout;
import thunderheadeng.scene3d.nativebuffered.RenderPanel;
import thunderheadeng.scene3d.nativebuffered.Scene;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.nativebuffered.Viewport;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CompositeFunc;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.DragFunc;
import thunderheadeng.scene3d.navtools.ISelectionLogic;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.NavtoolUtil;
import thunderheadeng.scene3d.navtools.OrbitFunc;
import thunderheadeng.scene3d.navtools.SelectionFunc;
import thunderheadeng.scene3d.navtools.ZoomFunc;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickConfig;
import thunderheadeng.scene3d.picking.IPickRoot;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Predicates;

/**
 * Acts as the render surface for the tool framework and listens to its own mouse events. Of the
 * AWT mouse callbacks, only mouseClicked has a body.
 */
public class GLView extends AWTGLCanvas implements MouseMotionListener, MouseListener, IRenderSurface
{
    /**
     * Maps an object's exact runtime class to its renderer. Lookups use getClass(), so an instance
     * of a subclass of a mapped class finds no renderer and is skipped both when sizing the bounds
     * and when drawing.
     */
    public final Map<Class, IRenderer> REND_MAP;
    /**
     * Extra renderers that paintGL calls with a null object after the shown objects, and only
     * while d_objs is non-null. It is an identity set that the trace tools clear and refill on
     * each drag.
     */
    private final Set<IRenderer> d_miscRenderers;
    private final Engine d_engine;
    private final DisplayFilter d_filterMgr;//filters clutter and stuff
    /**
     * Never holds an empty list: show() turns both null and empty into null, so paintGL tests only
     * for null.
     */
    private List d_objs;//objects to show
    private AABox d_bounds;//bounds of objects
    /**
     * Written by componentResized and consumed by paintGL, both under the lock on this view.
     */
    private Rectangle d_resize;//null if no resize request

    /**
     * Holds the overlay layout that wraps a BasicRenderer for the scene. updateProj calls
     * layoutComponents on whichever panel is current, so setRootPanel changes what the next frame
     * lays out.
     */
    private RenderPanel d_rootPanel = new RenderPanel();
    /**
     * The same instance is placed in the scene, refitted by updateBounds and read by updateProj
     * each frame.
     */
    private final Camera d_camera;
    private final View d_view;
    private final ToolManager d_toolMgr;
    /**
     * The tools in the order rotate, trace to dest, crossings, obstructed. getTools hands out this
     * array itself.
     */
    private final CursorTool[] d_tools;
    /**
     * Turns render requests made through the IRenderSurface methods into repaints of this canvas.
     */
    private final ARenderCounter d_renderCounter;
    
    /**
     * Cache that stays null until the first getElevatorNodes call and is never rebuilt after that.
     */
    private Set<ANode> d_elevatorNodes;
    
    /**
     * Throws LWJGLException when the superclass cannot create the GL canvas for the given device
     * and pixel format.
     */
    public GLView(GraphicsDevice device, PixelFormat pxfmt, Engine engine) throws LWJGLException
    {
        super(device, pxfmt);

        REND_MAP = new Hashtable<>();
        REND_MAP.put(Vertex.class, new RendVertex());
        REND_MAP.put(WingedEdge.class, new RendWingedEdge());
        REND_MAP.put(Tri.class, new RendMeshTri());
        REND_MAP.put(OccAgent.class, new RendOccAgent());
        REND_MAP.put(VorDensityField.class, new RendVorDensityField());
        
        // forceRender repaints only the rectangle of the given viewport, and getFullVP reports the
        // whole canvas at its current size.
        d_renderCounter = new ARenderCounter()
        {
            protected void forceRender(Viewport vp)
            {
                GLView.this.repaint(vp.x(), vp.y(), vp.w(), vp.h());
            }

            protected Viewport getFullVP()
            {
                return new Viewport(0, 0, GLView.this.getWidth(), GLView.this.getHeight());
            }
        };

        d_filterMgr = new DisplayFilter();

        d_toolMgr = new ToolManager(this);
        // Tool, snap point and guide colours are all green. The tools reach this scheme through
        // TOOL_CTRL.getColors.
        final ColorMgr CLR_MGR = new ColorMgr();
        ColorScheme clp = new ColorScheme("colors");
        clp.setColor(SceneColors.TOOL_COLOR, Color.GREEN);
        clp.setColor(SceneColors.SNAP_POINT_COLOR, Color.GREEN);
        clp.setColor(SceneColors.TOOL_GUIDES_COLOR, Color.GREEN);

        CLR_MGR.setCurrentColorScheme(clp);

        // Controller shared by all four cursor tools. It offers a two-slot scene array with both
        // slots null, no snapper, no status message, metres for both length units, and this canvas
        // as the render component.
        final IToolController TOOL_CTRL = new IToolController() {

            public ModelScene[] getToolScenes() {
                return new ModelScene[2];
            }

            public GeomPicker getSnapper() {
                return null;
            }

            public ColorMgr getColors() {
                return CLR_MGR;//for changing colors
            }

            public Component getRenderComp() {
                return GLView.this;//actually render here
            }

            public guiStatusMessage getStatusMessage() {
                return null;
            }

            public Unit[] getLengthUnits() {
                return new Unit[]
                        {
                            SI.METER,
                            SI.METER
                        };
            }
        };

        //create the camera
        d_camera = new OrthoCamera(
                new Point3d(0d, 0d, 1d), new Point3d(0d, 0d, 0d), new Vector3d(0d, 1d, 0d), 0.1d, 10000d, 10d);

        //create the scene
        final Scene SCENE = new Scene();
        // The scene holds the same camera that updateBounds resets and updateProj reads, so
        // refitting the camera needs no separate update of the scene.
        SCENE.setCamera(d_camera);

        //create the renderer using the scene
        OverlayLayout ol = new OverlayLayout();
        // BasicRenderer is the only layer in this overlay.
        ol.add(new BasicRenderer(SCENE));
        d_rootPanel.setLayoutManager(ol);

        //finally create the view with the scene and a repainter canvas function
        d_view = new View(this, SCENE);
        
        // PickRoot.find adds no results and both SelectionLogic callbacks are empty. Clicking on
        // an agent is instead handled by mouseClicked.
        final PickRoot PICK_ROOT = new PickRoot();
        final ISelectionLogic SEL_LOGIC = new SelectionLogic();
        final SelectionFunc SEL_TOOL = new SelectionFunc(new GeomPicker(PICK_ROOT, d_view), SEL_LOGIC);
        final DragFunc PAN_TOOL = new DragFunc();
        final ZoomFunc ZOOM_TOOL = new ZoomFunc();
        // Combines orbit, zoom, pan and selection into the single function that drives the rotate
        // tool.
        final CompositeFunc COMP_TOOL = NavtoolUtil.newCompositeNav3DTool(new OrbitFunc(),
                ZOOM_TOOL, PAN_TOOL, SEL_TOOL);

        //now the "tools"

        //Pick and rotate tool. Allows single click pick, drag pick, and drag pan.
        {
            final CursorTool ROTATETOOL = new CursorTool(TOOL_CTRL, COMP_TOOL);
            d_toolMgr.addTool(ROTATETOOL, "Rotate", "Rotate Model", null);
            
            final CursorTool TRACE_TOOL1 = new CursorTool(TOOL_CTRL, new TraceToDestFunc());
            d_toolMgr.addTool(TRACE_TOOL1, "Trace to Dest", "Trace to Dest", null);
            final CursorTool TRACE_TOOL2 = new CursorTool(TOOL_CTRL, new CrossingsFunc());
            d_toolMgr.addTool(TRACE_TOOL2, "Trace Crossings", "Trace Crossings", null);
            final CursorTool TRACE_TOOL3 = new CursorTool(TOOL_CTRL, new ObstructedFunc());
            d_toolMgr.addTool(TRACE_TOOL3, "Trace Obstructed", "Trace Obstructed", null);
            
            // The order of this array fixes the order that getTools returns.
            d_tools = new CursorTool[]{ROTATETOOL,TRACE_TOOL1,TRACE_TOOL2,TRACE_TOOL3};
            
            // Each tool gets the shared view it works through.
            for(CursorTool t : d_tools)
                    t.setView(d_view);

            // The rotate tool is active when the view opens.
            d_toolMgr.setCurrentTool(ROTATETOOL);
        }
    
        // The engine is kept rather than a KB, so each paint and each click reads the engine's
        // current KB.
        d_engine = engine;

        setSize(800, 600);
        // Because of this registration, componentResized below runs on every size change and posts
        // a viewport request for paintGL.
        addComponentListener(this);//listen to my own component to get requested resizes
        addMouseMotionListener(this);
        addMouseListener(this);

        d_objs = null;
        d_resize = null;
        d_miscRenderers = new IdentityHashSet();        
    }
    
    /**
     * Walks the levels of every elevator and adds each level's pickupNode to an identity set, so
     * distinct node objects stay distinct even when they compare equal. The first call's KB
     * decides the contents for good, and later calls return the same live set whatever KB they
     * pass.
     */
    public Set<ANode> getElevatorNodes(KB kb)
    {
        if(d_elevatorNodes == null)
        {
            d_elevatorNodes = new IdentityHashSet();
            Iterator it = kb.getElevatorControl().getElevators().iterator();
            while(it.hasNext())
                for(ElevatorLevel l : ((Elevator)it.next()).getLevels())
                    d_elevatorNodes.add(l.pickupNode);
        }                
        
        return d_elevatorNodes;
    }
    
    public ToolManager getToolMgr()
    {
        return d_toolMgr;
    }
    
    /**
     * Returns the internal array, so a caller that writes to it changes the view's own tool list.
     */
    public CursorTool[] getTools()
    {
        return d_tools;
    }

    public DisplayFilter getFilters()
    {
        return d_filterMgr;
    }

    /**
     * No key is stored: setKey discards its argument and getKey always returns null.
     */
    public Integer getKey()
    {
        return null;
    }

    public void setKey(Integer key)
    {
    }
    
    /**
     * Returns null; d_rootPanel is used only through updateLayout and updateProj.
     */
    public RenderPanel getRootPanel()
    {
        return null;
    }

    /**
     * Only delegates to the superclass; the constructor's initial 800 by 600 size also passes
     * through here.
     */
    @Override
    public void setSize(int x, int y)
    {
        super.setSize(x, y);
    }
    
    public void setRootPanel(RenderPanel panel)
    {
        d_rootPanel = panel;
    }

    /**
     * Gives the root panel a viewport covering the whole canvas. Nothing in this class calls it,
     * and paintGL only calls layoutComponents.
     */
    public void updateLayout()
    {
        d_rootPanel.setViewport(0, 0, getWidth(), getHeight());
    }
    
    /**
     * Keeps a reference to the caller's list rather than a copy. The camera is refitted only while
     * once is false. For example, show(empty) stores null, fits the unit box and leaves once
     * false. show([tri]) then fits the triangle's bounds and sets once to true. A later
     * show([agent]) keeps the camera where it was.
     */
    public void show(List objs)
    {
        if(objs == null || objs.isEmpty())
            d_objs = null;
        else
            d_objs = objs;
        
        if(!once)
        {
            updateBounds();
            once = d_objs != null; // fit again until objects are shown
        }
        
        repaint();
    }
    
    /**
     * True once the camera has been fitted to a non-empty list of objects. From then on show() no
     * longer refits.
     */
    boolean once = false;

    /**
     * With nothing to show, the camera is fitted to the unit box from (0,0,0) to (1,1,1), so it
     * always has a box of nonzero size. Otherwise the result is the union of each mapped object's
     * renderer bounds, and unmapped objects add nothing.
     */
    private void updateBounds()
    {
        if(d_objs == null || d_objs.isEmpty())
        {
            d_bounds = new AABox(new Point3d(0d,0d,0d), new Point3d(1d,1d,1d));
        }
        else
        {
            // If no object has a renderer, the box stays as the no-argument AABox constructor
            // leaves it.
            d_bounds = new AABox();
            for(Object o : d_objs)
            {
                IRenderer r = REND_MAP.get(o.getClass());
                if(r == null)
                {
                    continue;
                }
                d_bounds.add(r.getBounds(o));
            }
        }
        
        // The fit uses the canvas size at the time of the call.
        d_camera.reset(d_bounds, getWidth(), getHeight());
                    
        // d_camera is final and always built as an OrthoCamera, so the clip range is always
        // widened to -10000 through 10000, replacing the constructor's 0.1 and 10000.
        if(d_camera instanceof OrthoCamera)
            d_camera.setClip(-10000d,10000d);
    }
    
    /**
     * Writes the four rows one after another into a direct, native-order buffer of 16 doubles
     * (4*4*8 = 128 bytes), as LWJGL needs. Position is reset to 0 so GL reads from the first
     * element.
     */
    private DoubleBuffer toBuffer(Matrix4d m)
    {
        final DoubleBuffer BUF = ByteBuffer.allocateDirect(4*4*8).
                order(ByteOrder.nativeOrder()).asDoubleBuffer();
        final double[] ROW = new double[4];
        for (int y = 0; y < 4; y++)
        {
            m.getRow(y, ROW);
            BUF.put(ROW);
        }
        BUF.position(0);
        return BUF;
    }

    /**
     * Runs at the start of every frame. It loads identity into the projection matrix, runs the
     * panel layout, then multiplies in camera matrix 0. GL is left in modelview mode for the
     * renderers.
     */
    private void updateProj()
    {
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        
        d_rootPanel.layoutComponents();

        //camera matrix is row-major, GL expects column-major
        Matrix4d m = new Matrix4d(d_camera.getMatrix(0));
        // Worked example: a row-major matrix stores its translation in m03, m13 and m23. After
        // transposing they form row 3, which toBuffer writes to elements 12 to 14, where GL reads
        // a translation.
        m.transpose();
        // Multiplies onto the identity loaded above, so the projection equals the camera matrix
        // exactly.
        GL11.glMultMatrix(toBuffer(m));
        
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
    }

    /**
     * Polygon offset with factor 1 and units 1 pushes filled faces slightly back in depth, so
     * lines drawn at the same depth, such as trace lines, show on top. Clear alpha is 0.
     */
    protected void initGL()
    {
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
        GL11.glPolygonOffset(1.0f,1.0f);

        GL11.glClearColor(0.85f, 0.85f, 0.99f, 0.0f);
    }

    protected void paintGL()
    {
        // The request is read and cleared under the same lock componentResized takes. A request
        // posted while this frame draws is therefore either applied now or kept for the next
        // frame.
        synchronized(this)
        {
            if(d_resize != null)
            {
                // Only the GL viewport changes; the camera keeps its fit.
                GL11.glViewport(d_resize.x, d_resize.y, d_resize.width, d_resize.height);
                d_resize = null;
                //will not regen bounds
            }
        }
        
        //update project phase
        updateProj();//every render...        
        
        //update geom phase
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        
        //draw opaque phase
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        
        // d_bounds is null only until the first updateBounds. A paint before any show() therefore
        // fits the camera to the unit box.
        if(d_bounds == null)
            updateBounds();
            
        // Each renderer gets this view, the engine's current KB and its object. Exceptions are
        // printed and the loop goes on, so one failing object does not stop the rest of the frame.
        if(d_objs != null)
        {
            for(Object o : d_objs)
            {
                IRenderer r = REND_MAP.get(o.getClass());
                if(r == null)
                {
                    continue;
                }
                try
                {
                    r.renderOpaque(this, d_engine.getKB(), o);
                }
                catch(Exception e)
                {
                    System.err.println("[rendering1]");
                    e.printStackTrace();
                }
            }
            
            // Trace renderers run after the objects, still inside the d_objs check, so with
            // nothing shown they are not drawn. Their failures print only the message.
            for(IRenderer r : d_miscRenderers)
            {
                try
                {
                    r.renderOpaque(this, d_engine.getKB(), null);
                }
                catch(Exception e)
                {
                    System.err.println("[rendering2] " + e.getLocalizedMessage());
                }
            }
        }
        
        //draw translucent phase
        if(d_objs != null)
        {
            // Standard alpha blending for the translucent pass. It is switched off again
            // afterwards, so the next frame's opaque pass draws unblended.
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

            for(Object o : d_objs)
            {
                IRenderer r = REND_MAP.get(o.getClass());
                if(r == null)
                {
                    continue;
                }
                try
                {
                    r.renderTranslucent(this, d_engine.getKB(), o);
                }
                catch(Exception e)
                {
                    System.err.println("[rendering3]");e.printStackTrace();
                }
            }
            
            for(IRenderer r : d_miscRenderers)
            {
                try
                {
                    r.renderTranslucent(this, d_engine.getKB(), null);
                }
                catch(Exception e)
                {
                    System.err.println("[rendering4] " + e.getLocalizedMessage());
                }
            }
            
            GL11.glDisable(GL11.GL_BLEND);
        }
        
        // Flushes the commands before swapping. A failed swap is printed and that frame is not
        // shown.
        GL11.glFlush();
        
        //swap buffers
        try
        {
            swapBuffers();
        }
        catch(LWJGLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Posts a viewport request for the full new size. A second resize before the next paint
     * overwrites the first, so only the latest size is applied.
     */
    public void componentResized(ComponentEvent e)
    {
        super.componentResized(e);

        //issue resize request to itself
        synchronized(this)
        {
            d_resize = new Rectangle(0, 0, getWidth(), getHeight());
        }
    }

    public void mouseMoved(MouseEvent e)
    {
    }

    /**
     * Copies the first 16 elements in buffer order into w[x][y], with y running fastest. For
     * example, element 5 lands in w[1][1]. Absolute gets leave the buffer position alone, and the
     * assert is checked only when assertions are enabled.
     */
    private static double[][] toMatrix(DoubleBuffer buf)
    {
        assert buf.limit() >= 16; //must have at least 16 elem
        double[][] w = new double[4][4];

        int n = 0;
        for(int x = 0; x < 4; x++)
            for(int y = 0; y < 4; y++)
                w[x][y] = buf.get(n++);

        return w;
    }

    private static float[][] toMatrix(FloatBuffer buf)
    {
        assert buf.limit() >= 16; //must have at least 16 elem
        float[][] w = new float[4][4];

        int n = 0;
        for(int x = 0; x < 4; x++)
            for(int y = 0; y < 4; y++)
                w[x][y] = buf.get(n++);

        return w;
    }

    /**
     * Copies elements 0 up to the limit with absolute gets, so the result does not depend on the
     * buffer's position.
     */
    private static int[] toArray(IntBuffer buf)
    {
        int[] w = new int[buf.limit()];
        for(int i = 0; i < buf.limit(); i++)
            w[i] = buf.get(i);

        return w;
    }

    /**
     * size counts floats, at 4 bytes each; size 16 allocates 64 bytes.
     */
    private static FloatBuffer newFloatBuffer(int size)
    {
        return ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
    
    private static IntBuffer newIntBuffer(int size)
    {
        return ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
    }

    /**
     * The callers pass depth 0 and 1 to get two points on the ray under the cursor. For example,
     * with a height of 600 the mouse y of 0 at the top becomes screen y 600.
     */
    private Point3d screenToWorld(int x, int y, float depth)
    {
        //AWT y grows downward, GL screen y upward
        Point3d screen = new Point3d(x, getHeight() - y, depth);

        return d_view.screenToWorld(screen);
    }

    /**
     * Every active agent is deselected first, so a click that hits no agent leaves nothing
     * selected.
     */
    public void mouseClicked(MouseEvent e)
    {
        final Point3d ORIG = screenToWorld(e.getX(), e.getY(), 0);
        final Vector3d DIR = Inter.normalize(Inter.vector(ORIG, screenToWorld(e.getX(), e.getY(), 1)));

        for(OccAgent a: d_engine.getKB().getActiveAgents())
            a.setSelected(false);

        //find the occagent most likely to be close
        final double[] closestDist = new double[]
                {
                    Double.MAX_VALUE
                };
        // Single-element arrays let the anonymous callback update the best candidate.
        final OccAgent[] closestAgent = new OccAgent[]
                {
                    null
                };

        // An INSIDE result makes the callback throw CancellationException, which ends the search.
        // The exception is caught below, and whatever candidate was found so far is still
        // selected.
        try
        {
            //this is a ray (or line) instead of 2 points for occagents...
            d_engine.getKB().findOccs(new ITest<AABox>()
            {
                public Containment test(AABox b)
                {
                    return Inter.lineAABB(ORIG, DIR, b.getMin(), b.getMax()) ? Containment.INTERSECTS : Containment.OUTSIDE;
                }
            }, new IResult<OccAgent>()
            {
                public void mark(OccAgent b, Containment cont)
                {
                    if(cont == Containment.INSIDE)
                        throw new CancellationException();
                    //skip if exists something closer
                    double dist = ORIG.distance(b.getPos());
                    
                    // Distance is measured from the ray origin to the agent's position, not along
                    // the ray, and any agent farther than the current best is skipped.
                    if(dist > closestDist[0])
                        return;
                    
                    Point3d sect = new Point3d();
                    // The ray is cut with the horizontal plane at the agent's height, with
                    // tolerance 1e-6. For example, an agent at (2,3,0) with radius 0.3 and a hit
                    // at (2.2,3,0) is 0.2 away, so it becomes the new best.
                    if(Inter3D.lineZPlaneIntersection(sect, ORIG, DIR, b.getPos().z, 0.000001d)
                            && sect.distance(b.getPos()) <= b.getCollisionRadius())
                    {
                        closestDist[0] = dist;
                        closestAgent[0] = b;
                    }
                }
            });
        }
        catch(CancellationException e2)
        {
        }

        if(closestAgent[0] != null)
        {
            closestAgent[0].setSelected(true);
            System.out.println("selected " + closestAgent[0]);
        }
    }

    public void mousePressed(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    public void mouseDragged(MouseEvent e)
    {
    }

    /**
     * All of IRenderSurface's render control goes to d_renderCounter, whose forceRender hook
     * repaints this canvas.
     */
    public void pauseRender()
    {
        d_renderCounter.pauseRender();
    }

    public void render()
    {
        d_renderCounter.render();
    }

    public void render(Viewport vp)
    {
        d_renderCounter.render(vp);
    }

    public void resumeRender()
    {
        d_renderCounter.resumeRender();
    }

    public void resumeRender(boolean render)
    {
        d_renderCounter.resumeRender(render);
    }

    /**
     * Built once as the conjunction of the two edge filters rejectAllExits and
     * rejectAllClosedDoors, and shared by the trace tools' calls to traceMovingSphere and
     * getCrossedEdges.
     */
    private static final Predicate<PathChange> s_pathFilter = 
            PathFilters.filterEdges(Predicates.and(EdgeFilters.rejectAllExits(), EdgeFilters.rejectAllClosedDoors()));
    
    /**
     * A left press picks the start point on the mesh. Each left drag then picks a current point,
     * builds the direction from start to current and swaps in the renderer that the subclass
     * builds. The cursor is null.
     */
    private abstract class ATraceFunc extends AToolFunction<CursorTool>
    {
        private ATraceFunc()
        {
            d_lastPoint = null;
            d_buttonDown = 0;
        }

        public Cursor getCursor(CursorTool tool)
        {
            return null;
        }

        public void mouseMoved(CursorTool tool, MouseEvent e)
        {
        }

        @Override
        public void mousePressed(CursorTool tool, MouseEvent e)
        {
            // The button is never reset, because mouseReleased is empty. mouseDragged acts only
            // while the last press was BUTTON1.
            d_buttonDown = e.getButton();
            
            if(d_buttonDown == MouseEvent.BUTTON1)
            {
                Point3d near = screenToWorld(e.getX(), e.getY(), 0);
                Point3d far = screenToWorld(e.getX(), e.getY(), 1);
                
                Mesh m = d_engine.getKB().getMesh();
                Point3d p = new Point3d();
                // getTri fills p with the hit point and returns the hit triangle, or null when the
                // ray misses the mesh.
                Tri t = m.getTri(p, near, far);
                
                if(t != null)
                {
                    d_lastPoint = new TriPoint(t, p);
                    System.out.println(d_lastPoint.p);
                }
                else
                {
                    // A miss clears the start, so later drags only clear the extra renderers until
                    // a press hits the mesh again.
                    d_lastPoint = null;
                }
                
                GLView.this.repaint();
            }
        }

        @Override
        public void mouseReleased(CursorTool tool, MouseEvent e)
        {
        }

        @Override
        public void mouseDragged(CursorTool tool, MouseEvent e)
        {
            if(d_buttonDown == MouseEvent.BUTTON1)
            {
                // Cleared first, so a drag with no start point leaves no trace drawn.
                d_miscRenderers.clear();
                
                if(d_lastPoint != null)
                {
                    Point3d near = screenToWorld(e.getX(), e.getY(), 0);
                    Point3d far = screenToWorld(e.getX(), e.getY(), 1);

                    Mesh m = d_engine.getKB().getMesh();
                    Point3d p = new Point3d();
                    Tri t = m.getTri(p, near, far);
                    TriPoint curP;

                    if(t != null)
                    {
                        curP = new TriPoint(t, p);
                    }
                    else
                    {
                        //off the mesh: hit the plane of the start triangle instead
                        Point3d pp = Inter.linePlane(near, Inter.normalize(Inter.vector(near, far)), 
                                d_lastPoint.tri.plane, 0.000001d);
                        // This point has no triangle, only the hit on the start triangle's plane,
                        // while the start keeps its triangle.
                        curP = new TriPoint(null, pp);
                    }
                    
                    // Normalized in place, then passed to Util.projectAlongZEq with the start
                    // triangle's plane.
                    Vector3d dir = Inter.normalizeEq(Inter.vector(d_lastPoint.p, curP.p));
                    Util.projectAlongZEq(d_lastPoint.tri.plane, dir);

                    // Only builds the renderer. The subclasses run their mesh queries inside
                    // renderOpaque, so the trace is recomputed on every paint until the next drag
                    // replaces it.
                    IRenderer r = performTrace(m, d_lastPoint, dir, curP);
                    if(r != null)
                    {
                        d_miscRenderers.add(r);
                    }
                }
                
                GLView.this.repaint();
            }
        }

        protected abstract IRenderer performTrace(Mesh m, TriPoint a, Vector3d dir, TriPoint b);
        
        /**
         * Start of the current trace. It is null when the last left press missed the mesh.
         */
        private TriPoint d_lastPoint;
        private int d_buttonDown;        
    }
    
    /**
     * Traces a sphere of radius 0.2286 from the start along dir. If the trace stops at a finite
     * distance, it gathers the edges crossed up to that distance. It draws a yellow
     * start-to-cursor line, a magenta line for each crossed edge, a green half-radius sphere at
     * each entry point and a red sphere where the trace stopped.
     */
    private class CrossingsFunc extends ATraceFunc
    {
        protected IRenderer performTrace(final Mesh m, final TriPoint from, final Vector3d dir, final TriPoint to)
        {
            //render crossings
            return new IRenderer()
            {
                public AABox getBounds(Object obj)
                {
                    return new AABox();
                }

                public void renderTranslucent(GLView view, KB kb, Object obj)
                {
                }

                public void renderOpaque(GLView view, KB kb, Object obj)
                {
                    double r = 0.2286d;//sphere radius
                    
                    TriPoint tp = new TriPoint();
                    // The returned distance is infinite when the trace finds no stop, and tp
                    // receives the stop position.
                    double dist = m.traceMovingSphere(tp, from, r, dir, s_pathFilter, Double.MAX_VALUE);

                    List l;
                    if(!Double.isInfinite(dist))
                    {
                        Mesh.EdgeCrossing t = null;
                        try
                        {
                            t = m.getCrossedEdges(from.tri, from.p, dir, s_pathFilter, dist);
                        }
                        catch(Mesh.CrossedEdgesException cex)
                        {
                            //drawn without crossings
                        }
                        // Stays empty when the trace had no finite stop or the crossing query
                        // threw.
                        l = t == null ? Collections.EMPTY_LIST : t.flatten();
                    }
                    else
                    {
                        l = Collections.EMPTY_LIST;
                    }

                    try
                    {
                        GL11.glColor3f(1f, 1f, 0f);
                        GL11.glBegin(GL11.GL_LINES);
                        GL11.glVertex3d(from.p.x, from.p.y, from.p.z);
                        GL11.glVertex3d(to.p.x, to.p.y, to.p.z);
                        GL11.glEnd();

                        Sphere sphere = new Sphere();
                        for(Object o : l)
                        {
                            Mesh.EdgeCrossing tr = (Mesh.EdgeCrossing)o;
                            WingedEdge e = tr.edge;
                            GL11.glColor3f(1f, 0f, 1f);
                            GL11.glBegin(GL11.GL_LINES);
                            // Edge lines are lifted 0.1 in z above the mesh vertices.
                            GL11.glVertex3d(e.base.n1.p.x, e.base.n1.p.y, e.base.n1.p.z + 0.100d);
                            GL11.glVertex3d(e.base.n2.p.x, e.base.n2.p.y, e.base.n2.p.z + 0.100d);
                            GL11.glEnd();                        
                            GL11.glColor3f(0f, 1f, 0f);
                            
                            // Translating there and back around the draw returns the modelview
                            // matrix to where it was, since Sphere draws at the origin.
                            GL11.glTranslated(tr.enterLoc.p.x, tr.enterLoc.p.y, tr.enterLoc.p.z);
                            sphere.draw((float)(r / 2d), 32, 32);
                            GL11.glTranslated(-tr.enterLoc.p.x, -tr.enterLoc.p.y, -tr.enterLoc.p.z);
                        }

                        if(!Double.isInfinite(dist))
                        {
                            Point3d p = tp.p;

                            GL11.glColor3f(1f, 0f, 0f);

                            GL11.glTranslated(p.x, p.y, p.z);
                            sphere.draw((float)r, 32, 32);
                            GL11.glTranslated(-p.x, -p.y, -p.z);
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };
        }

        private CrossingsFunc()
        {
        }
    }    
    
    /**
     * Draws one line from the start to the cursor point, red when isPathObstructed reports the
     * path blocked for radius 0.2286 with every edge accepted, blue otherwise.
     */
    private class ObstructedFunc extends ATraceFunc
    {
        protected IRenderer performTrace(final Mesh m, final TriPoint from, Vector3d dir, final TriPoint to)
        {            
            return new IRenderer()
            {
                public AABox getBounds(Object obj)
                {
                    return new AABox();
                }

                public void renderTranslucent(GLView view, KB kb, Object obj)
                {
                }

                public void renderOpaque(GLView view, KB kb, Object obj)
                {
                    double r = 0.2286d;//sphere radius
                    
                    //check
                    boolean obstr = m.isPathObstructed(from, to, r, EdgeFilters.acceptAll());

                    if(obstr)
                        GL11.glColor3f(1f, 0.0f, 0f);
                    else
                        GL11.glColor3f(0f, 0f, 1f);

                    GL11.glBegin(GL11.GL_LINES);
                    GL11.glVertex3d(from.p.x, from.p.y, from.p.z);
                    GL11.glVertex3d(to.p.x, to.p.y, to.p.z);
                    GL11.glEnd();
                }
            };
        }        
    }
    
    /**
     * Draws a blue line from the start to start plus dir. It also draws a blue sphere of radius
     * 0.2286 where traceMovingSphere stopped, when tp.p is non-null after the trace.
     */
    private class TraceToDestFunc extends ATraceFunc
    {
        protected IRenderer performTrace(final Mesh m, final TriPoint from, Vector3d dir, TriPoint to)
        {
                return new IRenderer()
                {
                    public AABox getBounds(Object obj)
                    {
                        return new AABox();
                    }

                    public void renderTranslucent(GLView view, KB kb, Object obj)
                    {
                    }

                    public void renderOpaque(GLView view, KB kb, Object obj)
                    {
                        double r = 0.2286d;//sphere radius

                        TriPoint tp = new TriPoint();                    
                        m.traceMovingSphere(tp, from, r, dir, s_pathFilter, Double.MAX_VALUE);

                        Point3d tpPoint = tp.p;
                        GL11.glColor3f(0f, 0f, 1f);//blue pick line
                        GL11.glBegin(GL11.GL_LINES);
                        GL11.glVertex3d(from.p.x, from.p.y, from.p.z);
                        GL11.glVertex3d(from.p.x + dir.x, from.p.y + dir.y, from.p.z + dir.z);
                        GL11.glEnd();

                        if(tpPoint != null)
                        {
                            //render pick as a sphere
                            GL11.glTranslated(tpPoint.x, tpPoint.y, tpPoint.z);
                            Sphere sphere = new Sphere();
                            sphere.draw((float)r, 32, 32);
                            GL11.glTranslated(-tpPoint.x, -tpPoint.y, -tpPoint.z);
                        }
                    }
                };
        }

        private TraceToDestFunc()
        {
        }
        
    }    
    
    /**
     * Both callbacks are empty, so this logic changes no selection.
     */
    private class SelectionLogic implements ISelectionLogic
    {

        public void selectMultiple(CursorTool tool, MouseEvent e, Point2d start, Point2d end, GeomPicker picker)
        {
        }

        public void selectSingle(CursorTool tool, MouseEvent e, Point2d sp, GeomPicker picker)
        {
        }

        private SelectionLogic()
        {
        }
    }    
    
    /**
     * Compares every pair as equal and offers one pick config whose hull has zero planes. find
     * reports nothing, every object counts as visible and as an occlusion source and target, and
     * point and box picks go straight to the pickable.
     */
    private class PickRoot implements IPickRoot
    {

        public int compare(Object rData, Object dData)
        {
            return 0;               
        }

        public IPickConfig[] getPickConfigs()
        {
            return new IPickConfig[]
                    {
                        new IPickConfig()
                        {
                            public ConvexHull getClippingRegion()
                            {
                                return new ConvexHull(new Plane3d[0]);
                            }
                        }
                    };
        }

        public void find(IPickConfig config, ITest<AABox> test, IResult<IPickable> result)
        {
            
        }

        public boolean isVisible(Object dData)
        {
            return true;
        }

        public boolean isWireframe(Object dData)
        {
            return false;
        }

        public boolean isOcclusionTarget(Object dData)
        {
            return true;
        }

        public boolean isOcclusionSource(Object dData)
        {
            return true;
        }

        public void pickPoints(IPickable p, IIsectCollector collector, IIsectFilter filter, Point3d ray, Point3d orig, Vector3d dir, ITest<AABox> ptctr)
        {
            p.pickPoints(collector, filter, ray, orig, dir, ptctr);
        }

        public void pickBox(IPickable p, IBoxCollector boxCollector, IIsectFilter isectFilter, ConvexHull shape)
        {
            p.pickBox(boxCollector, isectFilter, shape);
        }

        private PickRoot()
        {
        }
    }    
    
    /**
     * Has no members and is never created or referenced within this class.
     */
    public static final class ANIMATION_FILTER
    {
    }
}
