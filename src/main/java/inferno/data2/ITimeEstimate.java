/*
 * Estimates report a time from the simulation state, as a constant infinity, a fixed absolute
 * time, or a delay added after the wait left on another estimate, so they can be nested.
 */
package inferno.data2;

import inferno.sim.KB;

import java.io.Serializable;

/**
 * Generic "time estimation" interface.
 *
 */
public interface ITimeEstimate {
    
    public double getTime(KB kb);
    
    
    static final ITimeEstimate FOREVER = new Forever();
    
    
    
    

    /**
     * Estimate that reports positive infinity whatever the simulation time.
     */
    static class Forever implements ITimeEstimate, Serializable {
        @Override
        public double getTime(KB kb) {
            return Double.POSITIVE_INFINITY;
        }
    }
    /**
     * Reports the same absolute time it was built with, ignoring the current time.
     */
    static class Specific implements ITimeEstimate, Serializable {
        
        private static final long serialVersionUID = 852920724311182539L;
        
        private double d_t;
        
        public Specific(double t) { d_t = t; }
        
        @Override  public double getTime(KB kb) {  return d_t; }
    }
    static class FutureFixed implements ITimeEstimate, Serializable {

        private static final long serialVersionUID = 6154327557142381406L;
        private ITimeEstimate d_beforeFixed;
        private double d_dtPlus;
        
        public FutureFixed(ITimeEstimate beforeFixed, double dtPlus) {
            d_beforeFixed = beforeFixed;
            d_dtPlus = dtPlus;
        }
        
        
        @Override
        public double getTime(KB kb) {
            // Wait left on the inner estimate, never below zero, so a null inner gives now plus
            // dtPlus; e.g. with inner 12, now 10 and dtPlus 5 the result is 10+2+5=17, while inner
            // 8 gives 10+0+5=15.
            double dt = 0;
            if (d_beforeFixed != null) {
                dt = Math.max(0, d_beforeFixed.getTime(kb) - kb.getCurrentSimTime());  
            }
            
            return kb.getCurrentSimTime() + dt + d_dtPlus;
        }
        
    }
}
