/*
 * A pool of long-lived worker threads. Each worker sleeps on its own lock until a runner is handed
 * to it, runs that runner once with its fixed id, and goes back to waiting. The pool is a static
 * list that every caller shares, and it only grows. MTListProcessor wakes the first entries for
 * each batch, and stop ends a worker's loop and can wait for it to exit.
 */
package inferno.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Multi threaded processing over a List with synchronized execution.
 */
public class MTListProcessorThread {
    private Thread             d_thread;
    private int                d_threadId;
    private IRunner            d_runnable;
    private Object             d_lock;
    private boolean            d_running;
    
    private final static Object              s_lock    = new Object();
    /**
     * Worker ids equal their positions in this list, so the first n entries carry ids 0 to n-1.
     */
    private final static ArrayList<MTListProcessorThread> s_threads = new ArrayList<MTListProcessorThread>();
    
    
    public static interface IRunner {
        public abstract void run(int threadId);
    }
        
    
    public MTListProcessorThread(int id) {
        super();
        d_threadId = id;
        d_running  = true;
        d_lock     = new Object();
        d_thread   = new Thread(new ThreadProc(), String.format("MTListProcessor Thread: %d", id));
        d_thread.start();
    }
    
    
    /**
     * The worker holds d_lock while it runs a job. This call therefore blocks until the worker's
     * previous job has finished and the worker is waiting again.
     */
    public void run(IRunner runnable) {
        synchronized (d_lock) {
            d_runnable = runnable;
            d_lock.notifyAll();
        }
    }
    
    
    /**
     * With block set, the caller waits for the notifyAll that the worker sends as it leaves its
     * loop.
     */
    public void stop(boolean block) {
        synchronized (d_lock) {
            d_running = false;
            d_lock.notifyAll();
            
            if (block) {
                try {
                    d_lock.wait();
                }
                catch (InterruptedException e) {
                }
            }
        }
    }
    
    
    public boolean isRunning() {
        boolean result;
        
        synchronized(d_lock) {
            result = d_running;
        }
        
        return result;
    }
    
    
    //=========================================================================
    //  THREAD PROCESS
    //-------------------------------------------------------------------------
    private class ThreadProc
        implements Runnable {
        public void run() {
            synchronized (d_lock) {
                while (d_running) {
                    // Checking before waiting picks up a job that was handed over before this
                    // thread first took the lock, whose notify would otherwise be missed.
                    if (d_runnable != null) {
                        d_runnable.run(d_threadId);
                        // Clearing the job afterwards stops a spurious or stop-related wake-up
                        // from running it a second time.
                        d_runnable = null;
                    }
                    
                    try {
                        d_lock.wait();
                    }
                    catch (InterruptedException e) {
                    }
                }
                
                d_lock.notifyAll();
            }
        }
    }

    
    //=========================================================================
    //  STATIC METHODS
    //-------------------------------------------------------------------------
    public static List<MTListProcessorThread> getThreadPool(int numThreads) {
        synchronized(s_lock) {
            if (s_threads.size() < numThreads) {
                int size = s_threads.size();
                s_threads.ensureCapacity(numThreads);
                
                for (int i = size; i < numThreads; i++){
                    s_threads.add(new MTListProcessorThread(i));
                }
            }
        }
        
        // The whole shared list is returned, and it may hold more threads than were asked for.
        // Callers index only the first numThreads entries.
        return s_threads;
    }
    
}
