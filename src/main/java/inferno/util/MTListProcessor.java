/*
 * Applies a callback to every element of a list using a fixed number of threads and returns only
 * after all of them are done. process stores the callback and schedule in shared fields and hands
 * this object to the first numThreads-1 pooled workers, which get ids 0 to numThreads-2. The
 * calling thread then runs its own share as id numThreads-1. Each participant takes its part of
 * the list by the schedule and then waits at a barrier sized to numThreads. setList must be called
 * before processing.
 */
package inferno.util;

import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;

public class MTListProcessor<T> implements MTListProcessorThread.IRunner {
	/**
	 * A shared instance with one thread per available processor and STATIC scheduling.
	 */
	public static final MTListProcessor INSTANCE = new MTListProcessor<>();
	
	
	private final int d_numThreads;
	private final CyclicBarrier d_endLock;
	private final AtomicInteger d_ix;
	private final Object d_guidedLock;
	
	private Schedule d_defSchedule;
	
	private List<? extends T> d_list;
	private IProc<T> d_currProc;
	private Schedule d_schedule;
	private int d_guidedOffset;
	private volatile RuntimeException d_err; // thrown by a callback, rethrown to the caller once all threads are done
	

	
	/**
	 * DYNAMIC hands out one index at a time. STATIC gives each thread one contiguous block. GUIDED
	 * hands out shrinking blocks of ceil(remaining/numThreads).
	 */
	public static enum Schedule {
		DYNAMIC,
		GUIDED,
		STATIC
	}
	
	
	public static interface IProc<T> {
		public abstract void process(T o, int thrdIx, int ix);
	}
	

	public MTListProcessor() {
		this(Runtime.getRuntime().availableProcessors());
	}

	
	public MTListProcessor(int numThreads) {
		this(numThreads, Schedule.STATIC);
	}
	
	
	public MTListProcessor(int numThreads, Schedule defSched) {
		// The barrier counts the caller too, so numThreads must be at least 1; CyclicBarrier
		// rejects zero parties.
		d_endLock = new CyclicBarrier(numThreads);
		d_numThreads = numThreads;
		d_guidedLock = new Object();
		d_ix = new AtomicInteger();
		d_defSchedule = defSched;
	}
	
	
	//=========================================================================
	
	public int getNumThreads() {
		return d_numThreads;
	}
	
	
	public void setList(List<? extends T> list) {
		d_list = list;
	}
	
	
	public List<? extends T> getList() {
		return d_list;
	}


	
	//=========================================================================
	
	public void process(IProc<T> proc) {
		process(proc, d_defSchedule);
	}
	
	
	public void process(IProc<T> proc, Schedule sched) {
		d_currProc = proc;
		// The shared counters are reset before any worker is woken, so each call starts again from
		// index 0.
		d_ix.set(0);
		d_guidedOffset = 0;
		d_schedule = sched;
		
		List<MTListProcessorThread> threads = MTListProcessorThread.getThreadPool(d_numThreads - 1);
		for (int i = 0; i < d_numThreads - 1; i++) {
			threads.get(i).run(this);
		}

		run(d_numThreads - 1);	//this thread part of pool as thread id numThreads - 1
		
		// If several callbacks throw, only the exception stored last is rethrown. The field is
		// cleared so the next call starts without an error.
		final RuntimeException err = d_err;
		d_err = null;
		if (err != null) {
			throw err;
		}
	}
	
	
	@Override
	public void run(int threadId) {
		try {
			process(threadId);
		}
		catch (RuntimeException e) {
			d_err = e;
		}

		try {
			// The caller cannot pass the barrier until every participant has finished its share.
			// This is what makes process return only once the whole list is done, even when a
			// callback failed.
			d_endLock.await();
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		catch (BrokenBarrierException e) {
		}
	}
	
	
	protected void process(int threadId) { //TODO maybe access to list should be added to interface
		List<? extends T> list = d_list;
		int numObjs = d_list.size();
		int numThreads = getNumThreads();
	
		switch(d_schedule) {
			case DYNAMIC: {
				do {
					int ix = d_ix.getAndIncrement();
					if (ix >= numObjs) {
						break;
					}
					T o = list.get(ix);
					d_currProc.process(o, threadId, ix);
				}
				while (true);
				break;
			}
			
			case STATIC: {
				int nper = numObjs / numThreads;
				int nextra = numObjs % numThreads;
				
				// Example with 10 items and 4 threads: nper is 2 and nextra is 2. Threads 0 and 1
				// take 3 items at offsets 0 and 3. Threads 2 and 3 take 2 items at offsets 4+2=6
				// and 6+2=8.
				int n = nper + (threadId < nextra ? 1 : 0);
				int offset = threadId * n;
				if (threadId >= nextra) offset += nextra;
				
				for (int i = offset, imax = offset + n; i < imax; i++) {
					T o = list.get(i);
					d_currProc.process(o, threadId, i);
				}
				break;
			}
			
			case GUIDED: {
				do {
					int nRemaining, ix, nproc;
					// The offset is read and advanced under the lock so no two threads get
					// overlapping blocks. With 10 items and 4 threads the blocks are 3, 2, 2, 1, 1
					// and 1. A thread stops once it finds nothing remaining.
					synchronized(d_guidedLock) {
						ix = d_guidedOffset;
						nRemaining = (numObjs - ix);
						nproc = (int)Math.ceil(((double)nRemaining) / numThreads);
						assert nRemaining == 0 || nproc <= nRemaining;
						d_guidedOffset += nproc;
					}
					
					if (nRemaining == 0) {
						break;
					}
					
					for (int i = ix, n = ix + nproc; i < n; i++) {
						T o = list.get(i);
						d_currProc.process(o, threadId, i);
					}
				}
				while (true);
				break;
			}
		}
	}
	
	
	/**
	 * Returns the next index with a block length of 1 for DYNAMIC, and null for any other
	 * schedule.
	 */
	protected int[] getNextProcParams(int threadId) {
		int[] params = null;
		
		switch(d_schedule) {
			case DYNAMIC: {
				params = new int[] { d_ix.getAndIncrement(), 1 };
				break;
			}
		}
		
		return params;
	}

}
