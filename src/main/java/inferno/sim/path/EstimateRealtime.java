/*
 * Keeps door-to-goal estimates usable while the mesh changes. resetDoors moves every cached entry
 * into an expired map, and getDoorToGoalPair still answers from that map. Daemon worker threads
 * take expired keys one at a time and recompute them through the base class while holding the read
 * lock. pauseWorkers takes the write lock so a caller can change doors while no job is running,
 * and resetDoors asserts it runs between pauseWorkers and resumeWorkers. d_changeId advances after
 * every 1000 finished jobs and when the job that emptied the queue finishes.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.sim.KB;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;

public class EstimateRealtime extends Estimate
{
	/**
	 * Holds entries moved out by resetDoors; a worker removes each key before recomputing it, and
	 * lookups still return the old value until then.
	 */
	private final Map<DoorToGoalKey, DoorToGoalPair> d_expiredCacheEntries = new HashMap<DoorToGoalKey, DoorToGoalPair>();
	private final ReadWriteLock d_rwLock;
	/**
	 * A one-element array so it can act as a fixed monitor while its slot records which thread
	 * holds the write lock.
	 */
	private Thread[] d_writeLockOwner;
	
	public EstimateRealtime(KB kb)
	{
		super(kb);
		
		d_rwLock = new ReentrantReadWriteLock();
		
		// Half the available processors, but at least one: 8 processors give 4 workers, and 1
		// processor gives 1 worker.
		int numWorkers = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
		for(int i=0; i<numWorkers; i++)
		{
			Thread t = new Thread(new Worker(), "CacheWorker-"+(i+1));
			// Daemon threads do not keep the JVM alive, and the lower priority favours the
			// simulation threads.
			t.setPriority(Thread.NORM_PRIORITY - 1);
			t.setDaemon(true);
			t.start();
		}
		
		d_writeLockOwner = new Thread[]{ null };
	}
	
	@Override
	public void pauseWorkers()
	{
		synchronized(d_writeLockOwner)
		{
			assert d_writeLockOwner[0] == null || d_writeLockOwner[0] == Thread.currentThread();
			d_rwLock.writeLock().lock();
			d_writeLockOwner[0] = Thread.currentThread();
		}
	}
	
	@Override
	public void resumeWorkers()
	{
		synchronized(d_writeLockOwner)
		{
			assert d_writeLockOwner[0] == Thread.currentThread();
			d_rwLock.writeLock().unlock();
			d_writeLockOwner[0] = null;
		}
	}
	
	@Override
	public void resetDoors()
	{
		assert d_writeLockOwner[0] == Thread.currentThread();
		
		// With nothing cached there is nothing to recompute, so the change id is bumped at once
		// instead of by a worker.
		if(!memo_doorToDoorDistance.isEmpty())
		{
			// instead of dumping all current cache entries, put them where workers can process them
			d_expiredCacheEntries.putAll(memo_doorToDoorDistance);
			memo_doorToDoorDistance.clear();
			synchronized(d_expiredCacheEntries)
			{
				d_expiredCacheEntries.notifyAll();
			}
		}
		else
		{
			d_changeId++;
		}
	}
	
	@Override
	protected DoorToGoalPair getDoorToGoalPair(WingedEdge startDoor, final PathGen.IPathGoal goal, ANode roomOrigin, Predicate<PathChange> pathFilter)
	{
		DoorToGoalKey key = new DoorToGoalKey(startDoor, goal, roomOrigin, pathFilter);
	
		// Fresh entries are checked before expired ones, so a stale value is returned only until
		// its key is recomputed; on a miss in both the base class computes it.
		for(Map<DoorToGoalKey, DoorToGoalPair> map : new Map[]{ memo_doorToDoorDistance, d_expiredCacheEntries })
		{
			synchronized(map)
			{
				if(map.containsKey(key))
				{
					return map.get(key);
				}
			}
		}
		
		return super.getDoorToGoalPair(startDoor, goal, roomOrigin, pathFilter);
	}
	
	private class Worker implements Runnable
	{	
		@Override
		public void run()
		{
			while(true)
			{
				synchronized(d_expiredCacheEntries)
				{
					// Waits only when the queue is empty; after waking, the queue is checked again
					// under the read lock because another worker may already have taken the entry.
					if(d_expiredCacheEntries.isEmpty())
					{
						try
						{
							d_expiredCacheEntries.wait();
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
				
				// The read lock is held for the whole job, so pauseWorkers blocks until running
				// jobs finish and no new job starts while it is held.
				d_rwLock.readLock().lock();
				
				DoorToGoalKey key = null;
				boolean lastJob = false;
				synchronized(d_expiredCacheEntries)
				{
					if(!d_expiredCacheEntries.isEmpty())
					{
						key = d_expiredCacheEntries.keySet().iterator().next();
						d_expiredCacheEntries.remove(key);
						// Only the worker that takes the final queued key sees lastJob true.
						lastJob = d_expiredCacheEntries.isEmpty();
					}
				}
				
				if(key != null)
				{
					Future<?> fdist = EstimateRealtime.super.doorToGoalDistance(key.doorStart, key.goal, key.roomOrigin, key.pathFilter);
					try
					{
						fdist.get();
					}
					catch(Throwable t)
					{
						throw new RuntimeException(t);
					}
					synchronized(JOBS_DONE_SINCE_LAST_CHANGEID)
					{
						JOBS_DONE_SINCE_LAST_CHANGEID[0]++;
						// With 2500 expired entries the change id advances at the 1000th and
						// 2000th completions and again when the worker holding the final key
						// finishes.
						if(lastJob || 1000 <= JOBS_DONE_SINCE_LAST_CHANGEID[0])
						{
							d_changeId++;
							JOBS_DONE_SINCE_LAST_CHANGEID[0] = 0;
							if(lastJob)
							{
								System.out.println("estimate updates completed");
							}
						}
					}
				}
				d_rwLock.readLock().unlock();
			}
		}
	}
	
	/**
	 * Static, so every instance shares one counter, guarded by its own monitor.
	 */
	private static int[] JOBS_DONE_SINCE_LAST_CHANGEID = { 0 };
}
