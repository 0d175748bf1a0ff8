/*
 * Runs an analytics client: it queues calls until setup finishes, stores events and user
 * properties in a local SQLite database, and triggers uploads. init checks its arguments, claims
 * the one-time initialized flag and hands runInit to the shared executor. runInit fills device and
 * app info, opens storage, loads per-app user state, schedules sending and cleaning, reloads
 * common props, then marks the object ready and drains the backlog. trackEvent, setUserProps and
 * setCommonProperties all pass through enqueue, and tracked events continue through trackLocal and
 * insertEvent into the sdk_event table. destroy clears the flags, counters and executor so that
 * init can run again.
 */
package com.data.link.sdk.base;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.data.link.sdk.report.cache.AppConfig;
import com.data.link.sdk.report.cache.AppConfigHolder;
import com.data.link.sdk.report.cache.AppInfo;
import com.data.link.sdk.report.cache.AppInfoHolder;
import com.data.link.sdk.report.cache.ClockHolder;
import com.data.link.sdk.report.cache.ClockSource;
import com.data.link.sdk.report.cache.DbHelper;
import com.data.link.sdk.report.cache.DeviceInfo;
import com.data.link.sdk.report.cache.ExecutorHolder;
import com.data.link.sdk.report.cache.HttpClient;
import com.data.link.sdk.report.cache.JsonUtil;
import com.data.link.sdk.report.cache.Logger;
import com.data.link.sdk.report.cache.NameValidator;
import com.data.link.sdk.report.cache.PropertyKeys;
import com.data.link.sdk.report.cache.ReportExecutor;
import com.data.link.sdk.report.cache.ReportManager;
import com.data.link.sdk.report.cache.RuleEvaluator;
import com.data.link.sdk.report.cache.RuleSet;
import com.data.link.sdk.report.cache.StorageHolder;
import com.data.link.sdk.report.cache.StringUtil;
import com.data.link.sdk.internal.core.report.cache.TaskRunner;
import com.data.link.sdk.internal.core.report.cache.TimeSyncTask;
import com.data.link.sdk.report.cache.UserPropertyRecord;
import com.data.link.sdk.listener.InitCallback;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

public class DataLink {

    /**
     * Set by init, which only accepts values above 0, and reset to 0 by destroy; it suffixes most
     * storage keys so each app id keeps separate values.
     */
    public long appId;
    /**
     * Null or empty input to init becomes "Google".
     */
    public String channel;
    /**
     * Holds the application context taken from the caller's context, not the caller's context
     * itself.
     */
    public Context context;
    /**
     * Assigned in runInit, so it is null from init until runInit reaches the database step, and
     * again after destroy.
     */
    public ReportManager storage;
    public AppConfig userState;
    /**
     * init uses getAndSet, so only the first of several concurrent calls proceeds. runInit reads
     * it again before the callback and before setting ready, so a destroy during setup stops those
     * steps.
     */
    public final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Volatile, so enqueue on any thread sees the switch made by runInit; while false, tasks are
     * buffered instead of executed.
     */
    public volatile boolean ready = false;
    public final ConcurrentLinkedQueue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    /**
     * Follows the length of pendingTasks: it is incremented before each offer and decremented on
     * each poll, and enqueue uses it for the 5000-task cap.
     */
    public final AtomicInteger pendingCount = new AtomicInteger(0);
    /**
     * Counts scheduleUserIdRetry calls; from the 11th call on, nothing more is scheduled.
     */
    public final AtomicInteger scheduleRetryCount = new AtomicInteger(0);
    /**
     * fetchUserId issues no request once this passes 10; destroy resets it.
     */
    public final AtomicInteger userIdRetryCount = new AtomicInteger(0);
    public final AtomicInteger regionRetryCount = new AtomicInteger(0);
    /**
     * destroy shuts this executor down, which is why each use below calls ensureExecutor first.
     */
    public final ReportExecutor scheduler = ExecutorHolder.instance;

    /**
     * Merged into each event's "ep" object for keys the event lacks, and persisted under
     * "common_props" plus the app id.
     */
    public JSONObject commonProps = new JSONObject();

    public static DataLink getInstance() {
        return DataLinkHolder.instance;
    }

    /**
     * Runs as a queued task, so storage already exists when it executes. The whole merged object
     * is written back each time, so runInit can reload it after a restart.
     */
    public final void mergeCommonProps(JSONObject newProps) {
        JsonUtil.deepMerge(commonProps, newProps);
        storage.putData("common_props" + appId, commonProps.toString());
        Logger.logIfEnabled(Log.DEBUG, "[sdk] commonProps 已合并并落库，当前 key 数=" + commonProps.length());
    }

    /**
     * Any exception from runInit becomes onFail with the exception message; initialized is left as
     * is.
     */
    public final void initSafely(final InitCallback callback) {
        try {
            runInit(callback);
        } catch (Exception e) {
            Logger.logIfEnabled(Log.ERROR, "Init internal error: " + e.getMessage());
            if (callback != null) {
                callback.onFail(e.getMessage());
            }
        }
    }

    /**
     * The request result goes to UserIdCallback; the count check stops new requests once the count
     * reaches 11.
     */
    public final void fetchUserId() {
        if (userIdRetryCount.get() > 10) return;
        HttpClient.requestGetAsync(false, "https://api.example/api/user/gen-id", appId, new UserIdCallback(this));
    }

    /**
     * Linear backoff: the nth call schedules restoreFromCache after n × 3000 ms, for example 3 s
     * for the first call and 30 s for the tenth. The eleventh call returns without scheduling.
     */
    public final void scheduleUserIdRetry() {
        int retryCount = scheduleRetryCount.incrementAndGet();
        if (retryCount > 10) return;
        scheduler.ensureExecutor();
        scheduler.executor.schedule(this::restoreFromCache, (retryCount * 3000L), TimeUnit.MILLISECONDS);
    }

    /**
     * Synchronized so two destroy calls do not interleave. The flags are cleared first, so that
     * enqueue buffers from now on and a runInit still running sees initialized as false at its
     * later checks.
     */
    public synchronized void destroy() {
        initialized.set(false);
        ready = false;
        pendingTasks.clear();
        scheduleRetryCount.set(0);
        userIdRetryCount.set(0);
        regionRetryCount.set(0);
        pendingCount.set(0);
        // Pending scheduled retries and fetches are cancelled, and the task already running ends
        // before the database below is closed, so none is left inside a transaction on it. Later
        // calls go through ensureExecutor before each use.
        ExecutorService executor = scheduler.executor;
        // Skipped when no executor has been created or it is already shut down.
        if (executor != null && !executor.isShutdown()) {
            scheduler.executor.shutdownNow();
            try {
                executor.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
            Logger.logIfEnabled(Log.DEBUG, "SchedulerManager shutdown");
        }
        if (userState != null) {
            userState.reset();
            userState = null;
        }
        if (storage != null) {
            storage.resetState();
            storage = null;
        }
        context = null;
        appId = 0L;
        channel = null;

        // Replaced with a new empty object; the next runInit reloads the persisted props into it.
        commonProps = new JSONObject();

        Logger.logIfEnabled(Log.DEBUG, "datalink -------------------------------- destroyed");
    }

    /**
     * Gives the shared clock its context and storage, then tries to reuse a cached time delta. The
     * delta is reused only when both the delta and the boot count are stored and the stored boot
     * count matches the current one; reuse sets cacheRestored, which makes events report
     * time_status 1. A parse failure is logged, and the sync task still starts.
     */
    public final void restoreFromCache() {
        ClockSource clock = ClockHolder.instance;
        ReportManager storage = this.storage;
        Context context = this.context;
        TimeSyncListener listener = new TimeSyncListener(this);
        clock.context = context;
        clock.storage = storage;
        try {
            if (storage.hasDataKey("__cached_delta") && clock.storage.hasDataKey("__boot_count")) {
                // 设备未重启时缓存的时间差仍然有效
                if (Integer.parseInt(clock.storage.getData("__boot_count")) == clock.getBootCount()) {
                    clock.delta = Long.parseLong(clock.storage.getData("__cached_delta"));
                    clock.cacheRestored = true;
                    Logger.logIfEnabled(Log.DEBUG, "restore from cache success! delta: " + clock.delta);
                } else {
                    Logger.logIfEnabled(Log.WARN, "device rebooted, cache invalid.");
                    // Removes only the stale delta row, so later calls do not reuse it; the boot
                    // count row stays.
                    clock.storage.dbHelper.getWritableDatabase().delete("sdk_data", "data_key=?", new String[]{"__cached_delta"});
                }
            }
        } catch (Exception e) {
            Logger.logIfEnabled(Log.ERROR, "load cache failed: " + e.getMessage());
        }
        // Starts the time sync whatever the cache outcome, with a listener bound to this instance.
        TaskRunner.execute(new TimeSyncTask(listener));
    }

    /**
     * Null props are ignored; the merge is queued so it never runs before storage exists.
     */
    public void setCommonProperties(final JSONObject props) {
        if (props == null) return;
        enqueue(() -> mergeCommonProps(props));
    }

    /**
     * Sets the global logging switch, so the log line below appears only when debug is true.
     */
    public void setDebug(boolean debug) {
        Logger.enabled = debug;
        Logger.logIfEnabled(Log.DEBUG, "datalink -------------------------------- debug:" + debug);
    }

    /**
     * The "set" tag is stored with each key by saveUserProperty.
     */
    public void setUserProps(final JSONObject data) {
        setUserPropsInternal("set", data);
    }

    /**
     * Same path as setUserProps, but it passes the "set_once" tag.
     */
    public void setUserPropsOnce(final JSONObject data) {
        setUserPropsInternal("set_once", data);
    }

    /**
     * Both times are taken now, on the caller's thread, so an event buffered before init finishes
     * keeps the moment it was tracked. The first time comes from the shared clock, which may apply
     * a server delta, and the second is the monotonic boot clock.
     */
    public void trackEvent(final String eventName, final JSONObject data) {
        final long eventTime = ClockHolder.instance.now();
        final long elapsedTime = SystemClock.elapsedRealtime();
        enqueue(() -> trackLocal(data, eventName, eventTime, elapsedTime));
    }

    /**
     * Checks run in order: context, app id, then the one-time flag. A failure calls onFail only
     * when a callback was given, and a repeated init only logs a warning and never calls the
     * callback.
     */
    public void init(Context context, long appId, String channel, final InitCallback initCallback) {
        Logger.logIfEnabled(Log.DEBUG, "[sdk] ---------- 初始化开始 ----------");
        if (context == null) {
            if (initCallback != null) initCallback.onFail("Context cannot be null");
            return;
        }
        if (appId <= 0) {
            if (initCallback != null) initCallback.onFail("AppId invalid");
            return;
        }
        if (initialized.getAndSet(true)) {
            Logger.logIfEnabled(Log.WARN, "SDK has already been initialized");
            return;
        }
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.channel = StringUtil.isEmpty(channel) ? "Google" : channel;
        Logger.logIfEnabled(Log.DEBUG, "[sdk] init 参数 appId=" + appId + ", channel=" + this.channel);

        // The shared config gets its context here, on the caller's thread, before runInit fills in
        // its other fields.
        this.userState = AppConfigHolder.instance;
        userState.attachContext(this.context);
        this.scheduler.ensureExecutor();
        // The remaining setup runs on the executor, so package, database and file work stays off
        // the calling thread.
        this.scheduler.executor.execute(() -> initSafely(initCallback));
    }

    /**
     * The order of steps matters: storage must exist before user state is read and before queued
     * tasks run, and ready is set only after the callback, the clock restore and the fetch
     * scheduling.
     */
    public final void runInit(final InitCallback initCallback) {
        Logger.logIfEnabled(Log.DEBUG, "[sdk] init 异步: SystemProps、SQLite、AppProps、定时上报与清理");

        // 设备及应用信息
        AppInfo appInfo = AppInfoHolder.instance;
        Context context = this.context;
        appInfo.context = context;
        // Reported on app_start events as __sdk_version.
        appInfo.sdkVersion = "1.0.1";
        appInfo.packageName = context.getPackageName();
        // Stays 0 when the package lookup fails; versionName falls back to "unknown" the same way.
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 使用默认值
        }
        appInfo.versionCode = versionCode;
        String versionName = "unknown";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // 使用默认值
        }
        appInfo.versionName = versionName;
        appInfo.deviceModel = Build.MODEL;
        appInfo.deviceManufacturer = DeviceInfo.getManufacturer();
        appInfo.osName = "Android";
        appInfo.osVersion = Build.VERSION.RELEASE;
        appInfo.deviceType = DeviceInfo.isTablet(context) ? "Tablet" : "Phone";
        appInfo.screenHeight = DeviceInfo.getScreenSize(context).y;
        appInfo.screenWidth = DeviceInfo.getScreenSize(context).x;

        // 数据库
        ReportManager manager = StorageHolder.instance;
        this.storage = manager;
        manager.context = this.context;
        // A new helper is created on each runInit, so a later init after destroy opens the
        // database again.
        manager.dbHelper = new DbHelper(this.context.getApplicationContext());
        Logger.logIfEnabled(Log.DEBUG, "[sdk] db 已打开 DataLink.db（sdk_event / sdk_user / sdk_data）");

        // 用户状态
        userState.appId = appId;
        userState.channel = channel;
        userState.storage = storage;
        try {
            if (storage.hasDataKey("__user_id_" + appId)) {
                userState.userId = Long.parseLong(storage.getData("__user_id_" + appId));
            }
            if (storage.hasDataKey("__first_start_time_" + appId)) {
                userState.firstStartTime = Long.parseLong(storage.getData("__first_start_time_" + appId));
            }
            if (storage.hasDataKey("__active_days_" + appId)) {
                userState.activeDays = Integer.parseInt(storage.getData("__active_days_" + appId));
            }
            if (storage.hasDataKey("__region_" + appId)) {
                userState.region = storage.getData("__region_" + appId);
            }
            if (storage.hasDataKey("__ip_" + appId)) {
                userState.ip = storage.getData("__ip_" + appId);
            }
            // An existing session counter is advanced through incrementCounter; otherwise the
            // session starts at 1 and 1 is stored.
            if (storage.hasDataKey("__session_id_" + appId)) {
                userState.sessionId = storage.incrementCounter("__session_id_" + appId);
            } else {
                userState.sessionId = 1L;
                storage.putData("__session_id_" + appId, String.valueOf(1));
            }
            userState.onStateLoaded();
            Logger.logIfEnabled(Log.DEBUG, "app init ----------------------------------------- appId:" + appId
                    + ", channel:" + channel + ", userId:" + userState.userId + ", region:" + userState.region
                    + ", ip:" + userState.ip + ", sessionId:" + userState.sessionId);
        } catch (Exception e) {
            Logger.logIfEnabled(Log.ERROR, "app init error:" + e.getMessage());
        }

        // 数据发送
        this.storage.scheduleSend();

        // 数据清理
        this.storage.scheduleClean();

        // 读取 commonProps
        String cachedCommonProps = storage.getData("common_props" + appId);
        if (!StringUtil.isEmpty(cachedCommonProps)) {
            synchronized (commonProps) {
                try {
                    JsonUtil.deepMerge(commonProps, new JSONObject(cachedCommonProps));
                    Logger.logIfEnabled(Log.DEBUG, "Common props loaded from cache: " + commonProps);
                } catch (Exception e) {
                    Logger.logIfEnabled(Log.ERROR, "Load common props error: " + e.getMessage());
                }
            }
        }

        // False here only if destroy ran during setup, in which case no callback fires and ready
        // is never set.
        if (initialized.get()) {
            if (initCallback != null) {
                Logger.logIfEnabled(Log.INFO, "[sdk] init 成功，回调 onSuccess");
                initCallback.onSuccess();
            } else {
                Logger.logIfEnabled(Log.INFO, "[sdk] init 成功（无 InitCallback）");
            }

            // This key has no app id suffix, so the first-launch props are written once per
            // database. addUserProps stores them without the name check used for caller props.
            if (!storage.hasDataKey("__first_elapsed_time")) {
                long elapsedTime = SystemClock.elapsedRealtime();
                storage.putData("__first_elapsed_time", String.valueOf(elapsedTime));

                try {
                    JSONObject firstProps = new JSONObject();
                    firstProps.put("__first_app_store", this.channel);
                    Context appContext = this.context;
                    String firstVersion = "unknown";
                    try {
                        firstVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        // 使用默认值
                    }
                    firstProps.put("__first_app_version", firstVersion);
                    addUserProps("set_once", firstProps);
                } catch (Exception e) {
                    Logger.logException("InitFirstProps error", e);
                }
            }

            // 触发预加载与本地恢复
            restoreFromCache();
            // A delay of 0 runs the fetch at once; both methods return early when a value is
            // already cached.
            scheduleUserIdFetch(0L);
            scheduleRegionFetch(0L);

            // ready is set before draining so that new enqueue calls go straight to the executor.
            // enqueue's second ready check covers a task offered while this loop runs.
            if (initialized.get()) {
                ready = true;
                Logger.logIfEnabled(Log.DEBUG, "[sdk] init 完成，执行 executeAfterInit 积压任务");
                Runnable task;
                // Each buffered task is handed to the executor in the order it was queued, and
                // pendingCount drops by one per task.
                while ((task = pendingTasks.poll()) != null) {
                    pendingCount.decrementAndGet();
                    scheduler.ensureExecutor();
                    scheduler.executor.execute(task);
                }
            }
        }
    }

    /**
     * Runs as a queued task. An event with an empty or invalid name is dropped. Keys failing
     * NameValidator are left out, and the rest are copied into a new object, so the additions made
     * by insertEvent never change the caller's JSONObject.
     */
    public final void trackLocal(JSONObject eventProps, String eventName, long eventTime, long elapsedTime) {
        Logger.logIfEnabled(Log.DEBUG,
                "[sdk] track 执行 event=" + eventName + ", 入参属性 key 数=" + (eventProps == null ? 0 : eventProps.length()));

        if (StringUtil.isEmpty(eventName) || !NameValidator.isValid(eventName)) {
            Logger.logIfEnabled(Log.WARN, "Track ignored: Invalid event name -> " + eventName);
            return;
        }

        JSONObject safeProps = (eventProps == null) ? new JSONObject() : eventProps;
        JSONObject validProps = new JSONObject();
        if (safeProps.length() != 0) {
            Iterator<String> keys = safeProps.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    if (NameValidator.isValid(key)) validProps.put(key, safeProps.get(key));
                } catch (JSONException e) {
                    Logger.logIfEnabled(Log.ERROR, "validata props error:" + e.getMessage());
                }
            }
        }

        // 状态检查
        AppConfig userState = this.userState;
        // Events are stored only while switchOn is true. A name in disabledEvents is skipped, and
        // a null list blocks nothing.
        if (userState.switchOn) {
            Logger.logIfEnabled(Log.DEBUG, "disable event:" + userState.disabledEvents);
            if (userState.disabledEvents == null || StringUtil.isEmpty(eventName) || !userState.disabledEvents.contains(eventName)) {
                try {
                    insertEvent(validProps, eventName, eventTime, elapsedTime);
                } catch (Exception e) {
                    Logger.logException("Track event failed: " + eventName, e);
                }
            }
        }
    }

    /**
     * Null or empty props are ignored before queuing; bypassCheck is false, so each key is
     * validated.
     */
    public final void setUserPropsInternal(final String type, final JSONObject props) {
        if (props == null || props.length() == 0) return;
        enqueue(() -> recordUserProps(type, props, false));
    }

    /**
     * Skips the request when a user id is already stored for this app id.
     */
    public final void scheduleUserIdFetch(long delayMs) {
        if (storage != null && storage.hasDataKey("__user_id_" + appId)) {
            Logger.logIfEnabled(Log.DEBUG, "[sdk] userId 已缓存，跳过拉取");
            return;
        }
        scheduler.ensureExecutor();
        scheduler.executor.schedule(this::fetchUserId, delayMs, TimeUnit.MILLISECONDS);
    }

    public final void fetchCountry() {
        if (regionRetryCount.get() > 10) return;
        HttpClient.requestGetAsync(true, "https://api.example/api/location/country-alpha2", appId, new RegionCallback(this));
    }

    /**
     * Once ready, the task runs at once on the executor. Before that it is buffered, up to 5000
     * tasks: with 5000 waiting, the next call raises the count to 5001, lowers it back and drops
     * the task.
     */
    public final void enqueue(Runnable task) {
        if (task == null) return;
        if (ready) {
            scheduler.ensureExecutor();
            scheduler.executor.execute(task);
            return;
        }
        if (pendingCount.incrementAndGet() > 5000) {
            pendingCount.decrementAndGet();
            Logger.logIfEnabled(Log.ERROR, "Init pending queue full, dropping task");
            return;
        }
        pendingTasks.offer(task);
        // 初始化可能在入队期间完成，此时直接执行积压任务
        if (ready) {
            Runnable job;
            while ((job = pendingTasks.poll()) != null) {
                pendingCount.decrementAndGet();
                scheduler.ensureExecutor();
                scheduler.executor.execute(job);
            }
        }
    }

    @SneakyThrows
    public final void insertEvent(JSONObject eventProps, String eventName, long eventTime, long elapsedTime) {
        // 规则评估
        AppConfig config = this.userState;
        if (config.ruleSet != null) {
            HashMap<String, Object> epMap = new HashMap<>();
            Iterator<String> epKeys = eventProps.keys();
            while (epKeys.hasNext()) {
                try {
                    String key = epKeys.next();
                    epMap.put(key, eventProps.get(key));
                } catch (JSONException e) {
                    Logger.logIfEnabled(Log.ERROR, "ep error:" + e.getMessage());
                }
            }

            HashMap<String, Object> upMap = new HashMap<>();
            ArrayList<UserPropertyRecord> records = config.storage.loadUserProperties();
            try {
                JSONObject upBody = ReportManager.buildUserPropsJson(records);
                AppInfoHolder.instance.applyTo(upBody);
                config.appendUserProps(upBody);
                Iterator<String> upKeys = upBody.keys();
                while (upKeys.hasNext()) {
                    try {
                        String key = upKeys.next();
                        upMap.put(key, upBody.get(key));
                    } catch (JSONException e) {
                        Logger.logIfEnabled(Log.ERROR, "ep error:" + e.getMessage());
                    }
                }
            } catch (Exception e) {
                Logger.logIfEnabled(Log.ERROR, "up error:" + e.getMessage());
            }

            Logger.logIfEnabled(Log.DEBUG, "rule --------------------------------- event props:" + epMap);
            Logger.logIfEnabled(Log.DEBUG, "rule --------------------------------- user props:" + upMap);

            // 1=PASS, 2=FILTERED_OUT, 3=STORAGE_REJECTED, 4=SWITCH_OFF
            RuleSet ruleSet = config.ruleSet;
            int state;
            if (!ruleSet.enabled) {
                state = 4;
            } else if (ruleSet.filterRules != null && !ruleSet.filterRules.isEmpty()
                    && RuleEvaluator.matchRules("filter", ruleSet.filterRules, epMap, upMap)) {
                state = 2;
            } else if (ruleSet.passRules != null && !ruleSet.passRules.isEmpty()
                    && !RuleEvaluator.matchRules("pass", ruleSet.passRules, epMap, upMap)) {
                state = 3;
            } else {
                state = 1;
            }

            String stateName;
            switch (state) {
                case 1:
                    stateName = "PASS";
                    break;
                case 2:
                    stateName = "FILTERED_OUT";
                    break;
                case 3:
                    stateName = "STORAGE_REJECTED";
                    break;
                default:
                    stateName = "SWITCH_OFF";
                    break;
            }

            Logger.logIfEnabled(Log.INFO, "rule --------------------------------- state:".concat(stateName));

            if (state != 1) {
                Logger.logIfEnabled(Log.WARN, "Track event filtered by AppProps rules");
                return;
            }
        }

        // Common props fill only the keys the event lacks: common {"v":1,"c":2} with event {"v":5}
        // gives {"v":5,"c":2}.
        JSONObject commonProps = this.commonProps;
        Iterator<String> iterator = commonProps.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!eventProps.has(key)) {
                try {
                    eventProps.put(key, commonProps.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        JSONObject eventJson = new JSONObject();
        // The session id is stored under the alias that PropertyKeys maps "__session_id" to.
        eventProps.put(PropertyKeys.keyAliases.get("__session_id"), this.userState.sessionId);
        eventJson.put("ep", eventProps);

        // 用户属性组装
        ArrayList<UserPropertyRecord> pendingList;
        // app_start carries every stored user property. Other events carry only rows whose
        // save_index exceeds send_index, meaning rows changed since they were last attached.
        if (eventName.equals("app_start")) {
            pendingList = this.storage.loadUserProperties();
        } else {
            // 仅取尚未发送过的用户属性
            pendingList = new ArrayList<>();
            SQLiteDatabase readableDatabase = this.storage.dbHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = readableDatabase.query("sdk_user", new String[]{"user_key", "user_body", "save_index"},
                        "save_index > send_index", null, null, null, null);
                while (cursor != null && cursor.moveToNext()) {
                    String key = cursor.getString(cursor.getColumnIndexOrThrow("user_key"));
                    String body = cursor.getString(cursor.getColumnIndexOrThrow("user_body"));
                    int index = cursor.getInt(cursor.getColumnIndexOrThrow("save_index"));
                    pendingList.add(new UserPropertyRecord(key, body, index));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        JSONObject upJson = new JSONObject();

        if (!pendingList.isEmpty()) {
            upJson = ReportManager.buildUserPropsJson(pendingList);
            // Sets send_index to the row's save_index, one update per row, so the next event skips
            // it: a row with save_index 3 and send_index 2 is attached once, then has send_index
            // 3.
            for (UserPropertyRecord item : pendingList) {
                SQLiteDatabase writableDatabase = this.storage.dbHelper.getWritableDatabase();
                try {
                    ContentValues values = new ContentValues();
                    values.put("send_index", Integer.valueOf(item.index));
                    writableDatabase.update("sdk_user", values, "user_key=?", new String[]{item.key});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Logger.logIfEnabled(Log.DEBUG, "[sdk] 本事件附带 userProps 条数=" + pendingList.size() + "，已更新 send_index");
        }
        // app_start adds static device, app, network, language and install fields; other events
        // get only the app id, user id, time status and time zone.
        if (eventName.equals("app_start")) {
            AppInfo appInfo = AppInfoHolder.instance;
            try {
                upJson.put("__game_code", appInfo.versionCode);
                upJson.put("__game_version", appInfo.versionName);
                upJson.put("__package_name", appInfo.packageName);
                upJson.put("__sdk_version", appInfo.sdkVersion);
                upJson.put("__device_model", appInfo.deviceModel);
                upJson.put("__device_manufacturer", appInfo.deviceManufacturer);
                upJson.put("__device_type", appInfo.deviceType);
                upJson.put("__screen_height", appInfo.screenHeight);
                upJson.put("__screen_width", appInfo.screenWidth);
                upJson.put("__os_name", appInfo.osName);
                upJson.put("__os_version", appInfo.osVersion);
            } catch (JSONException e) {
                Logger.logIfEnabled(Log.ERROR, "static props error:" + e.getMessage());
            }
            AppInfo networkInfo = AppInfoHolder.instance;
            try {
                networkInfo.networkType = DeviceInfo.getNetworkType(networkInfo.context);
                networkInfo.language = Locale.getDefault().getLanguage();
                upJson.put("__network_type", networkInfo.networkType);
                upJson.put("__language", networkInfo.language);
            } catch (JSONException e) {
                Logger.logIfEnabled(Log.ERROR, "static props error:" + e.getMessage());
            }
            AppConfig installState = this.userState;
            try {
                upJson.put("__app_id", installState.appId);
                upJson.put("__app_store", installState.channel);
                upJson.put("__user_id", installState.userId);
                long firstStartTime = installState.firstStartTime;
                String firstStartText;
                // Formatted in UTC with milliseconds; 0 or a negative value is sent as "0".
                if (firstStartTime > 0L) {
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    firstStartText = format.format(new Date(firstStartTime));
                } else {
                    firstStartText = "0";
                }
                upJson.put("__first_start_time", firstStartText);
                upJson.put("__active_days", installState.activeDays);
                upJson.put("__region", installState.region);
                ClockSource clock = ClockHolder.instance;
                upJson.put("__time_zone", TimeZone.getDefault().getID());
                // time_status is 2 once the server time has synced, 1 if only the cached delta was
                // restored, and 0 otherwise.
                upJson.put("time_status", clock.serverSynced ? 2 : clock.cacheRestored ? 1 : 0);
                Date date = new Date(clock.now());
                Logger.logIfEnabled(Log.DEBUG, "event --------------------------------------------- time:"
                        + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
            } catch (JSONException e) {
                Logger.logIfEnabled(Log.ERROR, "static props error:" + e.getMessage());
            }
        } else {
            AppConfig defaultState = this.userState;
            try {
                upJson.put("__app_id", defaultState.appId);
                upJson.put("__user_id", defaultState.userId);
                ClockSource clock = ClockHolder.instance;
                upJson.put("time_status", clock.serverSynced ? 2 : clock.cacheRestored ? 1 : 0);
                upJson.put("__time_zone", TimeZone.getDefault().getID());
                Date date = new Date(clock.now());
                Logger.logIfEnabled(Log.DEBUG, "event --------------------------------------------- time:"
                        + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
            } catch (JSONException e) {
                Logger.logIfEnabled(Log.ERROR, "default props error:" + e.getMessage());
            }
        }

        eventJson.put("up", upJson);

        // "et" is the time captured in trackEvent, formatted in UTC, not the time of this insert.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        eventJson.put("et", sdf.format(new Date(eventTime)));

        eventJson.put("time_elapsed", elapsedTime);
        eventJson.put("en", eventName);

        SQLiteDatabase db = this.storage.dbHelper.getWritableDatabase();
        long rowId;
        ContentValues values = new ContentValues();
        values.put("event_name", eventName);
        String jsonString = eventJson.toString();
        values.put("event_body", jsonString);
        // create_time is the wall clock at insert, separate from the event time in the body.
        values.put("create_time", Long.valueOf(System.currentTimeMillis()));
        rowId = db.insert("sdk_event", null, values);
        Logger.logIfEnabled(Log.DEBUG,
                "[sdk] db insertEvent rowId=" + rowId + ", name=" + eventName + ", jsonLen=" + jsonString.length());

        Logger.logIfEnabled(Log.DEBUG,
                "[sdk] track 落库完成 event=" + eventName
                        + ", rowId=" + rowId
                        + ", userPropsKeys=" + upJson.length()
                        + ", body=" + eventJson);

        try {
            // When sending is allowed and sdk_event holds 50 or more rows, an upload of type
            // send_type_MAX is started. The second count serves only the log line.
            if (this.storage.canSend.get()) {
                long sdkEventCount = DatabaseUtils.queryNumEntries(this.storage.dbHelper.getReadableDatabase(), "sdk_event");
                if (sdkEventCount >= 50) {
                    sdkEventCount = DatabaseUtils.queryNumEntries(this.storage.dbHelper.getReadableDatabase(), "sdk_event");
                    Logger.logIfEnabled(Log.DEBUG,
                            "[sdk] 事件数达上限，触发上报 type=send_type_MAX"
                                    + ", count=" + sdkEventCount
                                    + ", limit=50");
                    this.storage.sendData("send_type_MAX");
                }
            }
        } catch (Exception e) {
            Logger.logException("Check data limit error", e);
        }
    }

    /**
     * Each value is wrapped as {"user_props_key": value} and stored as JSON text per key. Invalid
     * keys are skipped unless bypassCheck is true, and a failure on one key is logged while the
     * others go on.
     */
    public final void recordUserProps(String sourceTag, JSONObject props, boolean bypassCheck) {
        try {
            Logger.logIfEnabled(Log.DEBUG, "[sdk] userProps 写入请求 type=" + sourceTag + ", 入参 key 数=" + props.length());
            Iterator<String> keys = props.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (bypassCheck || NameValidator.isValid(key)) {
                    try {
                        JSONObject wrapper = new JSONObject();
                        wrapper.put("user_props_key", props.get(key));
                        this.storage.saveUserProperty(sourceTag, key, wrapper.toString());
                    } catch (JSONException e) {
                        Logger.logException("User prop error key: " + key, e);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException("Record user props failed", e);
        }
    }

    /**
     * Writes every key with no name check. The try wraps the whole loop, so the first failure
     * stops the keys after it.
     */
    public final void addUserProps(String type, JSONObject props) {
        try {
            Iterator<String> keys = props.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject wrapper = new JSONObject();
                wrapper.put("user_props_key", props.get(key));
                this.storage.saveUserProperty(type, key, wrapper.toString());
            }
        } catch (Exception e) {
            Logger.logException("Add user props error", e);
        }
    }

    /**
     * Skips the request when a region is already stored for this app id.
     */
    public final void scheduleRegionFetch(long delayMs) {
        if (storage != null && storage.hasDataKey("__region_" + appId)) {
            Logger.logIfEnabled(Log.DEBUG, "[sdk] region 已缓存，跳过拉取");
            return;
        }
        scheduler.ensureExecutor();
        scheduler.executor.schedule(this::fetchCountry, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Compares the day as an eight-digit yyyyMMdd integer in the default time zone, so a later day
     * always compares greater. The same or an earlier day returns at once; a new day is stored,
     * the active-days counter advances, and the new count is saved as a "set" user property.
     */
    public final void checkDayFirstStart() {
        try {
            Date currentTime = new Date(ClockHolder.instance.now());
            int dateInt = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(currentTime));
            String firstStartDateStr = storage.getData("__first_start_every_day_" + appId);
            int firstStartDate = StringUtil.isEmpty(firstStartDateStr) ? 0 : Integer.parseInt(firstStartDateStr);

            if (dateInt <= firstStartDate) {
                return;
            }
            storage.putData("__first_start_every_day_" + appId, String.valueOf(dateInt));
        } catch (Exception e) {
            // A parse or storage failure returns before the counter, so that day is not counted.
            Logger.logException("Check DayFirstStart error", e);
            return;
        }
        long days = storage.incrementCounter("__active_days_" + appId);
        userState.activeDays = days;
        try {
            JSONObject obj = new JSONObject();
            obj.put("__active_days", days);
            addUserProps("set", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
