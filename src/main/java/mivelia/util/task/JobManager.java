/*
 * Starts each Job on a new daemon thread named by the caller. There is no pool or queue, and
 * callers get the Job back to wait on or adjust.
 */
package mivelia.util.task;

import java.util.function.Consumer;

/**
 * Runs work in the background, each job on a daemon thread named after it.
 */
public class JobManager {

    /**
     * The work of a job.
     *
     * @param <T> the type of the result
     */
    @FunctionalInterface
    public interface Work<T> {
        /**
         * Does the work.
         *
         * @param task the job running it
         * @return the result
         * @throws Exception any failure, which the job's get() rethrows as its cause
         */
        T run(Job<T> task) throws Exception;
    }

    /**
     * Starts a job and returns at once.
     *
     * @param <T> the type of the result
     * @param name the name of the job's thread
     * @param fn the work
     * @param whenDone called with the finished job, or null for nothing
     * @return the running job
     */
    public <T> Job<T> work(String name, Work<T> fn, Consumer<Job<T>> whenDone) {
        // Building the job wraps the work and the callback without running them.
        Job<T> job = new Job<>(fn, whenDone);
        Thread t = new Thread(job, name);
        // Daemon threads do not keep the JVM alive, so unfinished jobs end when the program exits.
        t.setDaemon(true);
        t.start();
        // The job is returned right after start, so its thread may not yet be recorded when the
        // caller gets it.
        return job;
    }
}
