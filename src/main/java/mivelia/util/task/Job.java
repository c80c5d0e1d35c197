/*
 * Wraps a JobManager.Work in a FutureTask, so the work's result or exception reaches get(), and a
 * completion callback runs when the task finishes. The job records the thread that runs it, so its
 * priority can be changed while it is running.
 */
package mivelia.util.task;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

/**
 * A piece of work that JobManager runs on a thread of its own.
 *
 * @param <T> the type of the result
 */
public final class Job<T> implements Runnable {
    private final FutureTask<T> future;
    /**
     * This field is volatile because run sets it on the worker thread while priority reads it from
     * other threads. It stays null until run starts.
     */
    private volatile Thread thread;

    Job(JobManager.Work<T> fn, Consumer<Job<T>> whenDone) {
        // The work receives this job, so it can reach the job while running, for example to change
        // its priority.
        future = new FutureTask<>(() -> fn.run(this)) {
            @Override
            protected void done() {
                // done() runs once the task is complete, whether by a result, an exception or a
                // cancellation. When the work finishes, it runs on the thread that ran it.
                if (whenDone != null) {
                    whenDone.accept(Job.this);
                }
            }
        };
    }

    @Override
    public void run() {
        // The thread is recorded before the work starts, so a priority call made while the work
        // runs reaches this thread.
        thread = Thread.currentThread();
        future.run();
    }

    /**
     * Waits for the result.
     *
     * @return the result
     * @throws InterruptedException when the waiting thread is interrupted
     * @throws ExecutionException carrying what the work threw
     */
    public T get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    /**
     * Sets the priority of the thread running this job.
     *
     * @param priority a thread priority, from Thread.MIN_PRIORITY to Thread.MAX_PRIORITY
     */
    public void priority(int priority) {
        Thread t = thread;
        // A call made before run has started finds no thread, and the priority is not applied.
        if (t != null) {
            t.setPriority(priority);
        }
    }
}
