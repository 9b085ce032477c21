/*
 * Estimates travel distances from doors to goals for path planning and tracks how many agents are
 * heading to each door. init must run before the other calls: it records the smallest occupant
 * radius, builds one DoorQueueEstimate per door node and one distance field per room and door
 * edge. updateDoorQueues refills every queue from the active agents' target doors and then
 * finishes the queues in parallel. doorToGoalDistance memoizes one Future per door, goal, origin
 * room and filter; a miss is computed on a daemon thread pool by A* search, string pulling and
 * pruning. resetDoors drops that cache and bumps a counter that callers can compare.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.geom.IValueField;
import inferno.geom.NaiveDistanceField;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.PathFollow;
import inferno.util.MTListProcessor;
import inferno.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;

/**
 * Serializable, but the executor and the parallel helpers are transient: readObject rebuilds the
 * executor and updateDoorQueues rebuilds the helpers on first use.
 */
public class Estimate implements java.io.Serializable
{

  private static final long serialVersionUID = 1L;

  /**
   * This is incremented whenever the door connectivity is reset.
   */
  protected int d_changeId;


  /**
   * Source of the occupants, door nodes, active agents and mesh used by every calculation here.
   */
  private final KB d_kb;

  /**
   * This is set to the smallest radius of all occupants in the KB.
   */
  private double d_radiusMin;

  /**
   * Keyed by door node, with one DoorQueueEstimate per node created in init; updateDoorQueues
   * resets and refills each one.
   */
  private final Map<ANode, DoorQueueEstimate> d_doorQueues;
  /**
   * This is only used for multi-threaded processing in {@link #updateDoorQueues()}.
   * It's created lazily and cached.
   */
  private transient List<DoorQueueEstimate> d_doorQueueList;
  /**
   * This is only used for multi-threaded processing in {@link #updateDoorQueues()}.
   * It's created lazily and cached.
   */
  private transient MTListProcessor<DoorQueueEstimate> d_doorQueueProcessor;

  // ################################################################
  // MEMOIZED VALUES FOR GRAPHS
  // ####################

  protected Map<DoorToGoalKey, DoorToGoalPair> memo_doorToDoorDistance;

  /**
   * Maps a room and one of its door edges to a distance field; both rooms beside a door share the
   * same field object for that edge.
   */
  private Map<Pair<ANode, WingedEdge>, IValueField<Vector3d>> d_distanceFieldMap;

  // ################################################################
  // THREAD POOL FOR ASYNC CALCULATIONS
  // ####################
  private transient java.util.concurrent.ExecutorService d_workerExecutor = null;

  /**
   * The maps stay empty until init runs, but the worker pool exists from construction so futures
   * can be submitted right away.
   */
  public Estimate(KB kb)
  {
    d_kb = kb;
    d_doorQueues = new LinkedIdentityHashMap();
    memo_doorToDoorDistance = new HashMap();
    d_distanceFieldMap = new HashMap();
    d_changeId = 0;

    // allocate worker threads
    d_workerExecutor = createWorkerExecutor ();
  }


  /**
   * Shuts the pool down when this object is collected; its threads are daemons, so they never hold
   * the JVM open either way.
   */
  @SuppressWarnings("FinalizeDeclaration")
  @Override
  protected void finalize() throws Throwable
  {
    // free worker threads
    d_workerExecutor.shutdown();
    super.finalize();
  }


  /**
   * Pool size is the engine's processing thread count with a floor of two, e.g. 1 gives 2 workers
   * and 8 gives 8.
   */
  private static java.util.concurrent.ExecutorService createWorkerExecutor ()
  {
    return Executors.newFixedThreadPool(Math.max(2, Engine.getNumProcThreads()), r -> {
      Thread t = new Thread(r);
      t.setDaemon(true); // never keeps the program alive
      return t;
    });
  }


  /**
   * The executor is transient, so default deserialization leaves it null and it must be recreated
   * before any doorToGoalDistance call.
   */
  private void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    // read everything except the worker threads
    in.defaultReadObject();

    // create worker threads manually
    d_workerExecutor = createWorkerExecutor ();
  }


  public KB getKB ()
  {
    return d_kb;
  }


  /**
   * Cached futures may describe door connectivity that no longer holds, so they are discarded and
   * the change id tells holders of older results to refresh.
   */
  public void resetDoors ()
  {
    memo_doorToDoorDistance.clear();
    d_changeId++;
  }


  /**
   * Callers can store this value and compare it later to learn whether resetDoors ran in between.
   */
  public int getChangeId ()
  {
    return d_changeId;
  }


  /**
   * With radii 0.25 and 0.3 the minimum becomes 0.25; with no occupants it stays Double.MAX_VALUE.
   */
  public void init ()
  {
    // initialize agent information
    d_radiusMin = Double.MAX_VALUE;

    for (Occupant occ : d_kb.getOccs())
    {
      // record occupant information
      d_radiusMin = Math.min(d_radiusMin, occ.radius);
    }

    // initialize doors
    for (ANode node : d_kb.getDoorNodes())
    {
      // create door queue
      d_doorQueues.put(node, new DoorQueueEstimate(d_kb, node));

      // rooms on either side of the door
      ANode r1 = node.doorQueue.getR1();
      ANode r2 = node.doorQueue.getR2();

      for (WingedEdge doorEdge : node.getDoorEdges())
      {
        // distance field from the door edge, shared by both rooms
        NaiveDistanceField result = new NaiveDistanceField(doorEdge);
        // A side with no room is skipped, so a door with one room only gets a single map entry per
        // edge.
        if (r1 != null)
          d_distanceFieldMap.put(new Pair<>(r1, doorEdge), result);
        if (r2 != null)
          d_distanceFieldMap.put(new Pair<>(r2, doorEdge), result);
      }
    }
  }

  // Synchronization is handled by a fixed-size worker ExecutorService and Future's


  /**
   * Does nothing; the workers are managed by the executor.
   */
  public void pauseWorkers ()
  {

  }


  /**
   * Does nothing; the workers are managed by the executor.
   */
  public void resumeWorkers ()
  {

  }


  // ################################################################
  // UPDATE FUNCTIONS
  // ####################

  /**
   * Updates all the door queue estimates from the target doors of the active agents.
   */
  public void updateDoorQueues ()
  {
    // reset the priority arrays
    for (DoorQueueEstimate queue : d_doorQueues.values())
    {
      // Clearing first keeps agents counted in an earlier update from piling up in the queues.
      queue.reset();
    }

    // add the remaining known distances of all agents to their target doors
    for (OccAgent agent : d_kb.getActiveAgents())
    {
      PathFollow follower = agent.getPathFollow();
      // Agents without a path follower, a path, or a target door on that path add nothing to any
      // queue.
      if (follower != null && follower.getPath() != null)
      {
        Pair<WingedEdge, DoorDir> doorDir = follower.getPath().getTargetDoor();
        if (doorDir != null)
        {
          // The door edge selects the door's queue and the direction selects the
          // direction-specific queue within it, which receives the agent with its remaining known
          // distance.
          getQueue(doorDir.v1).getQueue(doorDir.v2).add(agent, follower.getRemainingKnownDistance(agent));
        }
      }
    }

    // The list is a snapshot of the queues taken on the first call and reused afterwards, so the
    // processor can walk it by index.
    if (d_doorQueueList == null)
      d_doorQueueList = new ArrayList(d_doorQueues.values());
    if (d_doorQueueProcessor == null)
    {
      // Dynamic scheduling hands queues to threads as they free up, which helps when some doors
      // have far more agents than others.
      d_doorQueueProcessor = new MTListProcessor
      (Engine.getNumProcThreads(), MTListProcessor.Schedule.DYNAMIC);
      d_doorQueueProcessor.setList(d_doorQueueList);
    }
    // finish the door queues in parallel
    d_doorQueueProcessor.process(new MTListProcessor.IProc<DoorQueueEstimate>()
    {
      @Override
      public void process (DoorQueueEstimate doorQueue, int procId, int taskId)
      {
        // Runs once per door queue, after all agents have been added above.
        doorQueue.finish(d_kb);
      }
    });
  }


  /**
   * Returns the queue for the door edge.
   */
  public DoorQueueEstimate getQueue (WingedEdge doorEdge)
  {
    assert doorEdge == null || doorEdge.isDoor();
    // The lookup uses the node stored in the edge's data, so every edge of one door resolves to
    // the same queue.
    return d_doorQueues.get(doorEdge.data.node);
  }


  // ################################################################
  // DISTANCE FIELD GENERATION FUNCTIONS
  // ####################

  public IValueField<Vector3d> getDistanceField (KB kb, ANode room, WingedEdge doorEdge)
  {
    Pair<ANode, WingedEdge> pair = new Pair<>(room, doorEdge);
    // The field was built in init; a room and edge pair that init did not register yields null,
    // which the assertion rejects.
    IValueField<Vector3d> field = d_distanceFieldMap.get(pair);
    assert field != null;
    return field;
  }

  // ################################################################
  // PATHFINDING-INTERFACE FUNCTIONS -- Door-to-Door Distances
  // ####################

  /**
   * Tests whether the filter accepts entering the tri on the far side of the
   * door, as seen from the given room.
   */
  private static boolean canCrossDoor (ANode room, WingedEdge doorEdge, Predicate<PathChange> pathFilter)
  {
    // Picks the tri on the side away from the room: t2 when node1 is the room, otherwise t1, and
    // asks the filter about entering it.
    Tri newTri = (doorEdge.getNode1() == room) ? doorEdge.t2 : doorEdge.t1;
    return pathFilter.test(new PathChange(newTri, doorEdge));
  }


  private static DoorToGoalValue convertDoorToRoomResult
  (WingedEdge doorEdge, ANode room, PathGen.IPathGoal roomGoal, double dist)
  {
    DoorToGoalValue ret = null;
    // An infinite distance gives a value with infinite distances, null edges and no used doors.
    if (dist == Double.POSITIVE_INFINITY)
    {
      ret = new DoorToGoalValue(doorEdge, roomGoal, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                                null,
                                null, // path is not valid
                                null, Collections.<Pair<WingedEdge, DoorDir>>emptyList());

    }
    else if (roomGoal.testReached(new PathChange(null, doorEdge)) != null)
    {
      // goal is on the doorEdge itself
      TriEdge room1First = getFirstEdgeInRoom(doorEdge, room);
      // When the goal lies on the door itself, the distance is zero and the door's direction is
      // taken from the room-side tri of the first edge.
      DoorDir d1 = doorEdge.getDir((room1First != null) ? room1First.tri : null);
      ret = new DoorToGoalValue(
        doorEdge, roomGoal, 0, 0,
        room1First, room1First,
        new TriPoint[0],
        Collections.singleton(new Pair<WingedEdge, DoorDir>(doorEdge, d1)));
    }
    // Any other finite distance leaves ret null, which the assertion rejects when assertions are
    // enabled.
    assert ret != null;
    return ret;
  }


  // ################################
  // DOOR <-> POINT DISTANCE
  // ########################
  public Future<DoorToGoalValue> doorToPointDistance
  (Mesh mesh, WingedEdge doorEdge, ITpSource world_pt, ANode roomNode, Predicate<PathChange> pathFilter)
  {
    PathGen.PointGoal goal = new PathGen.PointGoal(world_pt);
    // When the filter blocks entering the far tri, an already completed no-path future is returned
    // without touching the cache or the pool.
    if (canCrossDoor(roomNode, doorEdge, pathFilter))
      return doorToGoalDistance(doorEdge, goal, roomNode, pathFilter);
    else
      return new CompletedFuture(DoorToGoalValue.noPath(doorEdge, goal));
  }


  private static TriEdge getFirstEdgeInRoom (WingedEdge doorEdge, ANode room)
  {
    // Uses t1 when it belongs to the room, otherwise t2.
    Tri roomTri = doorEdge.t1;
    if (roomTri == null || roomTri.node != room)
      roomTri = doorEdge.t2;
    WingedEdge edge = null;
    // The first non-door edge is always taken, and any later non-boundary edge replaces it, so the
    // result is the last non-boundary edge or else the first non-door edge.
    for (WingedEdgeUse use : roomTri.eu)
      if (use.wedge != doorEdge)
        if (edge == null || !use.wedge.isBoundary()) // prefer non-boundary edges
          edge = use.wedge;
    assert edge != null;
    return new TriEdge(roomTri, edge);
  }


  private DoorToGoalValue doorToGoalDistanceImpl
  (WingedEdge door1, PathGen.IPathGoal goal, Predicate<PathChange> pathFilter)
  {
    // start at the midpoint of the door edge
    Point3d start = door1.base.midpoint();

    // pick a starting poly
    Tri startTri = (door1.t1 != null) ? door1.t1 : door1.t2;

    // The search starts at the door midpoint inside whichever tri exists on the door, using the
    // smallest occupant radius recorded by init.
    PathGen.IAStarResult result = PathGen.getPathAStarDetailed
      (d_kb.getMesh(), startTri, start,
       goal,
       d_radiusMin, Double.MAX_VALUE,
       pathFilter);

    DoorToGoalValue pathFirstResult = null;
    // A failed search and a failed string pull both give an infinite-distance no-path value.
    if (result instanceof PathGen.AStarFailure)
      pathFirstResult = DoorToGoalValue.noPath(door1, goal);
    else
    {
      PathGen.AStarSuccess success = (PathGen.AStarSuccess) result;
      // Edge points are the sequence of crossed edges from the search node chain; they feed both
      // the string pull and the door and edge bookkeeping below.
      List<TriEdge> edgePts = PathGen.getPathEdgePoints(success.node);
      List<TriPoint> fakePtList = PathGen.stringPullSlidingEndPoints
      (d_kb.getMesh(), edgePts, success.goalReached, d_radiusMin, Double.MAX_VALUE);

      if (fakePtList == null)
        pathFirstResult = DoorToGoalValue.noPath(door1, goal);
      else // norm. path found
      {
        // The search began on door1, so the first crossed edge has to be door1.
        assert edgePts.get(0).edge == door1;

        FakePath fakePath = new FakePath(fakePtList);
        // The string-pulled points are wrapped in a FakePath so that PathGen.getPrunedPath can
        // prune them like any other path.
        final IPath pathImpl = PathGen.getPrunedPath(d_kb, fakePath);

        TriPoint[] path2;
        if (pathImpl != null)
        {
          // Each pruned point is reduced to its seek point; when pruning returns null the path is
          // left empty.
          path2 = new TriPoint[pathImpl.getNumPoints(false)];
          for (int ii = 0; ii < path2.length; ii++)
            path2[ii] = pathImpl.pointAt(ii).getSeekPt();
        }
        else
          path2 = new TriPoint[0];

        // Both dist and naturalDist are measured along the pruned points, not the raw
        // string-pulled list.
        double tmpDoorToDoorDistance = PathGen.getPathLength(Arrays.asList(path2));

        // collect the doors and exits crossed on the path, with their directions
        Set<Pair<WingedEdge, DoorDir>> usedDoors = new LinkedHashSet();
        // The linked set keeps crossing order and drops a door crossed twice in the same
        // direction.
        for (TriEdge edgePt : edgePts)
        {
          if (edgePt.edge.isDoor() || edgePt.edge.isExit())
          {
            DoorDir dir = edgePt.edge.getDir(edgePt.tri);
            usedDoors.add(new Pair<>(edgePt.edge, dir));
          }
        }

        // get first and last traversed edges
        TriEdge firstEdge, lastEdge;
        Tri firstTri, lastTri;
        firstEdge = edgePts.get(0);
        // With a single edge point, both ends are door1 in its own tri. With points door1, e1, e2,
        // e3, the first end is e1 in the tri shared by door1 and e1, and the last end is e2 in the
        // tri shared by e3 and e2.
        if (edgePts.size() == 1)
        {
          firstTri = lastTri = firstEdge.tri;
          firstEdge = lastEdge = edgePts.get(0); // movement does not cross a single edge
        }
        else
        {
          firstEdge = edgePts.get(1);
          lastEdge = edgePts.get(edgePts.size() - 2);
          firstTri = Mesh.getSharedTri(edgePts.get(0).edge, edgePts.get(1).edge);
          lastTri = Mesh.getSharedTri(edgePts.get(edgePts.size() - 1).edge, lastEdge.edge);
        }

        // create first result for door-to-door distance
        pathFirstResult = new DoorToGoalValue(
          door1, goal,
          tmpDoorToDoorDistance, tmpDoorToDoorDistance,
          new TriEdge(firstTri, firstEdge.edge),
          new TriEdge(lastTri, lastEdge.edge),
          path2, usedDoors);
      }
    }

    assert pathFirstResult != null;
    return pathFirstResult;
  }


  /**
   * Return the cached pair for the <i>door1</i> to <i>goal</i> result,
   * creating it if needed.
   */
  protected DoorToGoalPair getDoorToGoalPair
  (WingedEdge door1, PathGen.IPathGoal goal,
   ANode roomOriginNode, Predicate<PathChange> pathFilter)
  {
    // The filter is part of the key, so a filter that keeps Object's equals only matches results
    // computed with the same instance.
    DoorToGoalKey key = new DoorToGoalKey(door1, goal, roomOriginNode, pathFilter);

    DoorToGoalPair val;
    // Locking the map ensures concurrent callers with equal keys end up sharing a single
    // DoorToGoalPair.
    synchronized (memo_doorToDoorDistance)
    {
      val = memo_doorToDoorDistance.get(key);
      if (val == null)
      {
        val = new DoorToGoalPair(door1, goal);
        memo_doorToDoorDistance.put(key, val);
      }
    }
    return val;
  }


  public Future<DoorToGoalValue> doorToGoalDistance
  (final WingedEdge doorStart, final PathGen.IPathGoal goal,
   final ANode roomOrigin, final Predicate<PathChange> pathFilter)
  {
    final DoorToGoalPair pair = getDoorToGoalPair
      (doorStart, goal, roomOrigin, pathFilter);

    // Locking the pair means at most one computation is submitted for it, and later callers get
    // the same future.
    synchronized (pair)
    {
      Future<DoorToGoalValue> fut = pair.getValue(doorStart);
      if (fut == null)
      {
        Callable<DoorToGoalValue> workerFn = new Callable<DoorToGoalValue>()
        {
          @Override
          public DoorToGoalValue call () throws Exception
          {
            // Time spent in the computation is accumulated under the "DTD" label.
            Engine.TIME_ACCUM.begin("DTD");

            DoorToGoalValue resultTmp = doorToGoalDistanceImpl
              (doorStart, goal, roomOrigin, pathFilter);

            // The worker replaces its pending future with a completed one, so later callers do not
            // depend on the executor's future.
            synchronized (pair)
            {
              pair.setValue(doorStart, new CompletedFuture(resultTmp));
            }
            Engine.TIME_ACCUM.end("DTD");
            return resultTmp;
          }
        };
        Future<DoorToGoalValue> future = d_workerExecutor.submit(workerFn);
        // The submitter still holds the pair's lock here, so even a worker that finishes at once
        // waits at its own synchronized block, and its completed future always overwrites this one
        // rather than the reverse.
        pair.setValue(doorStart, future);
        fut = future;
      }
      return fut;
    }
  }


  protected DoorToGoalValue doorToGoalDistanceImpl
  (WingedEdge doorStart, PathGen.IPathGoal goal,
   ANode roomOriginNode, Predicate<PathChange> pathFilter)
  {
    // The door must be both crossable from the origin room under the filter and wide enough for
    // the smallest occupant; otherwise there is no path.
    if (canCrossDoor(roomOriginNode, doorStart, pathFilter) &&
         d_kb.getMesh().isEdgeTravellable(doorStart, d_radiusMin))
    {
      // A goal on doorStart itself costs nothing: an exit gets zeroPath, and any other door gets a
      // zero-length value whose first edge lies in the room across from the origin.
      if (goal.testReached(new PathChange(null, doorStart)) != null)
      {
        // special case for goals on this door edge
        if (doorStart.isExit())
          return DoorToGoalValue.zeroPath(doorStart);
        TriEdge edge0 = getFirstEdgeInRoom(doorStart, doorStart.getAdjNode(roomOriginNode));
        DoorDir d1 = doorStart.getDir((edge0 != null) ? edge0.tri : null);
        return new DoorToGoalValue(
          doorStart, goal, 0.0, 0.0,
          edge0, edge0,
          new TriPoint[0],
          Collections.singleton(new Pair<WingedEdge, DoorDir>(doorStart, d1)));
      }

      final Predicate<PathChange> pathFilterOriginal = pathFilter;
      final PathChange q = new PathChange();
      // The wrapper makes the caller's filter judge the search start as a crossing of doorStart
      // into the start tri; q is one PathChange object reused for every start check of this
      // search.
      DoorToGoalValue value1 = doorToGoalDistanceImpl(doorStart, goal, new Predicate<PathChange>()
      {
        @Override
        public boolean test (PathChange pc)
        {
          if (pc.getType() == PathChange.Type.PATH_BEGIN)
          {
            // present the path start as a crossing of doorStart
            assert pc.tri == doorStart.t1 || pc.tri == doorStart.t2;
            q.set(pc.tri, doorStart, pc.node);
            pc = q;
          }
          return pathFilterOriginal.test(pc);
        }
      });
      // Every result built above is initialized, and one that is connected and non-zero must start
      // with an edge of a tri on doorStart.
      assert value1.isValid();

      TriEdge actualFirstEdge = value1.getFirstEdge(doorStart);
      // A null first edge means no path or a zero-length path, which needs no further checks.
      if (actualFirstEdge == null)
        return value1;

      // Since getAStarFailed returns false, value1 is kept exactly when its first tri lies outside
      // the origin room.
      if (actualFirstEdge.tri.node != roomOriginNode && !getAStarFailed(doorStart, goal, roomOriginNode, pathFilter, value1))
        return value1;

      // the path starts back in the origin room; search again without revisiting rooms
      DoorToGoalValue value2 = doorToDoorDistanceNeverRevistAnyRoom(
          doorStart, goal, roomOriginNode, pathFilter)
          .setNaturalDist(value1.naturalDist); // retain the old natural distance

      assert value2.isValid();
      return value2;
    }
    else
    {
      // the door cannot be crossed or travelled
      return DoorToGoalValue.noPath(doorStart, goal);
    }
  }


  // ################################
  // TRANSITIVE DOOR-TO-DOOR DISTANCE
  // ########################
  private static Set<Pair<WingedEdge, DoorDir>> reverseDirs (Collection<Pair<WingedEdge, DoorDir>> dirs)
  {
    // Order is kept and each direction is flipped with opposite; a null direction stays null.
    Set<Pair<WingedEdge, DoorDir>> dirsNew = new LinkedHashSet(dirs.size());
    for (Pair<WingedEdge, DoorDir> dir : dirs)
    {
      DoorDir dNew = (dir.v2 != null) ? dir.v2.opposite() : null;
      dirsNew.add(new Pair<>(dir.v1, dNew));
    }
    return dirsNew;
  }


  private DoorToGoalValue doorToDoorDistanceNeverRevistAnyRoom
    (final WingedEdge doorStart, final PathGen.IPathGoal goal,
     final ANode roomOrigin, final Predicate<PathChange> pathFilter)
  {
    final Predicate<PathChange> pathFilterFinal = pathFilter;
    final PathChange q = new PathChange();
    return doorToGoalDistanceImpl(doorStart, goal, new Predicate<PathChange>()
    {
      @Override
      public boolean test (PathChange pc)
      {
        PathChange.Type type = pc.getType();
        // The wrapper adds room rules before delegating to the caller's filter, which still has
        // the final say.
        if (type == PathChange.Type.PATH_BEGIN)
        {
          // never start in the origin room
          if (pc.tri.node == roomOrigin)
            return false;

          assert pc.tri == doorStart.t1 || pc.tri == doorStart.t2;
          q.set(pc.tri, doorStart, pc.node);
          pc = q;
        }
        else if (type == PathChange.Type.TRI_ENTER && pc.edge.isDoor() && !pc.edge.isInternal())
        {
          // reject entering the origin room or any room already on the search path
          ANode rOther = pc.tri.node;
          // Entering the origin room through a non-internal door is never allowed.
          if (rOther == roomOrigin)
            return false;
          // The walk starts at the parent of pc.node and rejects entry into any room whose tri is
          // the destination of an ancestor search node.
          PathGen.MTSearchNode myNode = pc.node;
          if (myNode != null)
            myNode = myNode.parent;
          while (myNode != null)
          {
            if (myNode != null && myNode.destTri() != null && myNode.destTri().node == rOther)
              return false;
            myNode = myNode.parent;
          }
        }
        return pathFilterFinal.test(pc);
      }
    });
  }


  /**
   * Returns false for every input, so it never forces the second search in doorToGoalDistanceImpl.
   */
  private boolean getAStarFailed (WingedEdge door, PathGen.IPathGoal goal,
                                  ANode room, Predicate<PathChange> pathFilter,
                                  DoorToGoalValue value1)
  {
    // always false
    return
      false;
  }


  /**
   * Records a door with its crossing direction and the first and last tri:edge pairs crossed on
   * it.
   */
  private static class CameFrom
  {
    /**
     * A previously-explored door edge.
     */
    public final WingedEdge door;

    public final DoorDir dir;

    /**
     * First tri:edge in @door that we navigate across
     */
    public final TriEdge firstEdge;

    /**
     * Last tri:edge in @door that we navigate across
     */
    public final TriEdge lastEdge;


    public CameFrom (WingedEdge door, DoorDir dir, TriEdge firstEdge, TriEdge lastEdge)
    {
      this.door = door;
      this.dir = dir;
      this.firstEdge = firstEdge;
      this.lastEdge = lastEdge;
    }
  }



  // ################################################################
  // INNER CLASSES
  // ####################

  public static class DoorToGoalKey implements java.io.Serializable
  {

    private static final long serialVersionUID = 1L;

    public final WingedEdge doorStart;
    public final PathGen.IPathGoal goal;
    public final ANode roomOrigin;
    public final Predicate<PathChange> pathFilter;
    /**
     * All fields are final, so the hash is computed once in the constructor and reused for every
     * map lookup.
     */
    private final int d_hashCode;


    public DoorToGoalKey
    (WingedEdge doorStart, PathGen.IPathGoal goal, ANode roomOriginNode, Predicate<PathChange> pathFilter)
    {
      this.doorStart = doorStart;
      this.goal = goal;
      this.roomOrigin = roomOriginNode;
      this.pathFilter = pathFilter;
      d_hashCode = calcHashCode();
    }


    private int calcHashCode ()
    {
      // The terms are added, so the order of the fields has no effect on the hash; door and room
      // use identity hashes to match the identity comparisons in equals.
      return 1118783
        + System.identityHashCode(doorStart)
        + goal.hashCode()
        + System.identityHashCode(roomOrigin)
        + pathFilter.hashCode();
    }


    @Override
    public int hashCode ()
    {
      return d_hashCode;
    }


    @Override
    public boolean equals (Object obj)
    {
      if (obj == this)
        return true;
      if (!(obj instanceof DoorToGoalKey))
        return false;
      DoorToGoalKey key = (DoorToGoalKey) obj;
      // Door and room must be the same objects, while goal and filter are compared with their own
      // equals.
      return doorStart == key.doorStart && goal.equals(key.goal) && roomOrigin == key.roomOrigin
             && pathFilter.equals(key.pathFilter);
    }
  }

  public static class DoorToGoalPair implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;
    public final WingedEdge door1;
    public final PathGen.IPathGoal goal;
    /**
     * Pending future from the executor until the worker swaps in a completed one; null until the
     * first request.
     */
    public Future<DoorToGoalValue> val12;


    public DoorToGoalPair (WingedEdge door1, PathGen.IPathGoal goal)
    {
      this.door1 = door1;
      this.goal = goal;
      val12 = null;
    }


    /**
     * A pair holds one future, so doorStart does not affect which value is returned or set.
     */
    public Future<DoorToGoalValue> getValue (WingedEdge doorStart)
    {
      return val12;
    }


    public void setValue (WingedEdge doorStart, Future<DoorToGoalValue> value)
    {
      val12 = value;
    }
  }

  public static class DoorToGoalValue implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;

    public final WingedEdge door1;
    public final PathGen.IPathGoal goal;


    /**
     * The <i>naturalDist</i> field is the navigable distance from the midpoint
     * of <i>door1</i> to the goal, kept when the path is recomputed.
     */
    public final double dist,
                        naturalDist;

    /**
     * The first tri:edge crossed after <i>door1</i>. This field will be null
     * if there is no path.
     */
    private final TriEdge firstEdge1;
    /**
     * The last tri:edge crossed on the way to the goal. This field will be
     * null if there is no path.
     */
    private final TriEdge firstEdge2;
    /**
     * The points that mark the shortest path from <i>door1</i> to the goal.
     */
    public final TriPoint[] path;
    /**
     * The set of doors and exits, with their directions, crossed on the way
     * from <i>door1</i> to the goal.
     */
    public final Set<Pair<WingedEdge, DoorDir>> usedDoors;


    /**
     * A collection that is not a Set is copied into a LinkedHashSet in its given order; a Set, or
     * null, is kept as passed.
     */
    public DoorToGoalValue
    (WingedEdge door1, PathGen.IPathGoal goal, double dist, double naturalDist,
     TriEdge firstEdge1, TriEdge firstEdge2,
     TriPoint[] path, Collection<Pair<WingedEdge, DoorDir>> usedDoors)
    {
      assert Util.isOrdered(usedDoors);
      this.door1 = door1;
      this.goal = goal;
      this.dist = dist;
      this.firstEdge1 = firstEdge1;
      this.firstEdge2 = firstEdge2;
      this.naturalDist = naturalDist;
      this.path = (path != null) ? path : new TriPoint[0];
      this.usedDoors = ((usedDoors != null) && !(usedDoors instanceof Set)) ?
                       new LinkedHashSet(usedDoors) :
                       (Set<Pair<WingedEdge, DoorDir>>) usedDoors;
    }


    public DoorToGoalValue (DoorToGoalValue value)
    {
      this(value.door1, value.goal, value.dist, value.naturalDist,
           value.firstEdge1, value.firstEdge2, value.path, value.usedDoors);
    }

    /**
     * NaN distances mark this value as uninitialized, which makes isValid false.
     */
    public DoorToGoalValue ()
    {
      this(null, null,
           Double.NaN, Double.NaN,
           null, null,
           null, null);
    }


    /**
     * Infinite distances with null edges mean no path; the start door is still listed with no
     * direction.
     */
    public static DoorToGoalValue noPath (WingedEdge doorStart, PathGen.IPathGoal goal)
    {
      return new DoorToGoalValue
        (doorStart, goal,
         Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
         null, null,
         new TriPoint[0],
         Collections.singleton(new Pair<WingedEdge, DoorDir>(doorStart, null)));
    }


    /**
     * Zero distances with an EdgeGoal on the door itself; the null edges are allowed because
     * isValid accepts any zero distance.
     */
    public static DoorToGoalValue zeroPath (WingedEdge doorStart)
    {
      return new DoorToGoalValue
        (doorStart, new PathGen.EdgeGoal(doorStart),
         0, 0,
         null, null,
         new TriPoint[0],
         Collections.singleton(new Pair<WingedEdge, DoorDir>(doorStart, null)));
    }


    /**
     * Values are immutable, so this returns a copy with only naturalDist changed; setDist below
     * does the same for dist.
     */
    public DoorToGoalValue setNaturalDist (double naturalDist2)
    {
      return new DoorToGoalValue
        (door1, goal, dist, naturalDist2, firstEdge1, firstEdge2, path, usedDoors);
    }


    public DoorToGoalValue setDist (double dist2)
    {
      return new DoorToGoalValue
        (door1, goal, dist2, naturalDist, firstEdge1, firstEdge2, path, usedDoors);
    }


    /**
     * Connected means dist is finite; noPath values are the disconnected case.
     */
    public boolean areDoorsConnected ()
    {
      return !Double.isInfinite(dist);
    }


    /**
     * Returns firstEdge1 when doorStart is door1; any other door gets firstEdge2.
     */
    public TriEdge getFirstEdge (WingedEdge doorStart)
    {
      return (doorStart == door1) ? firstEdge1 : firstEdge2;
    }


    private boolean isInitialized ()
    {
      return !Double.isNaN(dist);
    }


    /**
     * Disconnected and zero-distance values skip the edge check, which matters because their first
     * edges are null.
     */
    public boolean isValid ()
    {
      return isInitialized() && (!areDoorsConnected() || dist == 0 || isValidFirstEdge(door1, firstEdge1));
    }


    /**
     * The first edge must differ from the start door and belong to one of the two tris on that
     * door.
     */
    private static boolean isValidFirstEdge (WingedEdge doorStart, TriEdge firstEdge)
    {
      return doorStart != firstEdge.edge &&
             (triContainsEdge(doorStart.t1, firstEdge.edge) || triContainsEdge(doorStart.t2, firstEdge.edge));
    }


    private static boolean triContainsEdge (Tri tri, WingedEdge thisEdge)
    {
      if (tri == null)
        return false;
      // Checks the three edge uses of the tri; a missing tri contains no edge.
      for (int ii = 0; ii < 3; ii++)
        if (tri.eu[ii].wedge == thisEdge)
          return true;
      return false;
    }
  }

  /**
   * Lets a plain point list from string pulling be handed to PathGen.getPrunedPath, which takes an
   * IPath.
   */
  private static class FakePath implements IPath
  {
    private final List<TriPoint> points;


    public FakePath (List<TriPoint> points)
    {
      this.points = points;
    }


    @Override
    public IPathSeek pointAt (int idx)
    {
      // Each point becomes a waypoint that accepts every edge, so this wrapper restricts no
      // crossings.
      return new WaypointSeek(points.get(idx), Filters.acceptAll(WingedEdge.class));
    }


    /**
     * includeTail is ignored; the count is always the full list size.
     */
    public int getNumPoints (boolean includeTail)
    {
      return points.size();
    }


    public double length (boolean includeTail)
    {
      // dummy value
      return 0;
    }


    public Pair<WingedEdge, DoorDir> getTargetDoor ()
    {
      // dummy value
      return null;
    }
  }
}
