package com.galdelia.android.userprofile

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.galdelia.android.config.GaldeliaConsts
import com.galdelia.android.store.GaldeliaDatasource
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Manager for accessing and modifying user profile data.
 *
 * UserProfileManager provides a centralized facility for tracking user behavior and session metrics.
 * It automatically manages session lifecycle by detecting app foreground/background transitions.
 *
 * Thread Safety:
 * - All data mutations are performed asynchronously on a single background thread
 *
 * Organized responsibilities:
 * - Session tracking (start/pause/end)
 * - Revenue tracking (IAP and ILRD)
 * - Profile data export (dictionary/scalar map)
 * - Persistence to GaldeliaDatasource
 */
class UserProfileManager private constructor(
    private val context: Context,
    private val datasource: GaldeliaDatasource
) : Application.ActivityLifecycleCallbacks {

    /**
     * Reassigned only on the executor thread, in resetProfile.
     */
    private var profileData: UserProfileData
    /**
     * One thread runs mutations and their saves strictly in submission order.
     */
    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Counts started activities that have not yet stopped. The 0→1 and 1→0 transitions mark
     * foreground and background.
     */
    private val activeActivityCount = AtomicInteger(0)

    companion object {
        @Volatile
        private var instance: UserProfileManager? = null

        @JvmStatic
        var sessionTimeoutMs: Long = GaldeliaConsts.SESSION_TIMEOUT_MS

        /**
         * Get or create the singleton instance of UserProfileManager.
         *
         * @param context Application or Activity context
         * @param datasource GaldeliaDatasource for persistence
         * @return UserProfileManager instance
         */
        @JvmStatic
        fun getInstance(context: Context, datasource: GaldeliaDatasource): UserProfileManager {
            // Double-checked locking on a @Volatile field. Once an instance exists, later context
            // and datasource arguments are ignored.
            return instance ?: synchronized(this) {
                instance ?: UserProfileManager(context, datasource).also {
                    instance = it
                }
            }
        }

        @JvmStatic
        internal fun clearInstance() {
            // The next getInstance constructs a manager that reloads from storage. The old one stops
            // following activities and its thread ends once its queued saves have run.
            instance?.let {
                (it.context.applicationContext as? Application)?.unregisterActivityLifecycleCallbacks(it)
                it.executorService.shutdown()
            }
            instance = null
        }
    }

    init {
        // Load existing profile or create new one
        profileData = loadFromStorage()

        // Register for activity lifecycle callbacks before recording session start.
        setupLifecycleCallbacks()

        // Start or resume the session
        executorService.execute {
            profileData.resumeOrStartSession(sessionTimeoutMs)
            saveToStorage()
        }
    }

    /**
     * Set up activity lifecycle callbacks for automatic session tracking.
     */
    private fun setupLifecycleCallbacks() {
        try {
            // If the application context is not an Application, callbacks are not registered.
            // Sessions then change only through explicit calls.
            val application = context.applicationContext as? Application
            application?.registerActivityLifecycleCallbacks(this)
        } catch (e: Exception) {
            // Registration failures are ignored.
        }
    }

    /**
     * Track activity foreground/background for session management.
     */
    override fun onActivityStarted(activity: Activity) {
        // When switching activities, the new one starts before the old one stops, so the count
        // stays at 1 or more and no resume is queued.
        if (activeActivityCount.incrementAndGet() == 1) {
            executorService.execute {
                profileData.resumeOrStartSession(sessionTimeoutMs)
                saveToStorage()
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // A configuration change stops and then restarts an activity. The resulting pause is
        // usually shorter than the timeout and is folded into paused time.
        // Clamped at 0: a manager created while an activity was running never saw its start.
        if (activeActivityCount.updateAndGet { maxOf(0, it - 1) } == 0) {
            // No active activities remaining, pause the current session.
            executorService.execute {
                profileData.pauseSession()
                saveToStorage()
            }
        }
    }

    /**
     * Permanently end the current session.
     */
    fun endSession() {
        // No new session starts until the next resumeOrStartSession, at the next 0→1 transition or
        // reset.
        executorService.execute {
            profileData.endSession()
            saveToStorage()
        }
    }

    /**
     * Load profile data from the datasource.
     */
    private fun loadFromStorage(): UserProfileData {
        val json = datasource.getUserProfileData()
        return UserProfileData.fromJson(json)
    }

    /**
     * Save profile data to the datasource.
     */
    private fun saveToStorage() {
        // The whole profile is rewritten as JSON after every mutation.
        datasource.setUserProfileData(profileData.toJson())
    }

    /**
     * Get the user profile as a dictionary (Map).
     */
    fun getProfileDictionary(): Map<String, Any> {
        // Runs on the caller's thread, so changes still queued on the executor may be missing.
        return profileData.toDictionary()
    }

    /**
     * Get user profile metadata entries encoded as scalar string map.
     */
    fun getScalarProfileMap(): Map<String, String> {
        return profileData.toScalarMap()
    }

    /**
     * Get the user profile as an object.
     */
    fun getProfileData(): UserProfileData {
        // Returns the live instance that executor tasks keep mutating, not a copy.
        return profileData
    }

    /**
     * Reset the user profile to a new one.
     *
     * The session tracking is also reset, starting a new session.
     */
    fun resetProfile() {
        executorService.execute {
            // The in-progress session is not ended first, so its time is not added to any total.
            profileData = UserProfileData()
            profileData.resumeOrStartSession(sessionTimeoutMs)
            saveToStorage()
        }
    }

    /**
     * Record an IAP (in-app purchase) transaction.
     */
    fun recordIAPTransaction(productId: String?, currencyCode: String?, revenue: Double) {
        executorService.execute {
            profileData.recordIAPTransaction(productId, currencyCode, revenue)
            saveToStorage()
        }
    }

    /**
     * Record ILRD (Impression Level Revenue Data) revenue from ad networks.
     *
     * @param network The ad network identifier (e.g., "AdMob", "AppLovin", "Unity")
     * @param revenueUSD The revenue amount in USD
     */
    fun recordILRDRevenue(network: String?, revenueUSD: Double) {
        executorService.execute {
            profileData.recordILRDRevenue(network, revenueUSD)
            saveToStorage()
        }
    }

    // ActivityLifecycleCallbacks implementations

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Not used for session tracking
    }

    override fun onActivityResumed(activity: Activity) {
        // onActivityStarted is sufficient for session management
    }

    override fun onActivityPaused(activity: Activity) {
        // onActivityStopped is sufficient for session management
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // Not used for session tracking
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Not used for session tracking
    }
}
