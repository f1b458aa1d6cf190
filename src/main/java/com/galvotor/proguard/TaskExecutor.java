/*
 * Runs background tasks on one shared thread pool whose threads are named ToughThread with a
 * running number.
 */
package com.galvotor.proguard;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskExecutor {
    public static TaskExecutor instance;
    public static final ThreadFactory threadFactory = new ThreadFactory() {
        public final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, StringUtils.newBuilder("ToughThread #")
                    .append(counter.getAndIncrement()).toString());
        }
    };
    /**
     * The queue holds 200 tasks. The pool keeps 5 core threads, queues further tasks and grows
     * toward 50 threads only once the queue is full; beyond that, execute rejects the task.
     */
    public static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(200);
    public ThreadPoolExecutor executor;

    public TaskExecutor() {
        // Threads above the core five end after one idle second.
        this.executor = new ThreadPoolExecutor(5, 50, 1L, TimeUnit.SECONDS,
                workQueue, threadFactory);
    }

    /**
     * Synchronized so that concurrent first calls create only one executor.
     */
    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }

        return instance;
    }

    public static void execute(Runnable runnable) {
        getInstance().executor.execute(runnable);
    }
}
