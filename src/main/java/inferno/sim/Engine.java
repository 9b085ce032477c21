/*
 * Runs the evacuation simulation on its own thread: it builds output writers and per-agent
 * processors from a KB and parameters, then steps every occupant agent through steering, movement,
 * door, elevator, cycle-breaking and AI updates. Simulation time advances by a step that is fixed
 * unless real-time mode resizes it. Other threads steer the run through a pause counter, a cancel
 * flag, a snapshot flag and a queue of operations, which the engine thread runs only between steps
 * or while paused. Observers receive a status map at wall-clock intervals, and a timed callback
 * fires at simulation-time intervals. Serialized snapshots carry the whole engine, and readObject
 * rebuilds the transient threading state so a run can resume where it stopped.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.NullProps;
import inferno.data2.Props;
import inferno.data2.ai.GoalUtil;
import inferno.data2.ai.IProgressNote;
import inferno.io.InfernoIO;
import inferno.io.SerializedOutputStream;
import inferno.sim.profiling.TimeAccum;
import inferno.util.MTListProcessor;
import inferno.vis.GLWindow;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.PathfinderLM;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

public class Engine extends Observable implements Serializable {
    static final long serialVersionUID = 1;
    
    /**
     * Keys of the status map sent to observers by postMessage; the trailing comment on each gives
     * the boxed type of its value.
     */
    public static final String META_TIME_TS = "ts"; // Long
    public static final String META_TIME_SIM = "simulation_time"; // Double
    public static final String META_TIME_WALL = "wall_clock_time"; // Double
    public static final String META_TIME_DT = "dt"; // Double
    public static final String META_OCCS_REM = "occupants_remaining"; // Integer
    public static final String META_DTG_MAX = "distance_to_goal_max"; // Double
    public static final String META_DTG_AVG = "distance_to_goal_avg"; // Double
    public static final String META_DTG_MIN = "distance_to_goal_min"; // Double
    public static final String META_STUCK_STATUS = "stuck_status"; // Boolean
    
    private final TeciProps d_prefs;
    private final KB d_kb;
    private final List<OccAgent> d_occAgents;
    private final List<CameraAgent> d_camAgents;
    private final Param d_param;
    /**
     * Named-section timer shared by the whole run; the begin/end pairs around each phase feed the
     * performance printout and the summary's startup and CPU times.
     */
    private final TimeAccum d_ticks;

    
    /**
     * Count of completed steps; zero means the run has not yet initialized, which runSingleThread
     * uses to choose between a fresh start and resuming from a snapshot.
     */
    private long d_ts;
    /**
     * Step and total time are BigDecimal so that summing many steps such as 0.025 does not pile up
     * binary rounding error in simulation time.
     */
    private BigDecimal d_dt;
    private double d_wallDt; // wall clock time of previous step
    private BigDecimal d_simTime; // simulation time: sum of time steps

    private OccVisWriter d_occHistWriter;
    private GeomVisWriter d_geomHistWriter;
    
    private SerializedOutputStream d_roomUsageStream;
    private SerializedOutputStream d_doorUsageStream;
    
    private RoomUsageWriter d_roomUsageWriter;
    private DoorUsageWriter d_doorUsageWriter;

    /**
     * Only agents whose occupant asks for a time history get a writer here; addOccWriters fills it
     * once, in the constructor.
     */
    private Deque<OccDataWriter> d_occDataWriters;

    /**
     * Transient members are left out of snapshots and rebuilt in readObject, so a restored engine
     * starts unpaused, uncancelled and with no timed callback.
     */
    private transient PathfinderLM d_license;
    private transient GLWindow d_glView;
    /**
     * Pause nesting count: each pause adds one and each resume takes one away, and the engine
     * stays paused while it is above zero.
     */
    private transient int d_paused;
    private transient boolean d_enginePaused;
    private transient AtomicBoolean d_cancel;
    private transient AtomicBoolean d_writeSnapshot;
    private transient AtomicBoolean d_finished;
    /**
     * Static, so it always points at the accumulator of the engine most recently constructed or
     * deserialized.
     */
    public static TimeAccum TIME_ACCUM;

    /**
     * Callback run on the engine thread whenever simulation time has moved at least
     * d_timedCallbackInterval past d_timedCallbackLastInvoked, or when a notification is forced.
     */
    private transient Runnable d_timedCallback;
    private transient double d_timedCallbackInterval;
    private transient double d_timedCallbackLastInvoked;
    private transient AtomicBoolean d_notifyCallback;
    
    /**
     * Ops run in insertion order by processOpQueue; other threads add to it, and time-based script
     * events are moved into it when their time arrives.
     */
    private List<EngineOp> d_opQueue; // synchronized list of scheduled ops

    public Engine(TeciProps prefs, KB kb, Param params, TimeAccum ticks) {
        d_prefs = prefs;
        d_license = new PathfinderLM();
        d_kb = kb;
        d_param = params;
        // A caller may pass null ticks, in which case the engine keeps its own accumulator.
        d_ticks = ticks != null ? ticks : new TimeAccum();
        TIME_ACCUM = d_ticks;

        d_ticks.begin("STARTUP");

        d_occAgents = d_kb.getAgents();
        d_camAgents = d_kb.getCameraAgents();
        d_simTime = BigDecimal.ZERO;
        // BigDecimal.valueOf goes through the double's shortest decimal form, so a dt_init of
        // 0.025 becomes exactly 0.025.
        d_dt = BigDecimal.valueOf(d_param.dt_init); // time increment
        d_paused = 0;
        d_enginePaused = false;
        d_cancel = new AtomicBoolean(false);
        d_writeSnapshot = new AtomicBoolean(false);
        d_finished = new AtomicBoolean(false);
        
        d_occHistWriter = new OccVisWriter(d_param.out_occ_time_history);
        d_geomHistWriter = new GeomVisWriter(d_param.out_geom_time_history);
        
        d_roomUsageStream = new SerializedOutputStream(d_param.out_room_usage);
        d_doorUsageStream = new SerializedOutputStream(d_param.out_door_usage);
        
        d_roomUsageWriter = new RoomUsageWriter(d_kb);
        d_doorUsageWriter = new DoorUsageWriter(d_kb);
        
        d_occDataWriters = new ArrayDeque<OccDataWriter>();
        addOccWriters();
        
        // With visualization on, the engine starts with one pause already counted, so the loop
        // halts at its first step until someone calls resume.
        if (d_param.show_vis) {
            createVis();
            pause();
        }

        // An infinite interval with a null callback means no timed callback ever fires until
        // setTimedCallback is called with real values.
        setTimedCallback(Double.POSITIVE_INFINITY, null);
        d_notifyCallback = new AtomicBoolean(false);
        d_opQueue = Collections.synchronizedList(new ArrayList<EngineOp>());
        d_ts = 0L;
    }

    /**
     * Restores non-transient state, then recreates every transient field with the same fresh
     * defaults the constructor uses; unlike the constructor it does not pause when visualization
     * is on, and it leaves the timed callback unset.
     */
    private void readObject(ObjectInputStream ois) 
            throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        
        d_license = new PathfinderLM();
        d_paused = 0;
        d_enginePaused = false;
        d_cancel = new AtomicBoolean(false);
        d_writeSnapshot = new AtomicBoolean(false);
        d_finished = new AtomicBoolean(false);
        
        if (d_param.show_vis) {
            createVis();
        }
        
        d_notifyCallback = new AtomicBoolean(false);
        
        TIME_ACCUM = d_ticks;
    }
    
    private void addOccWriters() {
        // Adds one writer for each agent whose occupant has a positive outputTimeHistory value, in
        // KB agent order.
        for (OccAgent agent: d_kb.getAgents()) {
            if (0 < agent.getOcc().outputTimeHistory) {
                d_occDataWriters.add(new OccDataWriter(d_kb.getParams(), agent));
            }
        }
    }
    
    /**
     * The interval is measured in simulation seconds from the current simulation time, so the
     * first call comes one full interval after this setter runs.
     */
    public void setTimedCallback(double interval, Runnable callback) {
        d_timedCallback = callback;
        d_timedCallbackInterval = interval;
        d_timedCallbackLastInvoked = t();
    }
    
    private void checkTimedCallback() {
        // Example: with an interval of 5 and the last call at t=10, the callback fires on the
        // first check where t has reached 15.
        if (t() >= d_timedCallbackLastInvoked+d_timedCallbackInterval) {
            d_notifyCallback.set(true);
            notifyTimedCallback();
        }
    }
    
    private void notifyTimedCallback() {
        // Runs only when a callback is set and the flag is raised; the flag is lowered afterwards,
        // so a notification raised by scheduleCallbackNotification runs the callback at most once.
        if (d_timedCallback != null && d_notifyCallback.get()) {
            d_timedCallback.run();
            d_timedCallbackLastInvoked = t();
            d_notifyCallback.set(false);
        }
    }
    
    /**
     * Bypasses the interval test; used around pauses and at the end of a run so the callback
     * always sees those state changes.
     */
    private void forceCallback() {
        d_notifyCallback.set(true);
        notifyTimedCallback();
    }
    
    /**
     * Only raises a flag; the snapshot is written on the engine thread at the next checkSnapshot,
     * and several requests before then collapse into one file.
     */
    public void scheduleSnapshot() {
        d_writeSnapshot.set(true);
    }
    
    /** Return the underlying GL Visualization Window object, or null
     * if one does not exist. */
    public GLWindow getGLView() {
        return d_glView;
    }
    
    private void createVis() {
        // While the window exists the KB gets real Props; closing the window swaps NullProps back
        // in.
        d_kb.setProps(new Props());

        d_glView = new GLWindow("Debug", this);
        d_glView.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // Takes the engine lock that the render code also holds, so d_glView cannot become
                // null while a frame is being drawn.
                synchronized (Engine.this) {
                    d_glView = null;
                    d_param.show_vis = false;
                }
                
                // Queued rather than run here because this listener runs on the window's event
                // thread while the KB belongs to the engine thread.
                pushOp(new EngineOp() {
                    @Override
                    public void run(Engine engine) {
                        d_kb.setProps(new NullProps());
                    }
                });
            }
        });

        d_param.show_vis = true;
        updateVis();
    }
    
    /** Creates the visualization window if it isn't
     * shown yet. */
    public void showVis() { // not synchronized: createVis waits for the event thread, whose render takes this lock
        // Returns early when the window is already shown, so repeated calls never open a second
        // window.
        if (d_param.show_vis) {
            return;
        }
        
        createVis();
    }

    public Param getParam() {
        return d_param;
    }

    public int getAgentCount() {
        // Counts the KB's occupants, which may differ from the size of the agent list held by the
        // engine.
        return d_kb.getOccs().size();
    }

    /**
     * Resuming lets a paused engine leave its wait loop, reach checkCancel and stop.
     */
    public void cancel() {
        d_cancel.set(true);
        resume();
    }

    private class CanceledException extends Exception {
        private static final long serialVersionUID = -7950819412021714212L;
    }

    public void checkCancel() throws CanceledException {
        if (d_cancel.get()) {
            // Any pending snapshot request is written before the cancel exception unwinds the run.
            checkSnapshot();
            throw new CanceledException();
        }
    }

    public void pause() {
        pause(false);
    }
    
    /**
     * With block set, the caller waits until the engine thread reaches checkPause and calls
     * notifyAll; if the engine is already paused it returns at once.
     */
    public synchronized void pause(boolean block) {
        ++d_paused;
        
        if (block && 0 < d_paused && !d_enginePaused) {
            try {
                /* Wait for self to respond to the pause*/
                wait();
            } catch (InterruptedException e) {}
        }
    }

    public synchronized void resume() {
        --d_paused;
    }

    public synchronized boolean isPaused() {
        return 0 < d_paused;
    }

    public void scheduleCallbackNotification() {
        d_notifyCallback.set(true);
    }
    
    /**
     * Runs inside the engine lock; each 100 ms wait releases that lock so pause, resume and
     * rendering on other threads can proceed.
     */
    private synchronized void checkPause(PrintStream out) {
        if (0 < d_paused) {
            out.println("paused");

            // Stopping the SIMULATION section here keeps paused time out of the CPU time shown in
            // the summary.
            d_ticks.end("SIMULATION");
            d_enginePaused = true;
            forceCallback();
            notifyAll();

            // While paused, queued ops and raised callback notifications still run, so scripts and
            // the interface can act on a halted simulation.
            while (0 < d_paused) {
                processOpQueue();
                notifyTimedCallback();
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            d_enginePaused = false;

            d_ticks.begin("SIMULATION");
            
            out.println("resume");
            
            forceCallback();
        }
    }

    private void processOpQueue() {
        // Path estimate workers are held for the whole batch so the ops can change the KB without
        // those workers reading it mid-change.
        getKB().getPathEstimates().pauseWorkers();
        // Holding the list's own lock blocks other threads' adds until the batch is cleared, so no
        // op is lost between the loop and clear.
        synchronized (d_opQueue) {
            for (EngineOp eop: d_opQueue) {
                eop.run(this);
                
                // Wakes any thread blocked in pushOp with wait set to true for this op.
                synchronized (eop) {
                    eop.notifyAll();
                }
            }
            
            d_opQueue.clear();
        }
        getKB().getPathEstimates().resumeWorkers();
    }

    /** Add operation to queue of operations to be run during main
     * engine loop.  This method does not block and the engine does
     * not wait for the operation to complete. */
    public void pushOp(EngineOp eop) {
        pushOp(eop, false);
    }

    /** Add operation to queue of operations to be run during main
     * engine loop.  If 'wait' is true, this method blocks until the
     * engine has run the operation. */
    public void pushOp(EngineOp eop, boolean wait) {
        if (!wait) {
            d_opQueue.add(eop);
        }
        else {
            // The op's monitor is taken before the add, so the engine cannot notify it before this
            // thread has started waiting.
            synchronized (eop) {
                d_opQueue.add(eop);
                
                try {
                    eop.wait();
                } catch (InterruptedException e) {}
            }
        }
    }

    private void processTimeBasedEvents() {
        // Takes every event whose time is at or before now; clearing the head view removes those
        // events from the KB's map, so each one runs once.
        NavigableMap<Double, EngineOp> onePastTs = 
            d_kb.getEvents().headMap(t(), true);
        
        d_opQueue.addAll(onePastTs.values());
        onePastTs.clear();
    }

    public boolean hasFutureTimeBasedEvents() {
        return !d_kb.getEvents().isEmpty();
    }

    /**
     * Returns at once; the run happens on a new thread named "Engine", and callers learn of
     * completion through isFinished or the timed callback.
     */
    public void run() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed or unauthorized license check ends the process before any
                    // simulation work starts.
                    boolean result = d_license.startFromPrefs(d_prefs, MerlinPrefs.KEY_LICENSEDIR_PROP, MerlinPrefs.KEY_LICENSEDSERVER_PROP);
                    System.out.println(d_license.getDescription());
                    if (!result) {
                        System.out.println("unable to start license manager");
                        System.exit(0);
                    }
                    if (!d_license.isAuthorized()) {
                        System.out.println("unable to authorize license manager");
                        System.exit(0);
                    }
                }
                catch (Throwable t) {
                    t.printStackTrace();
                    System.exit(0);
                }

                try {
                    runSingleThread();
                }
                catch (CanceledException e) {
                    d_param.out.println("canceled");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // Set whether the run ended normally, by cancel or by an error, so
                    // waitUntilFinished always returns eventually.
                    d_finished.set(true);

                    try {
                        forceCallback();
                    }
                    catch (Throwable t) {
                        t.printStackTrace();
                    }

                    d_license.closeLM();
                }
            }
        }, "Engine").start();
    }
    
    public KB getKB() {
        return d_kb;
    }

    public boolean isFinished() {
        return d_finished.get();
    }

    public void waitUntilFinished(long pollRate) {
        // Polls the finished flag every pollRate milliseconds rather than waiting on a signal.
        while (!isFinished()) {
            try {
                Thread.sleep(pollRate);
            } 
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks the keys observers rely on; mkMetaMap always supplies these and also the minimum
     * distance and stuck status.
     */
    private boolean metaComplete(Map<String, Object> meta) {
        return meta.containsKey(META_TIME_TS)
                && meta.containsKey(META_TIME_SIM)
                && meta.containsKey(META_TIME_WALL)
                && meta.containsKey(META_TIME_DT)
                && meta.containsKey(META_OCCS_REM)
                && meta.containsKey(META_DTG_MAX)
                && meta.containsKey(META_DTG_AVG);
    }
    
    private void postMessage(Map<String, Object> message) {
        // Observable ignores notifyObservers unless setChanged was called first.
        setChanged();
        assert metaComplete(message);
        notifyObservers(message);
    }

    /*
     * Simulation time in seconds (t)
     */
    public synchronized double t() {
        // Read under the engine lock because updateTime replaces the value from the engine thread
        // while other threads may call t().
        return d_simTime.doubleValue();
    }
    
    private synchronized void updateTime(BigDecimal dt) {
        d_simTime = d_simTime.add(dt);
        // The KB receives the same time as a double, so KB code sees the new time from here on.
        d_kb.setCurrentSimTime(d_simTime.doubleValue());
    }
    
    private double getInitTime(double interval) {
        // A zero interval disables the related output: an infinite next time is never reached.
        if (interval == 0) {
            return Double.POSITIVE_INFINITY;
        }
        
        // Next multiple of the interval strictly after now; with interval 0.5, t=1.2 gives
        // ceil(2.4)*0.5 = 1.5, and t=1.0 lands on 1.0, so it moves on to 1.5.
        double itvlNext = Math.ceil(t()/interval)*interval;
        if (itvlNext == t()) {
            itvlNext += interval;
        }
        
        return itvlNext;
    }
    
    public long getCurrentTimeStep() {
        return d_ts;
    }
    
    public double getCurrentDt() {
        return d_dt.doubleValue();
    }
    
    public double getPreviousWallDt() {
        return d_wallDt;
    }
    
    public static int getNumProcThreads() {
        // The "nthreads" system property overrides the processor count; a value that is not a
        // number prints a stack trace and falls back to the processor count.
        String nCoreStr = Integer.toString(Runtime.getRuntime().availableProcessors());
        String nThreadsStr = System.getProperty("nthreads", nCoreStr);
        int nThreads = Integer.parseInt(nCoreStr);
        
        try {
            nThreads = Integer.parseInt(nThreadsStr);
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
        
        return nThreads;
    }
    
    /**
     * Drives one whole run: checks, one-time initialization when d_ts is zero, the step loop,
     * end-of-run outputs, and closing every writer in finally even when the run returns early or
     * is cancelled.
     */
    private void runSingleThread() throws CanceledException {
        
        if (!d_license.isAuthorized()) {
            System.out.println("no license");
            System.exit(0);
        }

        assert d_kb.isValid();
        
        d_dt = BigDecimal.valueOf(d_param.dt_init);
        
        // engine main simulation loop
        double initWallTime = 0.0; // wall clock time spent initializing
        // Wall-clock seconds spent in all earlier steps; it is used both for status timing and for
        // the real-time comparison.
        double dt_keyframe = 0.0; // cumulative wall clock time of the simulation steps
        double t_start = t();
        double dt_delay = 0.0;
        double t_densityUpdate = Double.NEGATIVE_INFINITY;
        // Each output schedule starts at the next multiple of its interval after the current time,
        // so a resumed run continues its output rhythm.
        double t_vis = getInitTime(d_param.dt_vis);
        double t_data = getInitTime(d_param.dt_csv_data);
        double t_snapshot = getInitTime(d_param.dt_snapshot);
        // Status messages are scheduled in wall-clock seconds, not simulation seconds.
        double t_status = dt_keyframe+d_param.dt_wall_meta;
        // A max_time of zero means no time limit.
        double t_end = (d_param.max_time==0 ? Double.POSITIVE_INFINITY : d_param.max_time);
        // The cycle breaker runs at an interval CycleBreaker derives from the agents, scheduled
        // like the output intervals.
        double t_itvlCycle = CycleBreaker.getUpdateInterval(d_occAgents);
        double t_cycle = getInitTime(t_itvlCycle);
        StuckChecker stuckChecker = new StuckChecker();

        PrintStream roomOut = Output.openTxtStream(d_roomUsageStream);
        PrintStream doorOut = Output.openTxtStream(d_doorUsageStream);

        for (OccDataWriter occDataWriter: d_occDataWriters) {
            occDataWriter.open(d_param);
        }
        
        MTListProcessor<OccAgent> processor = 
                new MTListProcessor<OccAgent>(Engine.getNumProcThreads(), 
                        MTListProcessor.Schedule.DYNAMIC);
        processor.setList(d_occAgents);
        
        InitProc<OccAgent> initProc = new InitProc<OccAgent>(this);
        AiUpdateProc aiProc = new AiUpdateProc(this);
        PreMoveProc<OccAgent> preMoveProc = new PreMoveProc<OccAgent>(
                this, d_dt.doubleValue());
        UpdateProc<OccAgent> updateProc = new UpdateProc<OccAgent>(this);

        theTimer timer = new theTimer();
        
        try {
            d_ticks.end("STARTUP");
            d_ticks.begin("SIMULATION");
            
            // initialize simulation
            if (0==d_ts) {
                // Everything in this branch runs only for a fresh start; a run restored from a
                // snapshot has d_ts above zero and skips it.
                timer.reset();

                {
                    // A queuing door with positive area is fatal: every such door name is printed
                    // and the run returns before any step, with the finally block still closing
                    // the writers.
                    boolean fatalErr = false;

                    if (d_kb.hasQueueingDoors()) {
                        List<ANode> thickQueuingDoors = new ArrayList<ANode>();
                        for (ANode queuingDoor: d_kb.getQueuingDoors()) {
                            if (0 < queuingDoor.getArea()) {
                                thickQueuingDoors.add(queuingDoor);
                                fatalErr = true;
                            }
                        }

                        if (!thickQueuingDoors.isEmpty()) {
                            d_param.err.println("Fatal Error - Thick Doors");
                            for (ANode thickDoor: thickQueuingDoors) {
                                d_param.err.println(thickDoor.name);
                            }
                            fatalErr = true;
                        }
                    }

                    if (fatalErr) {
                        d_param.err.printf("Simulation Aborted");
                        return;
                    }
                }

                d_ticks.begin("SHRINK INTERNAL EDGES");
                // Mesh trimming is bounded by max_trim_error and happens before agents are placed
                // on the mesh.
                d_kb.trimMeshes(d_param.max_trim_error);
                d_ticks.end("SHRINK INTERNAL EDGES");

                d_ticks.begin("SCRIPT");
                // Script events due at the start time and any ops queued before the run are
                // applied before agents initialize.
                processTimeBasedEvents();
                processOpQueue();
                d_ticks.end("SCRIPT");

                d_ticks.begin("INIT");
                {
                    // Workers are paused during agent init, as with every other KB-wide agent
                    // pass.
                    d_kb.getPathEstimates().init();
                    d_kb.getPathEstimates().pauseWorkers();
                    processor.process(initProc);
                    d_kb.getPathEstimates().resumeWorkers();
                    
                    // Agents whose init returned false are handed to the KB as invalid.
                    d_kb.invalidateAgents(initProc.failed);

                    for (CameraAgent camAgent: d_camAgents) {
                        camAgent.init(d_kb, d_param);
                    }

                    // Overlap detection applies only when both collision handling and reactive
                    // steering are on; it only warns and never stops the run.
                    if (d_param.handle_collisions && d_param.reactive_steering) {
                        List<OccAgent> overlapping = getInvalidAgents(d_dt.doubleValue());

                        if (overlapping.size() > 0) {
                            d_param.err.printf("[Warning] %d Overlapping Occupants%n", overlapping.size());

                            List<String> overlappingNames = new ArrayList<String>();
                            for (OccAgent occAgent: overlapping) {
                                overlappingNames.add(occAgent.getOcc().name);

                                // Names are printed in lines of eight: the list is flushed once it
                                // holds eight, and whatever remains is printed after the loop.
                                if (7 < overlappingNames.size()) {
                                    d_param.err.println(overlappingNames.toString());
                                    overlappingNames.clear();
                                }
                            }

                            d_param.err.println(overlappingNames.toString());
                        }
                    }
                }
                d_ticks.end("INIT");

                d_ticks.begin("UPDATE NODE COUNTS");
                d_kb.updateNodeCounts();
                d_ticks.end("UPDATE NODE COUNTS");

                // The initial frame below counts as the first visual frame, so t_vis restarts from
                // zero.
                t_vis = 0.0;
                
                // write initial frames
                d_ticks.begin("WRITE OUTPUT");
                // Headers and one frame for every output are written at the start time, so each
                // history begins with the initial state.
                d_occHistWriter.writeHeader(d_kb);
                d_geomHistWriter.writeHeader(d_kb);

                d_roomUsageWriter.writeHeader(roomOut);
                d_doorUsageWriter.writeHeader(doorOut);

                for (OccDataWriter occDataWriter: d_occDataWriters) {
                    occDataWriter.writeHeader();
                }

                d_occHistWriter.writeFrame(d_kb, t(), d_occAgents);
                d_geomHistWriter.writeFrame(d_kb, t());

                d_roomUsageWriter.writeFrame(roomOut, t());
                d_doorUsageWriter.writeFrame(doorOut, t());

                for (OccDataWriter occDataWriter: d_occDataWriters) {
                    occDataWriter.writeFrame(t());
                }

                d_ticks.end("WRITE OUTPUT");

                // Wall time spent initializing is added to every later wall-clock figure in status
                // messages.
                initWallTime = timer.curr();
            }

            // Pushes the current time to the KB on both fresh and resumed starts.
            d_kb.setCurrentSimTime(t());
            
            // visualize the current frame
            updateVis();

            // main simulation loop
            String beginStr = (0 == d_ts) ? "SIMULATION BEGIN" : 
                String.format("SIMULATION RESUME from t=%g", t());
            d_param.out.println(beginStr);
            
            boolean duckOut = false;
            
            d_ticks.begin("CALLBACK");
            checkTimedCallback();
            d_ticks.end("CALLBACK");
            
            // An empty agent list or a start already past the end time ends the run without a
            // single step.
            duckOut |= (d_occAgents.isEmpty() || t() > t_end);
            
            while (!duckOut) {
                // The step count increments before pause and cancel checks, so a cancel at this
                // point leaves the count one above the number of finished steps.
                ++d_ts;

                checkPause(d_param.out);
                checkCancel();
                
                if (d_param.slower > 0) {
                    try { Thread.sleep(d_param.slower); }
                    catch (Throwable t) { t.printStackTrace(); }
                }

                // Timer restarts each step; timer.curr() later in the loop is that step's wall
                // time, including any real-time wait.
                timer.reset();

                // Per-step caches are cleared before script ops run so the ops and this step see
                // fresh KB data.
                d_kb.clearPerTimeStepCaches();

                // execute script operations at this time
                d_ticks.begin("SCRIPT");
                processTimeBasedEvents();
                processOpQueue();
                d_ticks.end("SCRIPT");

                // The occupant finder is refreshed only when collisions are handled, before
                // steering reads it.
                if (d_param.handle_collisions) {
                    d_ticks.begin("UPDATE OCC FINDER");
                    d_kb.updateOccFinder(d_dt.doubleValue());
                    d_ticks.end("UPDATE OCC FINDER");
                }

                if (theUtil.le(t_densityUpdate, t(), 1e-6)) {
                    d_ticks.begin("UPDATE DENSITY FIELD");
                    d_kb.getPathEstimates().updateDoorQueues();
                    d_ticks.end("UPDATE DENSITY FIELD");

                    // After a door queue update, the next is due density_field_update_interval
                    // simulation seconds later.
                    t_densityUpdate = t() + d_param.density_field_update_interval;
                }

                d_ticks.begin("STEERING CALC");
                {
                    // determine correction velocity for each Agent (e.g. for
                    // fast,
                    // short-time collision avoidance)
                    d_kb.getPathEstimates().pauseWorkers();
                    // The step size is copied into the processor each step because real-time mode
                    // may have changed it.
                    preMoveProc.d_dt = d_dt.doubleValue();
                    processor.process(preMoveProc);
                    d_kb.getPathEstimates().resumeWorkers();
                    
                    for (CameraAgent camAgent: d_camAgents) {
                        camAgent.preMove(d_kb, d_param, preMoveProc.d_dt);
                    }
                }
                d_ticks.end("STEERING CALC");

                d_ticks.begin("UPDATE LOCATION");
                // update Agent locations and statuses
                {
                    // prepare copies the current step size once, so every agent and camera in this
                    // step moves by the same dt.
                    updateProc.prepare(this);
                    processor.process(updateProc);
                    
                    for (CameraAgent camAgent: d_camAgents) {
                        camAgent.update(d_kb, d_param, updateProc.dt);
                    }
                }
                d_ticks.end("UPDATE LOCATION");

                d_ticks.begin("UPDATE NODE COUNTS");
                d_kb.updateNodeCounts();
                d_ticks.end("UPDATE NODE COUNTS");

                d_ticks.begin("UPDATE DOORS");
                d_kb.updateDoors(d_dt.doubleValue());
                d_ticks.end("UPDATE DOORS");

                d_ticks.begin("UPDATE ELEVATORS");
                d_kb.getElevatorControl().update(d_kb);
                d_ticks.end("UPDATE ELEVATORS");

                // Runs at most once per step even if simulation time passed several cycle
                // intervals; t_cycle moves one interval per run.
                if (t_cycle <= t()) {
                    // remove traffic jams from Agent paths
                    d_ticks.begin("CYCLE BREAKER");
                    {
                        CycleBreaker.resolve(d_kb, d_dt.doubleValue(), d_occAgents);
                    }
                    d_ticks.end("CYCLE BREAKER");

                    t_cycle += t_itvlCycle;
                }

                // AI goal updates run after movement, so new goals take effect from the next
                // step's steering.
                d_ticks.begin("UPDATE AI");
                // process ai property steps (updates agent goal)
                processor.process(aiProc);
                d_ticks.end("UPDATE AI");

                // advance the simulation time
                updateTime(d_dt);
                
                // determine if simulation is done
                duckOut |= (d_param.shutdown_empty && d_occAgents.isEmpty());
                // The end test is strict, so the final step can carry t past max_time by up to one
                // step.
                duckOut |= (t() > t_end);

                d_ticks.begin("CALLBACK");
                checkTimedCallback();
                d_ticks.end("CALLBACK");

                // remove finished Agents from consideration
                if (d_param.handle_collisions) {
                    d_ticks.begin("UPDATE OCC FINDER");
                    // Done agents are removed from the finder so later collision queries ignore
                    // them.
                    for (OccAgent occAgent : d_occAgents) {
                        if (occAgent.isDone()) {
                            d_kb.getOccFinder().remove(occAgent);
                        }
                    }
                    d_ticks.end("UPDATE OCC FINDER"); 
                }

                // visualize the current frame
                updateVis();

                d_ticks.begin("WRITE OUTPUT");
                // The final step always writes a frame, whatever the interval; finished agents are
                // pruned only after they appear in that frame.
                if ((t() >= t_vis || duckOut)) {
                    d_occHistWriter.writeFrame(d_kb, t(), d_occAgents);
                    t_vis += d_param.dt_vis;
                    
                    // prune agents that are done
                    d_kb.pruneFinishedAgents();
                    d_geomHistWriter.writeFrame(d_kb, t());
                }

                // Room, door and per-occupant data share the dt_csv_data schedule.
                if (t() >= t_data) {
                    d_roomUsageWriter.writeFrame(roomOut, t());
                    d_doorUsageWriter.writeFrame(doorOut, t());

                    for (OccDataWriter occDataWriter : d_occDataWriters) {
                        occDataWriter.writeFrame(t());
                    }

                    t_data += d_param.dt_csv_data;
                }
                d_ticks.end("WRITE OUTPUT");

                // determine if its time to write a snapshot
                d_ticks.begin("WRITE SNAPSHOT");
                {
                    // Missed intervals are skipped: with dt_snapshot 10, t_snapshot 10 and t now
                    // 35, it moves to 20, then 30, then 40.
                    if (t() >= t_snapshot) {
                        d_writeSnapshot.set(true);
                        t_snapshot += d_param.dt_snapshot;
                        
                        while (t_snapshot < t()) {
                            t_snapshot += d_param.dt_snapshot;
                        }
                    }

                    checkSnapshot();
                }
                d_ticks.end("WRITE SNAPSHOT");

                // Total wall clock so far: initialization, all earlier steps, and this step up to
                // now.
                double wallClockTime = initWallTime + dt_keyframe + timer.curr();
                
                // post a status update of the current simulation time
                if (wallClockTime >= t_status || duckOut) {
                    // Status goes out every dt_wall_meta wall seconds and always on the last step;
                    // the next time counts from this message.
                    writeMeta(d_ts, t(), d_dt.doubleValue(), wallClockTime, stuckChecker);
                    t_status = wallClockTime + d_param.dt_wall_meta;
                }
                
                // correct for real-time rate
                if (d_param.realtime) {
                    // simulated time since start plus the accumulated lag
                    double simTime_ideal = t()-t_start+dt_delay;
                    
                    // Real-time mode compares wall time spent with simulation time covered plus
                    // recorded lag. If wall time is behind, the engine waits out the gap; if
                    // ahead, it records the lag and shrinks the next step.
                    double wallTime = timer.curr();
                    d_wallDt = wallTime;
                    double dt_wall = dt_keyframe+wallTime;
                    
                    // A negative result means the simulation is ahead of wall time; a positive one
                    // means it is running behind.
                    int stdCmp = theUtil.compare(dt_wall, simTime_ideal, 1e-6);
                    
                    if (stdCmp < 0) {
                        // sleep for the difference between sim time and wall time
                        WaitTime waitTime = split(simTime_ideal-dt_wall);
                        
                        // Waiting on the engine monitor, not sleeping, releases the lock so other
                        // threads can pause, resume or render meanwhile.
                        d_ticks.begin("REALTIME CORRECTION");
                        synchronized (this) {
                            try {
                                wait(waitTime.millis, waitTime.nanos);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        d_ticks.end("REALTIME CORRECTION");

                        // After waiting, the next step is the larger of dt_init and this step's
                        // compute time.
                        d_dt = BigDecimal.valueOf(Math.max(d_param.dt_init, wallTime));
                    }
                    else if (stdCmp > 0) {
                        // running behind: record the lag and cap the time step
                        double dt_next = Math.min(0.2, wallTime);
                        // Example: wallTime 0.03 with a step of 0.025 adds 0.005 s of lag and
                        // makes the next step 0.03; a wallTime above 0.2 still gives a step of
                        // only 0.2.
                        if (wallTime > d_dt.doubleValue()) {
                            dt_delay += wallTime - d_dt.doubleValue();
                        }
                        d_dt = BigDecimal.valueOf(dt_next);
                    }
                }
                
                // Read after the real-time wait, so the accumulated wall time includes time spent
                // waiting.
                dt_keyframe += timer.curr();
            } // while (!duckOut) {
            
            d_param.out.println("SIMULATION END");

            d_ticks.begin("WRITE OUTPUT");
            {
                // One closing frame of room, door and occupant data at the final time, whatever
                // the data interval.
                d_roomUsageWriter.writeFrame(roomOut, t());
                d_doorUsageWriter.writeFrame(doorOut, t());

                for (OccDataWriter occDataWriter: d_occDataWriters) {
                    occDataWriter.writeFrame(t());
                }
            }
            d_ticks.end("WRITE OUTPUT");

            d_ticks.end("SIMULATION");

            // The summary and performance tables go both to their files and to the console
            // streams.
            PrintStream summaryOut = Output.openTxtStream(d_param.out_summary);
            printSummary(summaryOut, d_kb);
            Output.close(summaryOut);

            PrintStream perfOut = Output.openTxtStream(d_param.out_performance);
            printPerformance(perfOut);
            Output.close(perfOut);

            printSummary(d_param.out, d_kb);
            printPerformance(System.out);

            d_ticks.begin("WRITE OUTPUT");
            {
                // Cumulative per-occupant statistics are written once, at the end of a finished
                // run.
                PrintStream cumDataOut = OccDataCumulativeWriter.open(d_param);
                OccDataCumulativeWriter.writeHeader(cumDataOut);
                OccDataCumulativeWriter.writeData(cumDataOut, d_kb, d_kb.getOccStats());
                OccDataCumulativeWriter.close(cumDataOut);
            }
            d_ticks.end("WRITE OUTPUT");
        }
        catch (CanceledException e) {
            // A cancelled run prints timing to the console and rethrows, skipping summary files
            // and cumulative data.
            printPerformance(System.out);
            throw e;
        }
        finally {
            d_occHistWriter.close();
            d_geomHistWriter.close();

            Output.close(roomOut);
            Output.close(doorOut);

            for (OccDataWriter occDataWriter: d_occDataWriters) {
                occDataWriter.close();
            }
        }
    }

    private WaitTime split(double ddt) {
        // Converts seconds to the millisecond and nanosecond parts that Object.wait accepts;
        // 0.0123 s gives 12,300,000 ns, so 12 ms and 300,000 ns, while under 1 ms goes entirely in
        // nanoseconds.
        long nanos = (long)(ddt*1e9);
        if (nanos > 999999) {
            long millis = nanos/1000000;
            return new WaitTime(millis, (int)(nanos-millis*1000000));
        }
        
        return new WaitTime(0, (int)nanos);
    }

    private static class WaitTime {
        public final long millis;
        public final int nanos;
        public WaitTime(long millis, int nanos) {
            this.millis = millis;
            this.nanos = nanos;
        }
    }
    
    private void printPerformance(PrintStream out) {
        d_ticks.printSummary(out, "SIMULATION");
    }

    private void checkSnapshot() {
        // getAndSet clears the request in the same step it is read, so a request made during
        // writing is kept for the next check.
        if (!d_writeSnapshot.getAndSet(false)) {
            return;
        }
        
        // Integer digits come from max_time's rounded length, capped at five; decimal digits come
        // from dt_init's fractional part, at least one.
        int totalPlaces = 5;
        // use fewer integer places when the max time has fewer digits
        if (d_param.max_time < Double.MAX_VALUE && d_param.max_time > 0) {
            String s = Long.toString(Math.round(d_param.max_time));
            totalPlaces = Math.min(5, s.length());
        }
        
        String valStr = new DecimalFormat("#.############").format(
            d_param.dt_init-Math.floor(d_param.dt_init));
        int numDecimals = valStr.length()-2;
        if (numDecimals < 1) {
            numDecimals = 1;
        }
        
        String dpStr = "%";
        // Width is integer digits plus decimal digits plus the point; with 3 and 2 the pattern
        // becomes %06.2f, so t=12.5 is written as 012.50.
        dpStr += "0"+(totalPlaces+numDecimals+1);
        dpStr += ".";
        dpStr += numDecimals;
        dpStr += "f";
        
        String filename = String.format("%s_"+dpStr+".snapshot", 
            d_param.out_snapshot_base, t());

        d_param.out.printf("Writing snapshot, %s...%n", new File(filename).getName());

        InfernoIO ioLayer = new InfernoIO();
        // The whole engine is serialized, including the KB, writers and op queue; transient
        // members are rebuilt by readObject on load.
        boolean success = ioLayer.writeSnapshot(filename, this);

        if (!success) {
            d_param.err.println(String.format("Error writing snapshot: %s->%s%n", 
                ioLayer.getError(), ioLayer.getError().getLocalizedMessage())); 
            ioLayer.getError().printStackTrace();
            return;
        }
        else {
            d_param.out.println("Snapshot written.");
        }
    }

    private void printSummary(PrintStream out, KB kb) {

        // Both times come from the same accumulator sections the run opened and closed.
        double startupTime = d_ticks.getTime("STARTUP");
        double cpuTime = d_ticks.getTime("SIMULATION");

        OccStats.QuantityStats exitTimeStats = kb.getOccStats().getExitTimeStats(kb);
        
        // line width: max 80 characters
        out.println();
        out.println(Intl.intl("***SUMMARY***SUMMARY***SUMMARY***SUMMARY***SUMMARY***"));
        out.println();
        out.printf(Intl.intl("Simulation:         %s%n"), getBaseName());
        out.printf(Intl.intl("Version:            %s%n"), "2014.3.1208");
        out.printf(Intl.intl("Mode:               %s%n"), getModeDesc());
        out.printf(Intl.intl("Total Occupants:    %d%n"), kb.getOccs().size());

        // The exited and unfinished counts are printed only when some agents are still active.
        if (!kb.getActiveAgents().isEmpty()) {
            int notFinished = kb.getActiveAgents().size();
            int finished = kb.getOccs().size()-notFinished;
            out.printf(Intl.intl("  Exited:           %d%n"), finished);
            out.printf(Intl.intl("  Did not Finish:   %d%n"), notFinished);
        }

        out.printf(Intl.intl("Exit Times (s):    %n"));
        out.printf(Intl.intl("  Min:              %1.1f%n"), exitTimeStats.min);
        out.printf(Intl.intl("  Max:              %1.1f%n"), exitTimeStats.max);
        out.printf(Intl.intl("  Average:          %1.1f%n"), exitTimeStats.avg);
        out.printf(Intl.intl("  StdDev:           %1.1f%n"), exitTimeStats.stddev);

        out.println();
        out.printf(Intl.intl("[Components] All:   %d%n"), kb.getNodes().size());
        out.printf(Intl.intl("[Components] Doors: %d%n"), kb.getDoorNodes().size());
        out.printf(Intl.intl("Triangles:          %d%n"), kb.getMesh().getTris().length);
        out.printf(Intl.intl("Startup Time:       %1.1fs%n"), startupTime);
        out.printf(Intl.intl("CPU Time:           %1.1fs%n"), cpuTime);

        out.println();
        out.println(Intl.intl("           ROOM/DOOR   FIRST IN   LAST OUT  TOTAL USE  FLOW AVG."));
        out.println(Intl.intl("                         (s)        (s)      (pers)    (pers/s) "));
        out.println(Intl.intl("--------------------  ---------  ---------  ---------  ---------"));
        
        // line width: max 80 characters
        for (ANode node: kb.getNodes()) {
            double firstIn = node.getTimeFirstPersonEntered();
            double lastOut = node.getTimeLastPersonExited();
            int total = node.getTotalUsage();

            String ratioStr = "         ";
            // Flow is shown only for door nodes whose first entry and last exit are more than one
            // second apart; 50 people between 10 s and 35 s gives 2.00 pers/s.
            if (kb.getDoorNodes().contains(node) && 1 < lastOut - firstIn) {
                double flowRate = total / (lastOut - firstIn);
                ratioStr = String.format("%9.2f", flowRate);
            }
            
            out.printf("%-20s  %9.1f  %9.1f  %9d  %s%n", 
                node.name, firstIn, lastOut, total, ratioStr);
        }
        out.println(Intl.intl("--------------------  ---------  ---------  ---------  ---------"));
    }

    private String getBaseName() {
        // The simulation name is the snapshot base path after its last separator, or the whole
        // string when there is none.
        String baseName = d_param.out_snapshot_base;
        baseName = baseName.substring(
            baseName.lastIndexOf(System.getProperty("file.separator"))+1);
        
        return baseName;
    }

    private String getModeDesc() {
        if (d_param.reactive_steering) {
            // Steering is labelled flow-limited only when every door is a queuing door; without
            // reactive steering the label depends on collision handling.
            if (d_kb.getQueuingDoors().size() == d_kb.getDoorNodes().size()) {
                return Intl.intl("Steering (Flow-limited)");
            }
            else {
                return Intl.intl("Steering");
            }
        }
        else {
            if (d_param.handle_collisions) {
                return Intl.intl("SFPE (Prevent Collisions)");
            }
            else {
                return Intl.intl("SFPE (Basic)");
            }
        }
    }

    private List<OccAgent> getInvalidAgents(double dt) {
        // Refreshes the finder first so overlap tests see current positions.
        d_kb.updateOccFinder(dt);

        List<OccAgent> invalidAgents = new ArrayList<OccAgent>();

        for (OccAgent occAgent: d_occAgents) {
            final double tol = 0.01;
            // An agent is invalid if it clips the boundary or overlaps another agent beyond the
            // 0.01 tolerance.
            if (occAgent.clipsBoundary(d_kb)
                    || d_kb.occOverlapsOthers(occAgent, occAgent.getPos(), tol)) {
                invalidAgents.add(occAgent);
            }
        }
        
        return invalidAgents;
    }
    
    private void writeMeta(long ts, double simTime, double dt, double wallClockTime, StuckChecker stuckChecker) {
        postMessage(mkMetaMap(ts, simTime, wallClockTime, dt, stuckChecker));
    }
    
    /**
     * Packs minimum, maximum and mean distance to goal into x, y and z; agents without a path
     * follower are skipped, and if none remain all three are zero.
     */
    private Point3d getAllDTGs(List<OccAgent> occAgents) {
        if (occAgents.isEmpty()) {
            return new Point3d();
        }
        
        double dtgMin = Double.MAX_VALUE;
        double dtgMax = -Double.MAX_VALUE;
        double dtgSum = 0;
        
        int count = 0;
        for (OccAgent occAgent: occAgents) {
            if (null == occAgent.getPathFollow()) {
                // pre-init or done
                continue;
            }
            
            ++count;
            
            double dtg = GoalUtil.distToGoal(occAgent);
            dtgMin = Math.min(dtg, dtgMin);
            dtgMax = Math.max(dtg, dtgMax);
            dtgSum += dtg;
        }
        
        if (0 == count) {
            return new Point3d(0, 0, 0);
        }

        return new Point3d(dtgMin, dtgMax, dtgSum/count);
    }
    
    private Map<String, Object> mkMetaMap(long ts, double simTime, double wallClockTime, double dt, 
        StuckChecker stuckChecker) {
        
        // Hashtable lets observers on other threads read the map while it is posted.
        Map<String, Object> message = new Hashtable<String, Object>();
        message.put(META_TIME_TS, ts);
        message.put(META_TIME_SIM, simTime);
        message.put(META_TIME_WALL, wallClockTime);
        message.put(META_TIME_DT, dt);
        // Remaining occupants are the KB's active agents, not the size of the engine's agent list.
        message.put(META_OCCS_REM, d_kb.getActiveAgents().size());
        
        Point3d dtgs = getAllDTGs(d_occAgents);
        message.put(META_DTG_MIN, dtgs.x);
        message.put(META_DTG_MAX, dtgs.y);
        message.put(META_DTG_AVG, dtgs.z);
        
        // Asking the checker also updates it, so stuck status is only refreshed when a status
        // message is built.
        message.put(META_STUCK_STATUS, stuckChecker.isStuck(this));
        
        return message;
    }
    
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void updateVis() {
        // The renderer timer runs even with visualization off, recording near-zero time.
        d_ticks.begin("RENDERER");
        if (d_param.show_vis) {
            // collect everything the window draws
            final List renderables = new ArrayList();
            // The list is built on the engine thread; the window only receives the finished list.
            renderables.addAll(Arrays.asList(d_kb.getMesh().getVerts()));
            renderables.addAll(Arrays.asList(d_kb.getMesh().getEdges()));
            renderables.addAll(Arrays.asList(d_kb.getMesh().getTris()));
            renderables.addAll(d_occAgents);
            for (ANode node: d_kb.getNodes()) {
                renderables.add(node.getDensityField());
            }
            
            try {
                // invokeAndWait blocks the engine until the frame is drawn on the event thread; if
                // already on that thread, drawing happens directly to avoid deadlocking with
                // itself.
                if (!EventQueue.isDispatchThread()) {
                    EventQueue.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            // Locking the engine here pairs with windowClosed, so d_glView is
                            // checked and used without being cleared in between.
                            synchronized (Engine.this) {
                                if (d_glView != null) {
                                    d_glView.render(renderables);
                                }
                            }
                        }
                    });
                }
                else {
                    synchronized (this) {
                        if (d_glView != null) {
                            d_glView.render(renderables);
                        }
                    }
                }
            }
            catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        d_ticks.end("RENDERER");
    }
    
    /**
     * Reports stuck when, over a window of more than ten simulation seconds, the set of active
     * agents stayed the same size and not one agent made progress.
     */
    private static class StuckChecker {
        private static final double T_STUCK_CHECK = 10;
        
        // agent -> progress
        private Map<OccAgent, IProgressNote> d_occProgress = null;
        /**
         * NaN marks a window that has not started; the first update sets it to the current time.
         */
        private double d_lastCheckTime = Double.NaN;
        private boolean d_stuck = false;
    
        private void update(Engine engine) {
            if (d_occProgress == null) {
                // init
                d_occProgress = getCurrentProgress(engine.getKB());
            }
            
            // The first update only records a baseline, so stuck status stays false for at least
            // ten simulation seconds.
            double simTime = engine.t();
            
            if (Double.isNaN(d_lastCheckTime)) {
                d_lastCheckTime = simTime;
            }
            
            if (simTime - d_lastCheckTime > T_STUCK_CHECK) {
                // map agent -> progress
                Map<OccAgent, IProgressNote> occProgress = getCurrentProgress(engine.getKB());
                
                // The new snapshot becomes the baseline whatever the outcome, so each window
                // compares only with the one just before.
                d_stuck = checkStuck(engine, simTime, occProgress);
                d_lastCheckTime = simTime;
                d_occProgress = occProgress;
            }
        }
    
        private Map<OccAgent, IProgressNote> getCurrentProgress(KB kb) {
            // Identity keys match each agent object itself, regardless of how it defines equality.
            Map<OccAgent, IProgressNote> currProgress = new IdentityHashMap<OccAgent, IProgressNote>();
            for (OccAgent agent: kb.getActiveAgents()) {
                currProgress.put(agent, agent.getProgress(kb));
            }
    
            return currProgress;
        }
        
        private boolean checkStuck(Engine engine, double simTime, Map<OccAgent, IProgressNote> currProgress) {
            // An empty set, or a change in active agent count, is treated as progress and never
            // reported as stuck.
            if (0 == currProgress.size() ||
                    d_occProgress.size() != currProgress.size()) {
                return false;
            }
            
            for (Map.Entry<OccAgent, IProgressNote> entry: d_occProgress.entrySet()) {
                OccAgent agent = entry.getKey();
                IProgressNote prevNote = entry.getValue();
                IProgressNote currNote = currProgress.get(agent);
                
                // Agents present before but absent now are skipped rather than counted as stuck.
                if (null == currNote) { 
                    continue;
                }
                
                if (currNote.isMakingProgress(engine.getKB(), agent, prevNote)) {
                    return false;
                }
            }
    
            return true;
        }
        
        public boolean isStuck(Engine engine) {
            update(engine);
            
            return d_stuck;
        }
    }
    
    private abstract static class AAgentProc<T extends IAgent> 
            implements MTListProcessor.IProc<T> {

        private final Engine d_engine;

        public AAgentProc(Engine engine) {
            d_engine = engine;
        }

        @Override
        public void process(T agent, int tid, int n) {
            // Done agents are skipped in every pass, so no subclass has to check.
            if (!agent.isDone()) {
                process(d_engine, agent, tid, n);
            }
        }
        
        protected abstract void process(Engine engine, T agent, int tid, int n);
        
    }
    
    private static class InitProc<T extends IAgent> extends AAgentProc<T> {

        /**
         * Insertion order keeps failures in the order seen; the synchronized wrapper allows adds
         * from worker threads.
         */
        public final Set<T> failed = Collections.synchronizedSet(new LinkedHashSet<T>());
        
        public InitProc(Engine engine) {
            super(engine);
        }

        @Override
        protected void process(Engine engine, T agent, int tid, int n) {
            if (!agent.init(engine.d_kb, engine.d_kb.getParams())) {
                failed.add(agent);
            }
        }
        
    }
    
    private static class UpdateProc<T extends IAgent> extends AAgentProc<T> {
        
        /**
         * Written by prepare before each pass and only read while processing.
         */
        private double dt;

        public UpdateProc(Engine engine) {
            super(engine);
        }

        public void prepare(Engine engine) {
            this.dt = engine.d_dt.doubleValue();
        }
        
        @Override
        protected void process(Engine engine, T agent, int tid, int n) {
            agent.update(engine.d_kb, engine.d_kb.getParams(), dt);
        }

    }
    
    private static class PreMoveProc<T extends IAgent> extends AAgentProc<T> {
        
        /**
         * Set by the engine before each pass, so the constructor's value is used only until the
         * first step overwrites it.
         */
        private double d_dt;
        
        public PreMoveProc(Engine engine, double dt) {
            super(engine);
            d_dt = dt;
        }

        @Override
        protected void process(Engine engine, T agent, int tid, int n) {
            agent.preMove(engine.d_kb, engine.d_kb.getParams(), d_dt);
        }
        
    }

    private static class AiUpdateProc extends AAgentProc<OccAgent> {

        public AiUpdateProc(Engine engine) {
            super(engine);
        }

        @Override
        protected void process(Engine engine, OccAgent agent, int tid, int n) {
            // Each agent's AI core gets the engine itself, so AI logic can read engine state such
            // as simulation time.
            agent.getAiCore().update(engine, engine.d_kb, agent);
        }
        
    }
    
    
}
