/*
 * Picks an occupant's velocity and facing by scoring candidate directions with a chain of cost
 * calculators and keeping the cheapest. steer returns a cached Steer until the next update time;
 * otherwise the outer getLowestCostDir builds an OccInfo, initialises the seek calculator and
 * separation, and gathers senses over a radius wide enough for every calculator. The inner
 * getLowestCostDir then scores each candidate through seek, separation, wall, occupant-avoidance
 * and extra costs. If occupants block the agent from its seek direction, a free pass lets it retry
 * with raised priority, a squeezed radius and possibly a filter ignoring the blockers. The outcome
 * travels in a Dir whose InvSteerMeta carries the raised-priority timing.
 */
package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.theUtil;

public class NavigateMesh implements ISteeringBehavior, Serializable {
    static final long serialVersionUID = 1L;

    /**
     * how close to zero is a low enough cost for an occupant to not need to
     * search for other solutions?
     */
    private static final double LOWCOST_THRESHHOLD = 1e-2;

    private static final int HIGH_PRIORITY_GHOST_THRESHOLD = 2;
    
    /**
     * Supplies seek directions, seek cost, separation, sensing field of view and the seeking flag.
     * Door crossing, seek-curve generation and path following are also passed straight through to
     * it.
     */
    private ISeekCalc d_seek;
    /**
     * Extra calculators, scored last for every surviving candidate; each one's sensing radius can
     * widen the senses. Empty when the constructor gets no varargs.
     */
    private ICostCalc[] d_additionalCalcs;
    /**
     * Result of the last recompute; null forces the next steer call to recompute.
     */
    private Steer d_lastSteer = null;
    /**
     * Simulation time from which steering must be recomputed; set after each recompute from the
     * occupant's reaction time.
     */
    private double d_nextSteerTime = 0.;
    
    public NavigateMesh(ISeekCalc seek, ICostCalc... costCalcs) {
        d_seek = seek;
        d_additionalCalcs = costCalcs;
    }
    
    @Override
    public void doorCrossed(double curTime, OccAgent sender, DoorQueue queue) {
        d_seek.doorCrossed(curTime, sender, queue);
    }
    
    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException {
        return d_seek.generateSeekCurve(kb, oa);
    }
    
    @Override
    public PathFollow getPathFollow(OccAgent oa) {
        return d_seek.getPathFollow(oa);
    }
    
    public String getName() {
        return "Inverse-steering Mesh Navigation";
    }
    
    /**
     * A new seek calculator is first used at the next recompute; the cached steer stays in force
     * until d_nextSteerTime.
     */
    public void setSeekCostCalc(ISeekCalc seek) {
        d_seek = seek;
    }

    /**
     * Dirty on the first call, or once the current time reaches d_nextSteerTime, compared with a
     * 1e-6 tolerance.
     */
    private boolean isSteeringDirty(KB kb) {
        return d_lastSteer == null
                || theUtil.ge(kb.getCurrentSimTime(), d_nextSteerTime,
                        1e-6);
    }
    
    @Override
    public Steer steer(KB kb, OccAgent oa, SeekCurve curve,
            Predicate<OccAgent> collisionFilter) {
        // Between updates the same Steer object is returned unchanged, so the agent keeps its
        // velocity and facing.
        if (!isSteeringDirty(kb)) {
            return d_lastSteer;
        }

        Dir d = getLowestCostDir(kb, oa, curve, collisionFilter);

        // Velocity is the chosen direction scaled by the chosen speed, e.g. direction (1,0,0) and
        // speed 1.2 give (1.2,0,0); a dead end gives the zero vector.
        Vector3d vel3 = Util3D.scale(d.dir, d.speed);
        assert(Util.isValid(vel3));

        Vector3d dirFacing;
        // A waiting agent faces along its velocity, or keeps its current facing when its velocity
        // is zero.
        if (oa.isWaiting()) {
            dirFacing = vel3.lengthSquared() != 0. ? Util3D.normalize(vel3)
                    : oa.getDirFacing();
        } else {
            // A moving agent faces along the curve. A velocity pointing against the tangent is
            // negated, so backing away does not turn it round. E.g. velocity (-1,0,0) with tangent
            // (1,0,0) has dot -1 and faces (1,0,0); zero velocity faces the tangent.
            Vector3d curveTan = curve.curve.getTangent(0.);
            dirFacing = vel3.lengthSquared() != 0. ?
                ((vel3.dot(curveTan) < 0.) ? Util3D.negate(vel3) : new Vector3d(vel3)) :
                curveTan;
            // Both branches may give a non-unit vector, so facing is normalised here.
            dirFacing.normalize();
        }

        // Meta not valid at the current time is dropped, so the Steer carries null instead.
        InvSteerMeta meta = d.meta.isValidMeta(kb) ? d.meta : null;

        d_lastSteer = new Steer(
                meta,
                vel3,
                dirFacing,
                d.priority,
                d.squeezeFactor,
                d.collisionFilter,
                d.avoidOccs
        );
        // The result is reused until this time.
        d_nextSteerTime = oa.calcNextUpdate(kb, oa.getOcc().reacTime);
        return d_lastSteer;
    }
    
    private Dir getLowestCostDir(KB kb, OccAgent oa, SeekCurve curve,
            Predicate<OccAgent> collisionFilter) {
        if (KB.DEBUG_STEERING && oa.isSelected()) {
            System.out.printf("Selected Agent (t=%s):%n", kb.getCurrentSimTime());
        }

        // Baseline steering info: priority lowered from the occupant's own, an accept-all
        // collision filter, the raised-priority filter from the agent's current steer meta, and
        // cached max velocity.
        OccInfo info = new OccInfo(oa, oa.getRadius(),
                OccPriority.lower(oa.getOcc().priority),
                Filters.acceptAll(),
                InvSteerUtil.getSteerMeta(oa).raisedPriorityFilter,
                new OccInfo.CachedData(kb, oa));

        // initialize each of the component parts
        
        d_seek.init(kb, info, curve.curve);
        // The separation is fetched only after d_seek.init has seen this info and curve.
        Separation sep = d_seek.getSeparation(kb, oa);
        
        // Occupants are sensed over the largest radius any component needs, so no calculator
        // misses an occupant inside its own range.
        double maxRadius = Math.max(sep.getSensingRadius(kb, info),
                AvoidOccs.getSensingRadius(kb, info, sep.getSepDist()));
        for (ICostCalc additionalCalc : d_additionalCalcs) {
            double radius = additionalCalc.getOccSensingRadius(kb, oa);
            if (radius > maxRadius) {
                maxRadius = radius;
            }
        }

        double FOV = d_seek.getSensingFOV(kb, oa);
        Senses senses = new Senses(kb, oa, curve.curve,
                        curve.wallSlider, collisionFilter, FOV, maxRadius);
        SeekInfo seekInfo = new SeekInfo(curve.curve,
                curve.transientPathFilter,
                d_seek.isSeeking(kb, info, curve));
        
        // Separation must be initialised before getSeekDirs, which takes it as input.
        sep.init(kb, curve.wallSlider, info, seekInfo, senses);
        
        // Element 0 is the seek direction and may be null; the rest are alternatives.
        Vector3d[] seekDirs = d_seek.getSeekDirs(kb, info, seekInfo, sep);
       
        // find lowest cost direction

        Dir lowCostDir = getLowestCostDir(kb, info, seekInfo, seekDirs, senses, sep);

        // the agent is blocked from its seek dir by other occupants
        
        InvSteerMeta oaMeta = InvSteerUtil.getSteerMeta(oa);
        Dir d;
        // Blocked means all of these: a seek direction exists, and the chosen direction has zero
        // speed or does not point forward (dot at most 0 within 1e-9), and the raised-priority
        // period has begun, and occupants were reported as influencers. A direction perpendicular
        // to the seek direction counts as blocked.
        if (seekDirs[0] != null
                && (lowCostDir.speed == 0.
                        || theUtil.le0(lowCostDir.dir.dot(seekDirs[0]),
                                1e-9))
                && kb.getCurrentSimTime() >= oaMeta.tRaisedPriorityBegin
                && lowCostDir.avoidOccs.length > 0) {

            AvoidOccs.FreePassResult freePass;
            if (kb.isCycleBreaker(oa)) {
                // a cycle breaker always gets a free pass so that at least
                // one agent of a blocking cycle can move
                freePass = AvoidOccs.FreePassResult.pass();
            } else {
                // The free-pass result also names the occupant to avoid when no pass is granted,
                // used in the else branch below.
                freePass = AvoidOccs.getFreePass(kb, oa, lowCostDir.avoidOccs, seekInfo);
            }

            if (freePass.freePass) {
                OccInfo newInfo;
                // Priority used for every retry in the loop below.
                double raisedPriority = OccPriority.raise(info.priority);

                // Starts from the collision filter of the last steer, so an earlier switch to
                // ignoring blockers carries over.
                Predicate<OccAgent> collideFilter = oa.getLastSteer() != null ? oa.getLastSteer().collisionFilter
                        : Filters.<OccAgent> acceptAll();
                // Merges the agent's existing raised-priority filter with the current blockers.
                Predicate<OccAgent> raisedPriorityFilter = getRaisedPriorityFilter(
                        oaMeta, lowCostDir.avoidOccs);
                // Each pass rescores with the current collideFilter. continue reruns it with the
                // blockers ignored, break falls through to the waiting result, and every other
                // path returns.
                while (true) {
                    // try to free oa

                    newInfo = new OccInfo(
                            info.oa,
                            info.oa.getOcc().getCollisionRadius( // reduce collision radius to help free oa
                                    info.oa.getOcc().minSqueezeFactor),
                                    raisedPriority,
                                    collideFilter,
                                    raisedPriorityFilter,
                                    info.cache);

                    // Separation depends on radius and priority, so it is reinitialised for the
                    // squeezed, raised info before seek directions are recomputed.
                    sep.init(kb, curve.wallSlider, newInfo, seekInfo, senses);

                    Vector3d[] rawReducedSeekDirs = 
                            d_seek.getSeekDirs(kb, newInfo, seekInfo, sep);
                    Dir lowCostReducedSeekDir = getLowestCostDir(kb, newInfo,
                            seekInfo, rawReducedSeekDirs, senses, sep);
                    // When raising gives back the occupant's own priority, the retry is accepted
                    // only if it frees the agent: positive speed and a direction with positive dot
                    // against the new seek direction.
                    if (oa.getOcc().priority == newInfo.priority) {
                        // if raised priority is same as regular priority
                        // then only take new info if it shows this agent is free
                        if (!(theUtil.gt0(lowCostReducedSeekDir.dir
                                .dot(rawReducedSeekDirs[0]),
                                1e-9) && lowCostReducedSeekDir.speed > 0.)) {
                            // oa is frozen
                            if (oa.getLastSteer() != null) {
                                // Still inside the raised-priority window: hold still. Keep the
                                // existing end time, and widen the filter with the blockers from
                                // both scorings.
                                if (kb.getCurrentSimTime() < oaMeta.tRaisedPriorityEnd) {
                                    // still within the raised priority period:
                                    // stay put and keep the current end time
                                    return new Dir(new Vector3d(0, 0, 0), 0,
                                            lowCostReducedSeekDir.priority,
                                            lowCostReducedSeekDir.squeezeFactor,
                                            lowCostReducedSeekDir.avoidOccs,
                                            lowCostReducedSeekDir.collisionFilter,
                                            new InvSteerMeta(
                                                    oaMeta.tRaisedPriorityEnd,
                                                    0.,
                                                    getRaisedPriorityFilter(
                                                            oaMeta,
                                                            lowCostDir.avoidOccs,
                                                            lowCostReducedSeekDir.avoidOccs)));
                                }
                            }
                            // The switch to ignoring blockers happens only while the filter still
                            // accepts everyone and blockers were reported; otherwise the loop
                            // gives up.
                            if (Filters.alwaysTrue(collideFilter)
                                    && lowCostDir.avoidOccs.length > 0) {
                                if (KB.DEBUG_STEERING) {
                                    System.out
                                    .printf("Occupant stuck - becoming non-corporeal: t=%g, occ=%s%n",
                                            kb.getCurrentSimTime(), oa.getOcc().name);
                                }
                                // ignore collisions with the blocking occs
                                collideFilter = Filters.reject(
                                        lowCostDir.avoidOccs);
                                continue;
                            }
                            // Leaves the loop for the waiting result below, which keeps the first
                            // scoring's direction.
                            break;
                        }
                    }

                    // Freed: take the retried direction and open a raised-priority window
                    // persistTime long, e.g. time 30 and persistTime 2 give 32.
                    return new Dir(
                            lowCostReducedSeekDir.dir,
                            lowCostReducedSeekDir.speed,
                            lowCostReducedSeekDir.priority,
                            lowCostReducedSeekDir.squeezeFactor,
                            lowCostReducedSeekDir.avoidOccs,
                            lowCostReducedSeekDir.collisionFilter,
                            new InvSteerMeta(
                                    kb.getCurrentSimTime()
                                            + oa.getOcc().persistTime,
                                    0.,
                                    getRaisedPriorityFilter(
                                            oaMeta, lowCostDir.avoidOccs,
                                            lowCostReducedSeekDir.avoidOccs)));
                }

                // could not be freed; keep the original direction and wait
                d = new Dir(
                        lowCostDir.dir,
                        lowCostDir.speed,
                        lowCostDir.priority,
                        lowCostDir.squeezeFactor,
                        lowCostDir.avoidOccs,
                        lowCostDir.collisionFilter,
                        new InvSteerMeta(0., kb.getCurrentSimTime()
                                + oa.getOcc().persistTime,
                                Filters.<OccAgent> rejectAll()));
            } else {
                // no free pass: avoid the occ named by the free pass result
                d = new Dir(
                        lowCostDir.dir,
                        lowCostDir.speed,
                        info.priority,
                        lowCostDir.squeezeFactor,
                        new OccAgent[] { freePass.avoidOcc },
                        lowCostDir.collisionFilter,
                        new InvSteerMeta(0., 0., Filters.<OccAgent> rejectAll()));
            }
        } else {
            // not blocked: reset the steer meta
            d = new Dir(
                    lowCostDir.dir,
                    lowCostDir.speed,
                    lowCostDir.priority,
                    lowCostDir.squeezeFactor,
                    lowCostDir.avoidOccs,
                    lowCostDir.collisionFilter,
                    new InvSteerMeta(0.,
                            oaMeta.tRaisedPriorityBegin,
                            Filters.<OccAgent> rejectAll()));
        }

        // Every branch gives d a non-null meta, so steer can call isValidMeta on it.
        return d;
    }

    /** returns the union of oaSteerMeta.raisedPriorityFilter
     *  and a filter that accepts all agents in potentialColliders
     */
    private static Predicate<OccAgent> getRaisedPriorityFilter(
            InvSteerMeta oaSteerMeta, OccAgent[]... potentialColliders) {
        // Agents from the first array are added as they are; agents from later arrays are added
        // only if not already present.
        List<OccAgent> staticCs = new ArrayList<>();
        if (potentialColliders.length > 0) {
            staticCs.addAll(Arrays.asList(potentialColliders[0]));
            for (int i = 1; i < potentialColliders.length; ++i) {
                for (OccAgent potC : potentialColliders[i]) {
                    if (!staticCs.contains(potC)) {
                        staticCs.add(potC);
                    }
                }
            }
        }
        // The result accepts an agent that is in the collected list or accepted by the existing
        // filter.
        Predicate<OccAgent> staticFilter = Filters.accept(staticCs);
        return Filters.or(staticFilter, oaSteerMeta.raisedPriorityFilter);
    }
    
    /** returns the lowest cost dir and its cost
     * 
     * the first element of seekDirs must be the "seek dir"
     */
    private Dir getLowestCostDir(KB kb, OccInfo info,
            SeekInfo seekInfo, Vector3d[] seekDirs,
            Senses senses, Separation sep) {
        // Starting from MAX_VALUE lets the first candidate that survives all costs become the
        // best. The starting speed is the occupant's full max velocity.
        double lowestCost = Double.MAX_VALUE;
        double lowestCostMaxVel = info.cache.maxVel;
        Vector3d lowestCostDir = null;
        
        // Shared by every forward candidate, so occupant-avoidance can add to it across
        // candidates, not only from the winner.
        List<OccAgent> influencers = new ArrayList<>(2);
        
        // Occupant avoidance and extra calculators are initialised afresh for each scoring, since
        // info differs between the baseline and retries.
        AvoidOccs avoidOccs = new AvoidOccs(kb, info, senses, seekInfo, sep.getSepDist());
        for (ICostCalc inc : d_additionalCalcs) {
            inc.init(kb, info, seekInfo, senses);
        }
        
        // The normalised separation move vector is tried second, right after the seek direction,
        // shifting the rest back. E.g. [s, a, b] becomes [s, m, a, b].
        if (seekDirs[0] != null && sep.isSeparating() && sep.getMoveVec().lengthSquared() > 0.) {
            Vector3d[] newDirs = new Vector3d[seekDirs.length + 1];
            newDirs[0] = seekDirs[0];
            newDirs[1] = sep.getMoveVec();
            Util3D.safeNormalize(newDirs[1], 1e-9);
            for (int i = 1; i < seekDirs.length; ++i) {
                newDirs[i + 1] = seekDirs[i];
            }
            seekDirs = newDirs;
        }
        
        // Order matters: a near-zero cost stops the search, and on a cost tie a later candidate
        // wins only with strictly higher speed.
        for (int dirIndx = 0; dirIndx < seekDirs.length; ++dirIndx) {
            Vector3d curDir = seekDirs[dirIndx];
            if (curDir != null) {
                // potentially scale non null curDir to not run into walls
                Vector3d adjustedDir = AvoidWalls.adjustDir(kb, info.oa, senses,
                        curDir);
                // A non-null direction changed by wall avoidance is skipped if the change zeroes
                // it or the seek calculator rejects it against seekDirs[0]. Null directions skip
                // this test.
                if (!adjustedDir.equals(curDir)
                        && (adjustedDir.lengthSquared() == 0. || !d_seek
                                .isDirectionAllowed(kb, info.oa,
                                        seekDirs[0], adjustedDir))) {
                    continue;
                }
                curDir = adjustedDir;
            }
            
            double curCost = 0.;
            double maxVel = info.cache.maxVel;
            
            // Seek cost counts only when not separating, and at half weight.
            if (!sep.isSeparating()) {
                // only enable seek cost calc if the occ is not separating
                
                double[] cost = d_seek.getCost(kb, info, senses, seekInfo, seekDirs[0], curDir);
                cost[0] *= 0.5;
                curCost += cost[0];
                
                if (KB.DEBUG_STEERING && info.oa.isSelected()) {
                    System.out.printf("\t%d: seek=%.2f : %.2f%n", dirIndx, cost[0], cost[1]);
                }
                
                // Each calculator returns {cost, speed cap}; the candidate's speed is the smallest
                // cap seen.
                if (cost[1] < maxVel) {
                    maxVel = cost[1];
                }
                
                // A candidate is dropped as soon as its partial cost and speed no longer beat the
                // best so far, saving the later calculators.
                if (!betterDirection(curCost, maxVel, lowestCost, lowestCostMaxVel)) {
                    continue;
                }
            }
            
            double[] cost = sep.getCost(kb, info, senses, seekInfo, curDir);
            curCost += cost[0];
            if (KB.DEBUG_STEERING && info.oa.isSelected()) {
                System.out.printf("\t%d: separation=%.2f : %.2f%n", dirIndx, cost[0], cost[1]);
            }
            if (cost[1] < maxVel) {
                maxVel = cost[1];
            }
            
            if (!betterDirection(curCost, maxVel, lowestCost, lowestCostMaxVel)) {
                continue;
            }
            
            // Wall cost is charged to every candidate except a non-null primary seek direction.
            if (dirIndx != 0 || curDir == null) { 
                // the wall cost is skipped for a non-null primary seek dir
                
                cost = AvoidWalls.getCost(kb, info, senses, seekInfo, curDir);
                curCost += cost[0];
                if (KB.DEBUG_STEERING && info.oa.isSelected()) {
                    System.out.printf("\t%d: avoid-walls=%.2f : %.2f%n", dirIndx, cost[0], cost[1]);
                }
                if (cost[1] < maxVel) {
                    maxVel = cost[1];
                }
                
                // A wall cost of 1 or more rejects the candidate even if the total would still
                // win.
                if (cost[0] >= 1.) {
                    // hit a wall, move on
                    continue;
                }
                
                if (!betterDirection(curCost, maxVel, lowestCost, lowestCostMaxVel)) {
                    continue;
                }
            }
            
            // Influencers are gathered only for candidates with a non-negative dot against the
            // seek direction.
            List<OccAgent> dirInfluencers =
                seekDirs[0] != null && curDir != null && curDir.dot(seekDirs[0]) >= 0 ? influencers : null;
            
            // The boolean is true only when not separating.
            cost = avoidOccs.getCost(kb, info, senses, seekInfo, curDir,
                    !sep.isSeparating(), sep.getSepDist(), dirInfluencers);
            curCost += cost[0];
            if (KB.DEBUG_STEERING && info.oa.isSelected()) {
                System.out.printf("\t%d: avoid-occs=%.2f : %.2f%n", dirIndx, cost[0], cost[1]);
            }
            if (cost[1] < maxVel) {
                maxVel = cost[1];
            }
            
            if (!betterDirection(curCost, maxVel, lowestCost, lowestCostMaxVel)) {
                continue;
            }
            
            // Any extra calculator that stops the candidate winning drops it without running the
            // rest.
            boolean lowCost = true;
            for (ICostCalc inc : d_additionalCalcs) {
                cost = inc.getCost(kb, info.oa, senses, seekInfo, curDir);
                
                curCost += cost[0];
                if (KB.DEBUG_STEERING && info.oa.isSelected()) {
                    System.out.printf("\t%d: %s=%.2f : %.2f%n", dirIndx, inc.getClass().getSimpleName(), cost[0], cost[1]);
                }
                if (cost[1] < maxVel) {
                    maxVel = cost[1];
                }
    
                if (!betterDirection(curCost, maxVel, lowestCost, lowestCostMaxVel)) {
                    lowCost = false;
                    break;
                }
            }
            if (!lowCost) {
                continue;
            }
    
            // The winning direction may be null when a null candidate wins, which the dead-end
            // check below turns into zero.
            lowestCost = curCost;
            lowestCostMaxVel = maxVel;
            lowestCostDir = curDir;
            // At or below 0.01 the search stops, leaving later candidates unscored.
            if (curCost <= LOWCOST_THRESHHOLD) {
                // very low cost, no other dirs are likely to be better
                break;
            }
        }
        
        if (lowestCostDir == null) {
            // hit a dead-end
            lowestCostDir = new Vector3d(0, 0, 0);
        }
        
        // decide whether to squeeze oa
        boolean squeezeOccs = shouldSqueeze(kb, info, senses, seekInfo, seekDirs[0], sep, influencers);
        // Squeezed occupants use their minimum squeeze factor; others keep the full size, 1.0.
        double squeezeFactor = squeezeOccs ? info.oa.getOcc().minSqueezeFactor : 1.0;
        
        // When separating moves the agent against its seek direction or stalls it, the separation
        // influencers are reported too.
        if (sep.isSeparating() && seekDirs[0] != null && (theUtil.lt0(lowestCostDir.dot(seekDirs[0]),
                1e-9) || lowestCostMaxVel == 0.)) {
            // separating away from the seek dir or stalled: also report the
            // separation influencers
            for (OccAgent inf : sep.getInfluencingOccs()) {
                if (!influencers.contains(inf)) {
                    influencers.add(inf);
                }
            }
        }
        
        // Meta is left null here; the outer getLowestCostDir always supplies one.
        return new Dir(
                lowestCostDir, 
                lowestCostMaxVel,
                info.priority,
                squeezeFactor,
                influencers.toArray(new OccAgent[influencers.size()]),
                info.collisionFilter,
                null);
    }
    
    /** returns true if the maximum sqeeze factor should be applied
     * to this occ
     * 
     * The occ should be squeezed if:
     *   1. Its priority is locally highest, or
     *   2. Any influencer has a higher priority, or
     *   3. When seeking and moving: there is at least one influencer and
     *      every moving equal priority influencer is counterflowing, or
     *   4. Otherwise: any influencer is moving
     */
    @SuppressWarnings("unchecked")
    private static boolean shouldSqueeze(KB kb, OccInfo info,
            Senses senses, SeekInfo seekInfo, Vector3d seekDir, Separation sep,
            List<OccAgent> avoidOcc) {
        // Rules are checked in the order listed above, and the first match decides.
        if (OccPriority.isLocallyHighest(info.priority)) {
            return true;
        }
        
        // Separation influencers and avoided occupants are checked together.
        List<OccAgent>[] needToCheck = new List[] {
                sep.getInfluencingOccs(),
                avoidOcc
        };
        for (List<OccAgent> check : needToCheck) {
            for (OccAgent ghost : check) {
                if (InvSteerUtil.compare(kb, info, ghost) > 0) {
                    // there is at least one higher priority agent in
                    // separation influencers or avoidOccs
                    return true;
                }
            }
        }
        
        // Not seeking forward: squeeze if any influencer is moving, otherwise not.
        if (info.oa.isWaiting() || !seekInfo.seeking || seekDir == null) {
            for (List<OccAgent> check : needToCheck) {
                for (OccAgent ghost : check) {
                    if (!ghost.isWaiting()) {
                        // there is at least one moving agent touching the occ
                        return true;
                    }
                }
            }
            return false;
        }
        
        // Counts every influencer, including waiting ones and those of other priority.
        int count = 0;
        for (List<OccAgent> check : needToCheck) {
            count += check.size();
            for (OccAgent ghost : check) {
                if (ghost.isWaiting()) {
                    continue;
                }
                int cmp = InvSteerUtil.compare(kb, info, ghost);
                if (cmp != 0) {
                    continue;
                }
                // One moving, equal-priority influencer heading the same way is enough to refuse
                // squeezing.
                if (!isCounterflowing(info, seekDir, ghost)) {
                    // an equal priority occupant interacts with this agent
                    // and is not counterflowing
                    return false;
                }
            }
        }
        // True only if some influencer exists. E.g. a single moving lower-priority influencer
        // gives true, and no influencers give false.
        return count != 0;
    }
    
    /** returns true if the ghost's seek direction does not point along seekDir
     */
    private static boolean isCounterflowing(OccInfo info,
            Vector3d seekDir, OccAgent ghost) {
        // The ghost's tangent is normalised, so only its direction matters. A perpendicular ghost
        // counts as counterflowing (dot at most 0 within 1e-6).
        Vector3d ghostDir = ghost.getSeekCurve().getTangent(0.);
        Util3D.safeNormalize(ghostDir, 1e-6);
        return theUtil.le0(seekDir.dot(ghostDir), 1e-6);
    }
    
    @SuppressWarnings("unused")
    private static boolean arePenetrating(OccAgent a1, OccAgent a2) {
        double distSqTotal = a1.getRadius() + a2.getRadius();
        distSqTotal *= distSqTotal;
        return theUtil.lt(a1.getPos().distanceSquared(a2.getPos()),
                distSqTotal, 1e-6);
    }
    
    /**
     * Costs within 1e-6 tie, and the faster candidate wins. E.g. 0.3 against 0.3000005 ties, so
     * speed 1.1 beats 1.0; otherwise lower cost wins.
     */
    private static boolean betterDirection(double curCost, double curMaxVel,
            double minCost, double minCostMaxVel) {
        if (theUtil.eq(curCost, minCost, 1e-6)) {
            return curMaxVel > minCostMaxVel;
        } else {
            return curCost < minCost;
        }
    }
    
    @SuppressWarnings("unused")
    private static String toString(double[] costs) {
        String str = "";
        for (double cost : costs) {
            str += Math.round(cost * 180. / Math.PI) + " ";
        }
        return str;
    }

    /**
     * One scored steering choice: direction, speed, priority, squeeze factor, influencers,
     * collision filter and optional meta.
     */
    private static class Dir {
        public final Vector3d dir;
        public final double speed;
        /**
         * Occupants that influenced the choice; an empty array means the blocked test in the outer
         * getLowestCostDir fails.
         */
        public final OccAgent[] avoidOccs;
        /**
         * Priority of the info that produced the choice, either the lowered baseline or the raised
         * retry.
         */
        public final double priority;
        public final double squeezeFactor;
        public final Predicate<OccAgent> collisionFilter;
        
        // may be null or not valid for the current time
        public final InvSteerMeta meta;
        
        public Dir(Vector3d dir, double speed, double priority,
                double squeezeFactor, OccAgent[] avoidOccs,
                Predicate<OccAgent> collisionFilter, InvSteerMeta meta) {
            this.dir = dir;
            this.speed = speed;
            this.priority = priority;
            this.avoidOccs = avoidOccs;
            this.squeezeFactor = squeezeFactor;
            this.collisionFilter = collisionFilter;
            this.meta = meta;
        }
    }
}
