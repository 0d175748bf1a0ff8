package com.galdelia.android.userprofile

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max

/**
 * Holds user profile information and session metrics.
 *
 * This class tracks essential user engagement metrics:
 * - Session count and total/average session time
 * - Last session length
 * - IAP transaction count and revenue by currency
 * - ILRD (Impression Level Revenue Data) revenue by network
 * - Purchased product IDs
 *
 * Thread Safety:
 * - This class is not synchronized; callers must serialize access to it.
 */
class UserProfileData {

    /**
     * Number of app sessions.
     * Incremented each time [resumeOrStartSession] starts a new session.
     */
    @SerializedName("session_count")
    var sessionCount: Int = 0
        private set

    /**
     * Total session time in milliseconds across all sessions.
     * Does NOT include current in-progress session time.
     * Use [getTotalSessionTimeIncludingCurrent] for the complete total.
     */
    @SerializedName("total_session_time")
    var totalSessionTime: Long = 0
        private set

    /**
     * Timestamp when the current session started (milliseconds since epoch).
     * Null when no session is active.
     */
    @SerializedName("current_session_start_time")
    private var currentSessionStartTime: Long? = null

    /**
     * Timestamp when the app went to background (milliseconds since epoch).
     * Used for session timeout detection - if app returns within timeout, session continues.
     */
    @SerializedName("last_background_time")
    private var lastBackgroundTime: Long? = null

    /**
     * Total time the current session has been paused in background (milliseconds).
     * Subtracted from session duration to calculate actual time in app.
     */
    @SerializedName("current_session_paused_time")
    private var currentSessionPausedTime: Long = 0

    /**
     * Whether this process has already started or resumed a session. Not saved, so a new process
     * decides again from the stored times.
     */
    @Transient
    private var sessionStartedInProcess = false

    /**
     * Duration of the last completed session in milliseconds.
     * Updated whenever a session ends.
     */
    @SerializedName("last_session_length")
    var lastSessionLength: Long = 0
        private set

    /**
     * Timestamp when the user first started a session (milliseconds since epoch).
     * Set once when the first session starts and never changes.
     * Null if no session has started yet.
     */
    @SerializedName("first_session_date")
    var firstSessionDate: Long? = null
        private set

    /**
     * Timestamp when the last session ended (milliseconds since epoch).
     * Null if no session has ended yet.
     */
    @SerializedName("last_session_date")
    var lastSessionDate: Long? = null
        private set

    /**
     * Number of IAP transactions completed.
     */
    @SerializedName("iap_transaction_count")
    var iapTransactionCount: Int = 0
        private set

    /**
     * IAP revenue tracked by currency code.
     * Example: {"USD": 9.99, "EUR": 5.50, "JPY": 1000.0}
     */
    @SerializedName("iap_revenue_by_currency")
    private val _iapRevenueByCurrency: MutableMap<String, Double> = mutableMapOf()

    /** Read-only snapshot of IAP revenue by currency code. */
    val iapRevenueByCurrency: Map<String, Double>
        get() = _iapRevenueByCurrency.toMap()

    /**
     * ILRD revenue tracked by ad network/source.
     * Example: {"AdMob": 0.45, "AppLovin": 0.32, "Unity": 0.18}
     */
    @SerializedName("ilrd_revenue_by_network")
    private val _ilrdRevenueByNetwork: MutableMap<String, Double> = mutableMapOf()

    /** Read-only snapshot of ILRD revenue by ad network. */
    val ilrdRevenueByNetwork: Map<String, Double>
        get() = _ilrdRevenueByNetwork.toMap()

    /**
     * Set of product IDs that have been purchased.
     */
    @SerializedName("purchased_product_ids")
    private val _purchasedProductIDs: MutableSet<String> = mutableSetOf()

    /** Sorted list of unique product IDs purchased by the user. */
    val purchasedProductIDs: List<String>
        get() = _purchasedProductIDs.sorted()

    /**
     * Total ILRD revenue tracked in USD.
     * Sum of all impression-level revenue from ad networks.
     */
    @SerializedName("total_ilrd_revenue_usd")
    var totalILRDRevenueUSD: Double = 0.0
        private set

    /**
     * Returns the duration of the current session in milliseconds.
     * Returns 0 if no session is active.
     *
     * Time spent paused in background is excluded; while backgrounded,
     * the duration is measured up to the background time.
     */
    fun getCurrentSessionDuration(): Long {
        // A null start means no active session, so there is nothing to measure and timer fields
        // are left untouched.
        val sessionStart = currentSessionStartTime ?: return 0L

        val now = System.currentTimeMillis()
        val backgroundTime = lastBackgroundTime
        // While backgrounded, the end point stays at the background time, so the duration does not
        // grow while away. Example: start 1000, paused 200, background 5000 gives 3800.
        val endTime = backgroundTime ?: now

        val sessionDuration = endTime - sessionStart - currentSessionPausedTime
        // A negative result, for instance after the wall clock moves backwards, is reported as 0.
        return max(0L, sessionDuration)
    }

    /**
     * Returns the total session time including the current in-progress session.
     */
    fun getTotalSessionTimeIncludingCurrent(): Long {
        return totalSessionTime + getCurrentSessionDuration()
    }

    /**
     * Returns the average session length in milliseconds.
     * Returns 0 if no sessions have occurred.
     */
    fun getAverageSessionLength(): Long {
        if (sessionCount == 0) {
            return 0L
        }
        // Integer division truncates. The in-progress session is already in sessionCount, so its
        // time is added too. Example: 10000 stored + 2500 current over 5 sessions gives 2500.
        return getTotalSessionTimeIncludingCurrent() / sessionCount
    }

    /**
     * Resume or start a new session based on timeout rules.
     * If the user returned within the timeout, the existing session continues.
     */
    fun resumeOrStartSession(timeoutMs: Long) {
        // The manager starts a session when it is created at app start, and the first activity
        // start calls here again: a session this process runs in the foreground continues.
        if (sessionStartedInProcess && lastBackgroundTime == null) return
        sessionStartedInProcess = true
        val now = System.currentTimeMillis()

        // After endSession there is no session to continue, so a new one starts.
        if (lastBackgroundTime != null && currentSessionStartTime != null) {
            val timeAway = now - lastBackgroundTime!!
            // The comparison is strict, so being away exactly timeoutMs starts a new session. With
            // 30000, 29999 resumes and 30000 does not.
            if (timeAway < timeoutMs) {
                // Accumulating the time away lets every duration calculation subtract it.
                currentSessionPausedTime += timeAway
                lastBackgroundTime = null
                return
            }

            // The old session is closed at its background time rather than now, so the time away
            // is not counted toward it.
            endBackgroundedSession()
        }

        currentSessionStartTime = now
        sessionCount++

        lastBackgroundTime = null
        currentSessionPausedTime = 0

        // Set only once; later sessions never move it.
        if (firstSessionDate == null) {
            firstSessionDate = now
        }
    }

    /**
     * Pause the current session when the app goes to background.
     */
    fun pauseSession() {
        // Each call overwrites the value, so a second pause without a resume moves the background
        // point later.
        lastBackgroundTime = System.currentTimeMillis()
    }

    /**
     * Ends the current session and updates session metrics.
     * Calculates the session duration and adds it to total session time.
     *
     * Does nothing if no session is active.
     */
    fun endSession() {
        val sessionStart = currentSessionStartTime ?: return

        // Computed before the fields below are cleared, because it reads them.
        val sessionDuration = getCurrentSessionDuration()

        // Update totals
        totalSessionTime += sessionDuration
        lastSessionLength = sessionDuration
        // Here the end date is now; endBackgroundedSession uses the background time instead.
        lastSessionDate = System.currentTimeMillis()

        // Clear current session tracking
        currentSessionStartTime = null
        lastBackgroundTime = null
        currentSessionPausedTime = 0
    }

    /**
     * Used only when the timeout has elapsed. It returns without changes unless a session is
     * active and a background time is set.
     */
    private fun endBackgroundedSession() {
        val sessionStart = currentSessionStartTime ?: return
        val backgroundTime = lastBackgroundTime ?: return

        val sessionDuration = max(0L, backgroundTime - sessionStart - currentSessionPausedTime)
        totalSessionTime += sessionDuration
        lastSessionLength = sessionDuration
        lastSessionDate = backgroundTime

        currentSessionStartTime = null
        lastBackgroundTime = null
        currentSessionPausedTime = 0
    }

    /**
     * Records an IAP (in-app purchase) transaction.
     */
    fun recordIAPTransaction(productId: String?, currencyCode: String?, revenue: Double) {
        // Counted even when currency or product is null or empty, so the count can exceed the
        // entries in the maps.
        iapTransactionCount++

        // Track revenue by currency
        currencyCode
            ?.takeIf { it.isNotEmpty() }
            ?.let { normalizedCurrency ->
                val currency = normalizedCurrency.uppercase(Locale.US)
                // Uppercasing with Locale.US merges "usd" into "USD" and avoids locale-specific
                // case rules. Amounts are summed per currency without any conversion.
                _iapRevenueByCurrency[currency] = _iapRevenueByCurrency.getOrDefault(currency, 0.0) + revenue
            }

        // Track purchased product IDs
        productId
            ?.takeIf { it.isNotEmpty() }
            ?.let { _purchasedProductIDs.add(it) }
    }

    /**
     * Records ILRD (Impression Level Revenue Data) revenue.
     */
    fun recordILRDRevenue(network: String?, revenueUSD: Double) {
        // The total includes revenue with a null or empty network. Network keys are not
        // case-normalized, unlike currency codes.
        totalILRDRevenueUSD += revenueUSD

        network
            ?.takeIf { it.isNotEmpty() }
            ?.let { normalizedNetwork ->
                _ilrdRevenueByNetwork[normalizedNetwork] =
                    _ilrdRevenueByNetwork.getOrDefault(normalizedNetwork, 0.0) + revenueUSD
            }
    }

    /**
     * Converts the profile data to a map for serialization.
     */
    fun toDictionary(): Map<String, Any> {
        val dict = mutableMapOf<String, Any>()
        dict["session_count"] = sessionCount
        // This total excludes the current session, while average_session_length includes it.
        // toScalarMap reports the including-current total instead.
        dict["total_session_time"] = totalSessionTime
        dict["average_session_length"] = getAverageSessionLength()
        dict["last_session_length"] = lastSessionLength
        dict["iap_transaction_count"] = iapTransactionCount
        dict["total_ilrd_revenue_usd"] = totalILRDRevenueUSD

        // Add dates as ISO 8601 strings
        firstSessionDate?.let { date ->
            dict["first_session_date"] = formatISO8601(date)
        }
        lastSessionDate?.let { date ->
            dict["last_session_date"] = formatISO8601(date)
        }
        // Present only while a session is active. While backgrounded, the value stays fixed at the
        // background time.
        currentSessionStartTime?.let { startTime ->
            dict["current_session_length"] = getCurrentSessionDuration()
        }
        // Empty collections are omitted rather than written as empty.
        if (_iapRevenueByCurrency.isNotEmpty()) {
            dict["iap_revenue_by_currency"] = _iapRevenueByCurrency.toMap()
        }
        if (_ilrdRevenueByNetwork.isNotEmpty()) {
            dict["ilrd_revenue_by_network"] = _ilrdRevenueByNetwork.toMap()
        }
        if (_purchasedProductIDs.isNotEmpty()) {
            dict["purchased_product_ids"] = _purchasedProductIDs.sorted()
        }
        return dict
    }

    /**
     * Converts the profile data to a scalar string map for metadata attachment.
     * Nested/object structures are intentionally omitted.
     */
    fun toScalarMap(): Map<String, String> {
        val dict = mutableMapOf<String, String>()
        dict["session_count"] = sessionCount.toString()
        dict["total_session_time"] = getTotalSessionTimeIncludingCurrent().toString()
        dict["average_session_length"] = getAverageSessionLength().toString()
        dict["last_session_length"] = lastSessionLength.toString()
        dict["iap_transaction_count"] = iapTransactionCount.toString()
        dict["total_ilrd_revenue_usd"] = totalILRDRevenueUSD.toString()

        firstSessionDate?.let { date ->
            dict["first_session_date"] = formatISO8601(date)
        }
        lastSessionDate?.let { date ->
            dict["last_session_date"] = formatISO8601(date)
        }
        currentSessionStartTime?.let { startTime ->
            dict["current_session_length"] = getCurrentSessionDuration().toString()
        }

        return dict
    }

    /**
     * Formats a timestamp as ISO 8601 string (e.g., "2024-01-15T10:30:00Z").
     */
    private fun formatISO8601(timestamp: Long): String {
        // A new formatter per call keeps SimpleDateFormat instances from being shared. The literal
        // 'Z' is correct only because the zone is UTC, and milliseconds are dropped.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return formatter.format(Date(timestamp))
    }

    /**
     * Serializes the profile data to JSON string.
     */
    fun toJson(): String {
        // Gson writes the backing fields under their @SerializedName keys, including the private
        // session timers. A pause or background point therefore survives a restart. Getter-only
        // views have no field and are not written.
        return Gson().toJson(this)
    }

    companion object {
        /**
         * Deserialize UserProfileData from JSON string.
         * Returns a fresh profile for empty or invalid input.
         */
        @JvmStatic
        fun fromJson(json: String?): UserProfileData {
            if (json.isNullOrEmpty()) {
                return UserProfileData()
            }
            return try {
                // Gson returns null for input such as "null". The !! turns that into an exception,
                // which the catch maps to a fresh profile.
                Gson().fromJson(json, UserProfileData::class.java)!!
            } catch (_: Exception) {
                UserProfileData()
            }
        }
    }
}
