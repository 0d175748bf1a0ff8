package com.data.link.sdk.internal.core.report.cache;

import com.data.link.sdk.report.cache.NtpClient;

/**
 * Runs the NTP sync on its own thread, so its network waits stay off the event thread.
 */
public abstract class TaskRunner {

    public static void execute(TimeSyncTask task) {
        Thread thread = new Thread(() -> NtpClient.syncWithServers(task), "datalink-ntp");
        thread.setDaemon(true);
        thread.start();
    }
}
