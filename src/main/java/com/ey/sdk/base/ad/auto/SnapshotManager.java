/*
 * Forwards game-service calls (sign-in, saved snapshots, achievements, leaderboards and events) to
 * one SnapshotPlugin taken from a holder. initPlugin must run first; before it, every forwarding
 * method returns without effect. Only initPlugin catches exceptions, so anything the plugin throws
 * from the other calls reaches the caller.
 */
package com.ey.sdk.base.ad.auto;

import android.content.Context;

import com.ey.sdk.base.common.log.Log;

public class SnapshotManager {

    public static volatile SnapshotManager instance;
    /**
     * Null until initPlugin receives a holder whose plugin implements SnapshotPlugin; every
     * forwarding method checks it.
     */
    public SnapshotPlugin plugin;

    public SnapshotManager()
    {
    }

    public static SnapshotManager getInstance() {
        if (instance == null) {
            synchronized (SnapshotManager.class) {
                if (instance == null) {
                    instance = new SnapshotManager();
                }
            }
        }
        return instance;
    }

    public void loginGame(){
        if (plugin == null) {
            return;
        }
        plugin.loginGooglePlayGame();
    }

    public void checkGameAuth(){
        if (plugin == null) {
            return;
        }
        // Any result from the plugin is not passed back, since this method returns void.
        plugin.isAuthenticatedGooglePlayGame();
    }

    public void saveSnapshot(String data) {
        if (plugin == null) {
            return;
        }
        plugin.saveSnapshot(data);
    }

    public void loadSnapshot() {
        if (plugin == null) {
            return;
        }
        plugin.loadSnapshot();
    }

    public void unlockAchievement(String achievementId) {
        if (plugin == null) {
            return;
        }
        plugin.unlockAchievement(achievementId);
    }

    public void incrementAchievement(String achievementId, int amount) {
        if (plugin == null) {
            return;
        }
        plugin.incrementAchievement(achievementId, amount);
    }

    public void showAchievements() {
        if (plugin == null) {
            return;
        }
        plugin.showAchievements();
    }

    public void submitScore(String leaderboardId, String score) {
        if (plugin == null) {
            return;
        }
        plugin.submitScore(leaderboardId, score);
    }

    public void showLeaderboard(String leaderboardId) {
        if (plugin == null) {
            return;
        }
        plugin.showLeaderboard(leaderboardId);
    }

    public void loadCurrentPlayerLeaderboardScore(String leaderboardId, int timespan, int collection) {
        if (plugin == null) {
            return;
        }
        plugin.loadCurrentPlayerLeaderboardScore(leaderboardId, timespan, collection);
    }

    public void loadTopScores(String leaderboardId, int timespan, int collection, int maxResults, boolean forceReload) {
        if (plugin == null) {
            return;
        }
        // The timespan, collection, maxResults and forceReload values are passed through
        // unchecked; their meaning is left to the plugin.
        plugin.loadTopScores(leaderboardId, timespan, collection, maxResults, forceReload);
    }

    public void initPlugin(Context context, AdPluginHolder holder) {
        if (!(holder.getPlugin() instanceof SnapshotPlugin)) {
            Log.w("plugin is not implement snapshot");
            return;
        }
        try {
            // Stored before init, so if init throws, the plugin stays set and the other methods
            // still forward to it.
            this.plugin = (SnapshotPlugin) holder.getPlugin();
            this.plugin.init(context, holder.getParams());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("snapshot initPlugin error: " + e.getMessage());
        }
    }

    public void loadActiveEvents(String eventID) {
        if (plugin == null) {
            return;
        }
        plugin.loadActiveEvents(eventID);
    }

    public void incrementActiveEvent(String eventID, int amount) {
        if (plugin == null) {
            return;
        }
        plugin.incrementActiveEvent(eventID, amount);
    }
}
