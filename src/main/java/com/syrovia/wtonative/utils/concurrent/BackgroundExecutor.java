package com.syrovia.wtonative.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The shared pool that runs work off the UI thread. It grows as needed, because a folio download
 * blocks one thread while its section downloads run on others.
 */
@Singleton
public class BackgroundExecutor implements Executor {
    private final ExecutorService _executor;

    @Inject
    public BackgroundExecutor() {
        _executor = Executors.newCachedThreadPool(new ThreadFactory() {
            private final AtomicInteger _count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "Background-" + _count.incrementAndGet());
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            }
        });
    }

    @Override
    public void execute(Runnable command) {
        _executor.execute(command);
    }
}
