/*
 * Static helpers built on a few shared ideas. They include a List binary search with a
 * caller-supplied comparator and timing routines that estimate when rebuilding an RTree of agents
 * costs less than updating it entry by entry. They also group items into bins of near-equal
 * values, check whether a collection or map has a predictable iteration order, and order items by
 * values looked up in a map.
 */
package inferno.util;

import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.SortedMap;
import java.util.SortedSet;

import thunderheadeng.geometry.RTree;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.ListSet;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

public class Util {
	
	//==========================================================================
	//  binarySearch
	//-------------------------------------------------------------------------
    public static <T> int binarySearch(List<T> list, T key, Comparator<? super T> c) {
    	// Searches the whole list. On an empty list high is -1, so the loop is skipped and -1 is
    	// returned.
    	return binarySearch(list, 0, list.size()-1, key, c);
    }

    /**
     * The list must be sorted by c over low..high. The result follows Collections.binarySearch:
     * the index of a match, or -(insertion point + 1). For example, searching 25 in [10, 20, 30]
     * moves low to 2 and returns -3.
     */
    public static <T> int binarySearch(List<T> list, int low, int high, T key, Comparator<? super T> c) {
    	assert(low>=0 && high<list.size());
        while (low <= high) {
            int mid = (low + high) >> 1;
            T midVal = list.get(mid);
            int cmp = c.compare(midVal, key);
            if (cmp < 0)
                low = mid + 1;
            else if (cmp > 0)
                high = mid - 1;
            else
                return mid; // key found
        }
        return -(low + 1);  // key not found.
    }
    
    
    
    //==========================================================================
    //  RTreeRebuildFactor
  	//-------------------------------------------------------------------------
    public static double calcRTreeRebuildFactor(List<OccAgent> ents) {
    	// Uses 20 timing rounds and a fresh tree.
    	return calcRTreeRebuildFactor(ents, 20, new RTree<OccAgent>());
    }
    
    
    public static double calcRTreeRebuildFactor(List<OccAgent> ents, int iterations, RTree<OccAgent> tree) {
    	
    	theTimer timer = new theTimer();
    	double insAlltot = 0.0D;
    	double updatetot = 0.0D;
    	
    	List<OccAgent> upList = new ArrayList<OccAgent>(ents);
    	
    	for (int itr = 0; itr < iterations; itr++) {
    		// The passed-in tree is cleared on every round, so any previous contents are lost.
    		tree.clear();
    		
    		timer.reset();
    		for (OccAgent ent : ents) {
    			tree.insert(ent.getOcc().getBoundingBox(false), ent);
    		}
    		insAlltot += timer.curr();
    		
    		// Shuffling makes the update pass remove and reinsert entries in random order rather
    		// than in insertion order.
    		Collections.shuffle(upList);
    		
    		timer.reset();
    		for (OccAgent ent : upList) {
    			tree.remove(ent);
    			tree.insert(ent.getOcc().getBoundingBox(false), ent);
    		}
    		updatetot += timer.curr();
    	}
    	
    	double insAll = insAlltot / iterations;
    	double update = updatetot / iterations;
    	
    	// The expression reduces to insAll/update. update/n is the time per single update, and
    	// insAll divided by that is how many single updates cost one full rebuild. Dividing by n
    	// turns that count into a fraction of the agents. For example, a rebuild time of 2 and a
    	// full update time of 8 for 100 agents gives 2/0.08/100 = 0.25.
    	double factor = insAll / (update/ents.size()) / ents.size();
    	// The result is clamped to [0, 1]. An empty list gives 0/0, which is NaN and passes both
    	// checks unchanged.
    	if (factor < 0.0D) {
    		factor = 0.0D;
    	}
    	else if (factor > 1.0D) {
    		factor = 1.0D;
    	}
    	
    	return factor;
    }
    
    
    public static void profileRTreeRebuild(List<OccAgent> ents, double factor) {
    	profileRTreeRebuild(ents, factor, 20, new RTree<OccAgent>());
    }
    
    
    public static void profileRTreeRebuild(List<OccAgent> ents, double factor,
    		int iterations, RTree<OccAgent> tree) {
    	
    	theTimer timer = new theTimer();
    	// factor is the fraction of agents reinserted per round, truncated toward zero. For
    	// example, 0.25 of 102 agents gives 25.
    	int reinsertCount = (int)(factor*ents.size());
    	double insAlltot = 0.0D;
    	double updatetot = 0.0D;
    	
    	List<OccAgent> upList = new ArrayList<OccAgent>(ents);
    	
    	for (int itr = 0; itr < iterations; itr++) {
    		tree.clear();
    		
    		timer.reset();
    		for (OccAgent ent : ents) {
    			tree.insert(ent.getOcc().getBoundingBox(false), ent);
    		}
    		insAlltot += timer.curr();
    		
    		Collections.shuffle(upList);
    		
    		timer.reset();
    		// Only the first reinsertCount agents of the freshly shuffled list are moved, so a
    		// different random subset is timed each round.
    		for (int i = 0; i < reinsertCount; i++) {
    			OccAgent ent = upList.get(i);
    			tree.remove(ent);
    			tree.insert(ent.getOcc().getBoundingBox(false), ent);
    		}
    		updatetot += timer.curr();
    	}
    	
    	double insAll = insAlltot / iterations;
    	double update = updatetot / iterations;
    	
    	System.out.printf("avg insert all: %g%n", insAll);
    	System.out.printf("avg update %d: %g%n", reinsertCount, update);
    }
    
    
    
    //========================================================================
  	//  UTILITY CLASSES/METHODS
  	//------------------------------------------------------------------------
     private static <T> int[] createBins(List<T> l, Map<T, Double> valMap, double epsilon, double absEps) {
     	// Empty and one-element lists both yield a single bin of size 1.
     	if (l.size() <= 1) {
     		return new int[] { 1 };
     	}
     	
     	// Sorts l in place by mapped value. Every element needs a value in valMap, because
     	// unboxing a missing value fails.
     	Collections.sort(l, new Util.MapValueSorter<T>(valMap));
     	double vlast = valMap.get(l.get(0));
     	int binszlast = 1;
     	List<Integer> binszs = new ArrayList<Integer>();
     	for (int i = 1; i < l.size(); i++) {
     		T item = l.get(i);
     		double v = valMap.get(item);
     		// The tolerance is taken from vlast, the first value of the current bin, not from the
     		// previous item, so a bin's values cannot drift further and further from its start.
     		// For example, vlast 50, epsilon 0.01 and absEps 1 give a tolerance of max(0.5, 1) =
     		// 1.
     		if (theUtil.eq(vlast, v, Math.max(epsilon*vlast, absEps))) {
     			valMap.put(item,vlast);	// FIXME make optional, ie
     									// method should just do sorting into
     									// bins without modifying valMap
     			binszlast++;
     		}
     		else {
     			// A value outside the tolerance closes the current bin and starts a new one whose
     			// reference is this value.
     			vlast = v;
     			binszs.add(binszlast);
     			binszlast = 1;
     		}
     	}
     	// The last open bin is added after the loop, so the bin sizes sum to l.size().
     	binszs.add(binszlast);
     	
     	return theUtil.toIntArray(binszs);
     }
     
     
     public static boolean isOrdered(Collection<?> l) {
    	 // A collection counts as ordered when its iteration order is predictable. Zero or one
    	 // element qualifies trivially; otherwise only the listed types qualify, so a HashSet with
    	 // two elements is reported unordered.
    	 return l.isEmpty() 
    	 	|| l.size() == 1
    	 	|| l instanceof List
           	|| l instanceof LinkedHashSet
          	|| l instanceof LinkedIdentityHashSet
          	|| l instanceof Queue
           	|| l instanceof SortedSet
          	|| l instanceof ListSet;
     }
     
     
     public static boolean isOrdered(Map<?,?> m) {
    	 // Same rule for maps, judged by entry order.
    	 return m.isEmpty()
     		|| m.size() == 1
     		|| m instanceof LinkedHashMap
            || m instanceof LinkedIdentityHashMap
            || m instanceof SortedMap
            || m instanceof ListMap;
     }
     
     
     /*
      * TODO See Collections.Reverse Comparator for trick with singleton static
      * class using type safety trick
      */
     public static class MapValueSorter<T> implements Comparator<T> {
     	private Map<T, Double> d_valMap;
     	
     	public MapValueSorter(Map<T, Double> valMap) {
 			d_valMap = valMap;
 		}
     	
     	public int compare(T o1, T o2) {
     		// Orders by mapped value through Double.compare, which puts NaN after all other values
     		// and -0.0 before 0.0.
     		return Double.compare(d_valMap.get(o1), d_valMap.get(o2));
     	}
     }

}
