/*
 * Declares what SnapshotManager calls on a game services plugin, where init takes a context and
 * JSON parameters. Every call returns void, so sign-in state, loaded snapshots, scores and events
 * are not handed back through these methods themselves.
 */
package com.ey.sdk.base.ad.auto;

import android.content.Context;

import org.json.JSONObject;

/**
 * A game services plugin (sign-in, saved games, achievements, leaderboards, events), run by SnapshotManager.
 */
public interface SnapshotPlugin {
    void init(Context context, JSONObject params);

    void loginGooglePlayGame();

    void isAuthenticatedGooglePlayGame();

    void saveSnapshot(String data);

    void loadSnapshot();

    void unlockAchievement(String achievementId);

    void incrementAchievement(String achievementId, int amount);

    void showAchievements();

    void submitScore(String leaderboardId, String score);

    void showLeaderboard(String leaderboardId);

    void loadCurrentPlayerLeaderboardScore(String leaderboardId, int timespan, int collection);

    void loadTopScores(String leaderboardId, int timespan, int collection, int maxResults, boolean forceReload);

    void loadActiveEvents(String eventID);

    void incrementActiveEvent(String eventID, int amount);
}
