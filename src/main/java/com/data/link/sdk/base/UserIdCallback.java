/*
 * Takes the user-id lookup result for its DataLink. Success saves the id on the scheduler's
 * executor. Failure raises userIdRetryCount and reschedules the fetch with a delay of 3000 times
 * that count.
 */
package com.data.link.sdk.base;

import com.data.link.sdk.report.cache.Logger;
import com.data.link.sdk.report.cache.ReportExecutor;
import com.data.link.sdk.report.cache.ResponseCallback;

public final class UserIdCallback implements ResponseCallback {

    public final DataLink link;

    public UserIdCallback(DataLink link) {
        this.link = link;
    }

    @Override
    public void onSuccess(String userId) {
        ReportExecutor scheduler = link.scheduler;
        scheduler.ensureExecutor();
        scheduler.executor.execute(() -> saveUserId(userId));
    }

    @Override
    public void onFailure(String errorMsg) {
        Logger.logIfEnabled(6, "Get UserId error: " + errorMsg);
        // 失败次数越多，重试延迟越长
        int retryCount = link.userIdRetryCount.incrementAndGet();
        long delay = retryCount * 3000L;
        link.scheduleUserIdFetch(delay);
    }

    public void saveUserId(String userId) {
        Logger.logIfEnabled(3, "userId -------------------------------- success: " + userId);
        // The raw string is stored before parsing. A non-numeric id is therefore still saved,
        // while userState.userId keeps its previous value.
        link.storage.putData("__user_id_" + link.appId, userId);
        try {
            link.userState.userId = Long.parseLong(userId);
        } catch (NumberFormatException e) {
            Logger.logException("Parse userId error", e);
        }
    }
}
