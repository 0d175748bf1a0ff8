/*
 * Creates the SDK's single daemon event thread when first needed and replaces it if it has been
 * shut down.
 */
package com.data.link.sdk.report.cache;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * SDK 的事件线程：单线程，任务按提交顺序执行。
 */
public final class ReportExecutor {

    public volatile ScheduledExecutorService executor;

    /**
     * synchronized so two first callers cannot both create an executor; the daemon thread does not
     * keep the process alive.
     */
    public synchronized void ensureExecutor() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "datalink-report");
                thread.setDaemon(true);
                return thread;
            });
        }
    }
}
