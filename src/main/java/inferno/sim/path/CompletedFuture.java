/*
 * Wraps a value that already exists in the Future interface, so code expecting an asynchronous
 * result gets it at once: it always reports done and never cancelled, and both get methods return
 * the stored value without blocking or throwing.
 */
package inferno.sim.path;

import java.io.Serializable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CompletedFuture<T> implements Future<T>, Serializable {
    private static final long serialVersionUID = 1L;

    private final T val;

    public CompletedFuture(T val) {
        this.val = val;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Cancellation always fails because the result is already present.
        return false;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        return val;
    }

    @Override
    public T get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return val;
    }

    @Override
    public boolean isCancelled() { return false; }

    @Override
    public boolean isDone() { return true; }
}
