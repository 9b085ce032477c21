package inferno.sim.steering;

import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

/**
 * A steering request; every field is final.
 */
public class Steer implements Serializable {
    static final long serialVersionUID = 1L;

    /**
     * The rate of movement.
     */
    public final Vector3d vel;

    /**
     * for agents that are only rotating on their feet
     */
    public final Vector3d goalOrient;

    /**
     * Alternate control for steering: rate of turning.
     */
    public final double turnVel;

    /**
     * If two steering behaviors both want to steer, give precedence to the
     * steering behavior with higher priority.
     */
    public final double priority;

    public final double squeezeFactor;

    public final Predicate<OccAgent> collisionFilter;
    public final OccAgent[] avoidOccs;

    public final Object meta;

    public Steer(Object meta, Vector3d vel, Vector3d goalOrient, double priority, double squeezeFactor,
            Predicate<OccAgent> collisionFilter, OccAgent... avoidOccs) {
        // This form sets turnVel to NaN; the turn-rate form sets goalOrient to null. So only one
        // of the two controls is ever set.
        this(meta, vel, goalOrient, Double.NaN, priority, squeezeFactor, collisionFilter, avoidOccs);
    }

    public Steer(Object meta, Vector3d vel, double turnVel, double priority, double squeezeFactor, Predicate<OccAgent> occFilter,
            OccAgent... avoids) {
        this(meta, vel, null, turnVel, priority, squeezeFactor, occFilter, avoids);

    }

    private Steer(Object meta, Vector3d vel, Vector3d goalOrient, double turnVel, double priority, double squeezeFactor,
            Predicate<OccAgent> collisionFilter, OccAgent... avoidOccs) {
        this.vel = vel;
        this.goalOrient = goalOrient;
        this.turnVel = turnVel;
        this.priority = priority;
        this.squeezeFactor = squeezeFactor;

        // The varargs array is kept as passed, so an array the caller built is shared with this
        // object.
        this.avoidOccs = avoidOccs;
        this.collisionFilter = collisionFilter;

        this.meta = meta;
    }
}
