/*
 * Lazily creates one shared executor backed by a fixed pool of three threads, reached through
 * getInstance().getPool().
 */
package com.milato.hihz.common;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ShortTimeTaskPool {
    public Executor taskPool = null;
    private static ShortTimeTaskPool instance = null;

    private ShortTimeTaskPool() {
        // Tasks submitted while all three threads are busy wait in the pool's queue.
        taskPool = Executors.newFixedThreadPool(3);
    }

    public static ShortTimeTaskPool getInstance() {
        if (instance == null) {
            instance = new ShortTimeTaskPool();
        }
        return instance;
    }

    public Executor getPool() {
        return taskPool;
    }
}
