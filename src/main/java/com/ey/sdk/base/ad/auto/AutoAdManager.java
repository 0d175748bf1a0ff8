/*
 * Keeps a single app-wide state that decides which interstitial and native placement ids the ad
 * config should use, judged by stored show counts and revenue. init loads persisted switches and
 * counters through StoreUtils, and saveConfig stores remote switch keys as they arrive.
 * onRemoteConfig then turns the feature on or off, parses the local band data and calls
 * selectPosIds, which writes semicolon-joined id lists back into the same config JSON. onTryShow
 * and onAdShow add up attempts, shows and revenue, which give the show rate and ecpm for the next
 * selection; resetData clears them once a new selection is committed. init must run first, because
 * every storage call uses its activity.
 */
package com.ey.sdk.base.ad.auto;

import android.app.Activity;
import android.text.TextUtils;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.common.utils.BaseUtils;
import com.ey.sdk.base.common.utils.StoreUtils;
import com.ey.sdk.base.service.SDKManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoAdManager {
    /**
     * Set only by onRemoteConfig, and cleared again when the local data is empty or cannot be
     * parsed; onTryShow, onAdShow and reportState do nothing while it is false.
     */
    public boolean enabled = false;
    public boolean networkAvailable = true; // 网络可用
    public JSONObject localData; // 本地数据
    public String localDataStr; // 本地数据
    public boolean newUser = true; // 是否是新用户
    public String userChangeData = ""; // 用户变更数据
    /**
     * Holds "down;up" band counts for buildPosIdList; while it is empty a matched band yields no
     * ids at all.
     */
    public String downUpConfig = ""; // 上拉下去
    /**
     * 0 lets the remote ad_auto_open flag decide, 2 forces the feature off and makes init stop
     * early, and any other value forces it on.
     */
    public int remoteOpen = 0; // 是否开启
    public int moveUp = 0; // 上移
    public int jumpUp = 0; // 上跳
    public String lowInterPosIds = ""; // 低级插屏
    public String lowNativePosIds = ""; // 低级原生
    public Activity activity;
    public long initTime = 0; // 初始化时间
    public long onlineDuration = 0; // 在线时长
    /**
     * 0 means no selection has been committed yet; it is persisted as AD_SELECT_COUNT, and any
     * value above 0 makes shouldShow return false.
     */
    public int selectCount = 0; //选信计数
    public boolean reportEnabled = false; // 是否上报
    public boolean firstNative = false; // 是否原生插第一
    /**
     * Index derived while native ids are built; selectPosIds adds moveFirst to it and uses the sum
     * as the interstitial band index.
     */
    public int firstIndex = 0; // 上拉后原生插第一索引
    public int moveFirst = 0; // 原生插第一后移动
    public int tryShowCount = 0; // 尝试展示次数
    public int showCount = 0; // 展示次数
    public int showCountTotal = 0; // 展示总次数
    public float cpmTotal = 0; // cpm总大小
    public float lastEcpm = 0; // ecpm最后值
    public int selectDx = 0; // 选信dx
    public final StringBuffer posIdLog = new StringBuffer(); // 选中的posId

    public static AutoAdManager instance; // 自动广告管理器

    /**
     * Creates the shared instance lazily on first use; later calls return that same object.
     */
    public static AutoAdManager getInstance() {
        if (instance == null) {
            synchronized (AutoAdManager.class) {
                if (instance == null) {
                    instance = new AutoAdManager();
                }
            }
        }
        return instance;
    }

    public void release() {

    }

    /**
     * Reads "flag;days;..." and returns the day count, never below 2, when the flag is 1. Example
     * "1;5" gives 5 and "1;1" gives 2; any other flag or a parse error gives 2.
     */
    public int getTargetDay() {
        try {
            if (!TextUtils.isEmpty(userChangeData) && userChangeData.contains(";")) {
                String[] arr = userChangeData.split(";");
                int activeOn = Integer.parseInt(arr[0]);
                if (activeOn == 1) {
                    return Math.max(Integer.parseInt(arr[1]), 2);
                }
            }
        } catch (Exception ignored) {
        }
        return 2;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // 是否显示
    public final boolean shouldShow() {
        try {
            // 选信计数大于0，不显示
            if (selectCount > 0) {
                return false;
            }
            // Expects six fields "active;days;display;shows;online;minutes"; too few fields make a
            // parse throw, and the catch below then returns true.
            if (!TextUtils.isEmpty(userChangeData) && userChangeData.contains(";")) {
                Log.d("auto ===================== user change data:" + userChangeData);
                String[] arr = userChangeData.split(";");
                boolean activeOn = Integer.parseInt(arr[0]) == 1;
                boolean displayOn = Integer.parseInt(arr[2]) == 1;
                boolean onlineOn = Integer.parseInt(arr[4]) == 1;
                int targetDay = Math.max(Integer.parseInt(arr[1]), 2);
                int targetShow = Integer.parseInt(arr[3]);
                int targetOnline = Integer.parseInt(arr[5]);
                double loginDay = SDKManager.getInstance().getLoginDay();
                // Each enabled threshold that has been reached ends the new-user phase. Example
                // "1;3;0;0;1;30": a login day of 4 returns false, and so do 1,800,000 ms online.
                if (activeOn && loginDay >= targetDay) {
                    Log.d("auto ===================== active on day:" + loginDay + ", target day : " + targetDay);
                    return false;
                }
                if (displayOn && showCountTotal >= targetShow) {
                    Log.d("auto ===================== display on show all:" + showCountTotal + ", target show : " + targetShow);
                    return false;
                }
                if (onlineOn && onlineDuration >= (targetOnline * 60 * 1000L)) {
                    Log.d("auto ===================== time on online:" + onlineDuration / 1000);
                    return false;
                }
                // With every threshold off, the user stays new only for the first five tries; with
                // some on but none reached, control falls through to true.
                if (!activeOn && !displayOn && !onlineOn) {
                    return tryShowCount < 5;
                }
            } else {
                return tryShowCount < 5;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Parses only once; if the data_inter or data_native key is missing, the logging lookup throws
     * and the feature is switched off.
     */
    public final void parseLocalData() {
        try {
            if (localData == null) {
                localData = new JSONObject(localDataStr);
                Log.i("auto ===================== inters data:" + localData.getString("data_inter"));
                Log.i("auto ===================== native data:" + localData.getString("data_native"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            enabled = false;
        }
    }

    // 重置数据
    public final void resetData() {
        Log.d("auto ===================== reset data");
        tryShowCount = 0;
        showCount = 0;
        cpmTotal = 0;
        StoreUtils.putInt(activity, "TRY_SHOW_COUNT", 0);
        StoreUtils.putInt(activity, "AUTO_SHOW_COUNT", 0);
        StoreUtils.putFloat(activity, "AUTO_CPM_TOTAL", 0);
    }

    // 上报状态
    public final void reportState(int state) {
        try {
            if (enabled && reportEnabled) {
                JSONObject object = new JSONObject();
                object.put("show_data", buildReportData(state));
                Log.d("auto ===================== report:" + object);
                ReportManager.getInstance().track(10, "admob_lt_event", object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the AUTO_INTER_VIDEO_POS_ID and AUTO_NATIVE_INTERS_POS_ID values in data; while
     * shouldShow is true, data is left untouched.
     */
    public final void selectPosIds(JSONObject data) {
        try {
            // 新用户
            if (shouldShow()) {
                Log.w("auto ===================== set posId limit for new user");
                reportState(0);
                return;
            }
            newUser = false;
            Log.d("auto ===================== mew user is false");
            posIdLog.setLength(0);
            List<String> posIdsInters = null;
            List<String> posIdsNatives = null;

            // 尝试展示小于五次并且不是选信初始化
            if (tryShowCount < 5 && selectCount != 0) {
                Log.i("auto ============================ select last");
                // Natives are built first because buildPosIdList sets firstIndex; interstitials
                // then use the lower ecpm bound of band firstIndex + moveFirst, with no shift.
                if (firstNative) {
                    firstIndex = 0;
                    posIdsNatives = buildPosIdList(lastEcpm, selectDx, "data_native");
                    posIdLog.append("---");
                    float firstEcpm = getFirstEcpm(firstIndex + moveFirst);
                    posIdsInters = buildPosIdList(firstEcpm, 0, "data_inter");

                } else {
                    posIdsInters = buildPosIdList(lastEcpm, selectDx, "data_inter");
                    posIdLog.append("---");
                    posIdsNatives = buildPosIdList(lastEcpm, selectDx, "data_native");
                }
                reportState(2);
            } else {
                Log.i("auto ============================ select new");
                float showRate = 0.0f;
                // 如果展示次数大于0，并且尝试展示次数大于0，则计算展示率
                if (showCount != 0 && tryShowCount != 0) {
                    // Example: 3 shows out of 5 tries give 60; the cap keeps the rate at 100 when
                    // shows exceed tries.
                    showRate = Math.min((showCount * 100.0f / (tryShowCount * 1.0f)), 100.0f);
                }
                Log.d("auto show rate ===================== " + showRate);

                float ecpm = 0.0f;
                // 如果cpm大于0，并且展示次数大于0，则计算ecpm
                if (cpmTotal != 0 && showCount != 0) {
                    // Average revenue scaled by 1000. Example: 0.006 total over 3 shows gives 2.0;
                    // no shows give 0.
                    ecpm = cpmTotal * 1000.0f / (showCount * 1.0f);
                }
                Log.d("auto ecpm real ===================== " + ecpm);

                if (selectCount == 0 && ecpm > 0) {
                    lastEcpm = ecpm;
                }

                // 初始化dx，如果展示率大于70，移动大小为moveUp，如果展示率小于40，移动大小为-2，如果展示率大于40小于60，移动大小为-1，否则为0
                int dx = 0;
                // A rate from 60 up to 70 keeps dx at 0. dx is added to the matched band index,
                // clamped at 0, so a negative value moves to earlier bands.
                if (showRate >= 70) {
                    dx = moveUp;
                    Log.d("auto ===================== move size : " + moveUp);
                } else if (showRate >= 0 && showRate < 40) {
                    dx = -2;
                } else if (showRate >= 40 && showRate < 60) {
                    dx = -1;
                }
                Log.i("auto ============================ dx : " + dx);

                // 如果原生插第一，先选原生，再按首个索引的ecpm选插屏
                if (firstNative) {
                    firstIndex = 0;
                    posIdsNatives = buildPosIdList(ecpm, dx, "data_native");
                    posIdLog.append("---");
                    float firstEcpm = getFirstEcpm(firstIndex + moveFirst);
                    posIdsInters = buildPosIdList(firstEcpm, 0, "data_inter");
                } else {
                    posIdsInters = buildPosIdList(ecpm, dx, "data_inter");
                    posIdLog.append("---");
                    posIdsNatives = buildPosIdList(ecpm, dx, "data_native");
                }

                // A selection is committed only if some id was found; otherwise the counters stay,
                // selectCount stays unchanged, and the next call measures again.
                if (posIdsInters.size() > 0 || posIdsNatives.size() > 0) {
                    selectDx = dx;
                    StoreUtils.putInt(activity, "AUTO_SELECT_DX", dx);

                    lastEcpm = ecpm;
                    StoreUtils.putFloat(activity, "AUTO_LAST_ECPM", ecpm);

                    selectCount += 1;
                    StoreUtils.putInt(activity, "AD_SELECT_COUNT", selectCount);

                    reportState(1);

                    // 重置数据
                    resetData();
                }
            }

            // 如果插屏posId大于0，则重置插屏posId
            if (posIdsInters.size() > 0) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < posIdsInters.size(); i++) {
                    String posId = posIdsInters.get(i);
                    builder.append(posId).append(i == posIdsInters.size() - 1 ? "" : ";");
                }
                Log.d("auto =========================================== reset inters posIds : " + builder);
                if (!TextUtils.isEmpty(builder.toString())) {
                    data.put("AUTO_INTER_VIDEO_POS_ID", builder.toString());
                }
            }
            // 如果原生posId大于0，则重置原生posId
            if (posIdsNatives.size() > 0) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < posIdsNatives.size(); i++) {
                    String posId = posIdsNatives.get(i);
                    builder.append(posId).append(i == posIdsNatives.size() - 1 ? "" : ";");
                }
                Log.d("auto =========================================== reset native posIds : " + builder);
                if (!TextUtils.isEmpty(builder.toString())) {
                    data.put("AUTO_NATIVE_INTERS_POS_ID", builder.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 初始化
    public void init(Activity activity) {
        Log.d("auto ===================== init");
        this.activity = activity;
        remoteOpen = StoreUtils.getInt(activity, "AD_AUTO_OPEN", 0);
        Log.d("auto ===================== auto remote:" + remoteOpen);
        if (remoteOpen == 2) {
            return;
        }
        reportEnabled = StoreUtils.getBoolean(activity, "AD_AUTO_REPORT", false); // 是否上报
        firstNative = StoreUtils.getBoolean(activity, "AD_AUTO_FIRST", false); // 是否原生插第一
        moveFirst = StoreUtils.getInt(activity, "AD_AUTO_MOVE_FIRST", 0); // 原生插第一后移动
        userChangeData = StoreUtils.getString(activity, "AUTO_USER_CHANGE"); // 用户变更数据
        downUpConfig = StoreUtils.getString(activity, "AD_AUTO_DOWNUP"); // 上拉下去
        moveUp = StoreUtils.getInt(activity, "AD_AUTO_MOVEUP", 0); // 上移
        jumpUp = StoreUtils.getInt(activity, "AD_AUTO_JUMPUP", 0); // 上跳
        selectCount = StoreUtils.getInt(activity, "AD_SELECT_COUNT", 0); // 选信计数
        // Runs before tryShowCount, showCountTotal and onlineDuration are read below, so
        // shouldShow sees their in-memory values at this point.
        newUser = shouldShow(); // 是否是新用户
        initTime = System.currentTimeMillis(); // 初始化时间
        onlineDuration = StoreUtils.getLong(activity, "AUTO_USER_DURATION", 0); // 在线时长
        Log.d("auto ===================== downup:" + downUpConfig);
        Log.d("auto ===================== moveup:" + moveUp);
        Log.d("auto ===================== jumpup:" + jumpUp);
        Log.d("auto ===================== init is new user:" + newUser);
        Log.d("auto ===================== user change:" + userChangeData);
        Log.d("auto ===================== user online:" + onlineDuration / 1000);
        tryShowCount = StoreUtils.getInt(activity, "TRY_SHOW_COUNT", 0); // 尝试展示次数
        showCount = StoreUtils.getInt(activity, "AUTO_SHOW_COUNT", 0); // 展示次数
        showCountTotal = StoreUtils.getInt(activity, "AUTO_SHOW_TOTAL", 0); // 展示总次数
        cpmTotal = StoreUtils.getFloat(activity, "AUTO_CPM_TOTAL", 0); // cpm总大小
        lastEcpm = StoreUtils.getFloat(activity, "AUTO_LAST_ECPM", 0); // ecpm最后值
        selectDx = StoreUtils.getInt(activity, "AUTO_SELECT_DX", 0); // 选信dx
        Log.d("auto try show count ===================== " + tryShowCount);
        Log.d("auto show count ===================== " + showCount);
        Log.d("auto show total ===================== " + showCountTotal);
        Log.d("auto cpm all ===================== " + String.format("%.10f", cpmTotal));
        Log.d("auto ecpm last ===================== " + String.format("%.3f", lastEcpm));
        Log.d("auto select dx ===================== " + selectDx);
    }

    // 配置
    public void onRemoteConfig(JSONObject data) {
        if (data == null) {
            return;
        }
        if (data.has("ad_auto_open")) {
            boolean autoOn = data.optBoolean("ad_auto_open");
            enabled = remoteOpen != 0 ? remoteOpen != 2 : autoOn; // 本地开关非0时由其是否为2决定，否则取远程配置
        }
        if (enabled && data.has("ad_local_data")) {
            localDataStr = data.optString("ad_local_data");
            if (TextUtils.isEmpty(localDataStr)) {
                enabled = false;
                return;
            }
            parseLocalData();
        }
        Log.i("auto ===================== flag:" + enabled);
        if (enabled) {
            // A stored downup value takes priority; the remote one is used and persisted only when
            // none is stored.
            if (TextUtils.isEmpty(downUpConfig) && data.has("ad_local_downup")) {
                downUpConfig = data.optString("ad_local_downup");
                Log.d("auto ===================== local downup:" + downUpConfig);
                StoreUtils.putString(activity, "AD_AUTO_DOWNUP", downUpConfig);
            }

            if (data.has("ad_low_inters")) {
                lowInterPosIds = data.optString("ad_low_inters");
                Log.d("auto ===================== low inter posIds:" + lowInterPosIds);
            }
            if (data.has("ad_low_natives")) {
                lowNativePosIds = data.optString("ad_low_natives");
                Log.d("auto ===================== low native posIds:" + lowNativePosIds);
            }

            // 选择位置ID
            selectPosIds(data);
        }
    }

    // 保存配置
    public void saveConfig(JSONObject config, JSONObject data) {
        try {
            Iterator<String> iterator = config.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                boolean needSave = false;
                if (key.contains("ad_auto_open")) {
                    remoteOpen = config.optInt(key);
                    StoreUtils.putInt(activity, "AD_AUTO_OPEN", remoteOpen);
                    needSave = true;
                }
                if (key.contains("ad_auto_report")) {
                    reportEnabled = config.optBoolean(key);
                    StoreUtils.putBoolean(activity, "AD_AUTO_REPORT", reportEnabled);
                    needSave = true;
                }
                if (key.contains("ad_auto_downup")) {
                    String downUp = config.optString(key);
                    if (!downUp.equals(downUpConfig)) {
                        downUpConfig = config.optString(key);
                        StoreUtils.putString(activity, "AD_AUTO_DOWNUP", downUpConfig);
                    }
                    needSave = true;
                }
                if (key.contains("ad_auto_moveup")) {
                    if (config.optInt(key) != moveUp) {
                        moveUp = config.optInt(key);
                        StoreUtils.putInt(activity, "AD_AUTO_MOVEUP", moveUp);
                    }
                    needSave = true;
                }
                if (key.contains("ad_auto_jumpup")) {
                    if (config.optInt(key) != jumpUp) {
                        jumpUp = config.optInt(key);
                        StoreUtils.putInt(activity, "AD_AUTO_JUMPUP", jumpUp);
                    }
                    needSave = true;
                }
                // Taken only when no value is stored yet, so the first received user-change rule
                // stays fixed.
                if (TextUtils.isEmpty(userChangeData) && key.contains("auto_user_change")) {
                    userChangeData = config.optString(key);
                    StoreUtils.putString(activity, "AUTO_USER_CHANGE", userChangeData);
                    needSave = true;
                }
                if (key.contains("ad_auto_first")) {
                    firstNative = config.optBoolean("ad_auto_first");
                    StoreUtils.putBoolean(activity, "AD_AUTO_FIRST", firstNative);
                    needSave = true;
                }
                if (key.contains("ad_auto_move_first")) {
                    moveFirst = config.optInt("ad_auto_move_first");
                    StoreUtils.putInt(activity, "AD_AUTO_MOVE_FIRST", moveFirst);
                    needSave = true;
                }
                if (needSave) {
                    data.put(key, config.getString(key));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取第一个ecpm
    public final float getFirstEcpm(int index) {
        float ecpm = 0;
        try {
            JSONArray bands = localData.optJSONArray("data_inter");
            if (bands != null) {
                String ecpmStr = bands.getJSONObject(index).getString("ecpm");
                String[] arr = ecpmStr.split("-");
                ecpm = Float.parseFloat(arr[0]);
                Log.i("auto =================================== first ecpm:" + ecpm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ecpm;
    }

    // 构建位置ID列表
    public final List<String> buildPosIdList(float ecpm, int dx, String key) {
        List<String> posIds = new ArrayList<>();
        try {
            JSONArray bands = localData.optJSONArray(key);
            if (bands != null) {
                Log.i("auto =================================== select posId size:" + bands.length() + ", type:" + key);
                for (int i = 0; i < bands.length(); i++) {
                    JSONObject data = bands.getJSONObject(i);
                    String ecpmStr = data.getString("ecpm");
                    String[] arr = ecpmStr.split("-");
                    float ecpmMin = Float.parseFloat(arr[0]);
                    float ecpmMax = Float.parseFloat(arr[1]);
                    if (ecpm >= ecpmMin && ecpm < ecpmMax) {
                        Log.i("auto =================================== find index:" + (i + 1));
                        int bandIndex = Math.max(i + dx, 0);
                        Log.i("auto =================================== real index:" + (bandIndex + 1));
                        if (!TextUtils.isEmpty(downUpConfig)) {
                            // downUpConfig is "down;up". Example: bandIndex 3, "2;2", jumpUp 1 and ten
                            // bands add indexes 7, 5, 3, 2, 1 in that order, then the low ids, and
                            // posIdLog gets "86432I" for interstitials.
                            String[] dxArr = downUpConfig.split(";");
                            int dxDown = Integer.parseInt(dxArr[0]);
                            for (int j = dxDown; j > 0; j--) {
                                int index = bandIndex + j * (1 + jumpUp); // 下拉位置，按跳跃间隔向后取
                                if (index < bands.length()) {
                                    JSONObject item = bands.getJSONObject(index);
                                    posIds.add(item.getString("posid"));
                                    posIdLog.append(index + 1);
                                }
                                // 如果是原生，并且firstNative为true，并且firstIndex为0
                                if (key.contains("data_native") && firstNative && firstIndex == 0) {
                                    firstIndex = index + dxDown + 1;
                                    Log.i("auto =================================== first index:" + firstIndex);
                                }
                            }
                            // Makes sure the low ids are added exactly once: just before band 0's
                            // id when band 0 is reached, otherwise at the end.
                            boolean added = false;
                            // 如果bandIndex为0，添加lowInterPosIds或lowNativePosIds
                            if (bandIndex == 0) {
                                addLowPosIds(key, posIds);
                                added = true;
                            }
                            // 添加当前位置ID
                            posIds.add(bands.getJSONObject(bandIndex).getString("posid"));
                            posIdLog.append(bandIndex + 1);
                            int dxUp = Integer.parseInt(dxArr[1]);
                            // 添加上拉位置ID
                            for (int j = 0; j < dxUp; j++) {
                                int index = bandIndex - (j + 1);
                                if (index >= 0) {
                                    if (index == 0) { // 到达首位时加入低级posId
                                        addLowPosIds(key, posIds);
                                        added = true;
                                    }
                                    JSONObject item = bands.getJSONObject(index);
                                    posIds.add(item.getString("posid"));
                                    posIdLog.append(index + 1);
                                }
                            }
                            // 添加低posId
                            if (!added) {
                                addLowPosIds(key, posIds);
                            }
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            posIds.clear();
        }
        return posIds;
    }

    // 构建上报数据
    public final String buildReportData(int state) {
        StringBuilder builder = new StringBuilder();
        builder.append("isNewUser:").append(newUser); // 是否是新用户
        builder.append(",state:").append(state); // 状态
        builder.append(",sram:").append(BaseUtils.getAvailableMemory(activity)); // 可用内存
        builder.append(",select:").append(selectCount); // 选信
        builder.append(",jump:").append(jumpUp); // 上跳
        builder.append(",tryShowCnt:").append(tryShowCount); // 尝试展示
        builder.append(",showCnt:").append(showCount); // 展示
        builder.append(",showCntAll:").append(showCountTotal); // 展示总
        builder.append(",cpmTotal:").append(cpmTotal); // cpm总
        builder.append(",ecpmLast:").append(lastEcpm); // ecpm最后值
        builder.append(",selectDx:").append(selectDx); // 选信dx
        builder.append(",posIds:").append(posIdLog.toString()); // 选中的posId
        return builder.toString();
    }

    // 添加低级广告
    public final void addLowPosIds(String key, List<String> posIds) {
        // 添加低级插屏或原生ID
        if (key.equals("data_inter")) {
            if (!TextUtils.isEmpty(lowInterPosIds)) {
                String[] arr = lowInterPosIds.split(";");
                posIds.addAll(Arrays.asList(arr));
                posIdLog.append("I");
            }
        } else {
            if (!TextUtils.isEmpty(lowNativePosIds)) {
                String[] arr = lowNativePosIds.split(";");
                posIds.addAll(Arrays.asList(arr));
                posIdLog.append("N");
            }
        }
    }

    // 更新网络状态
    public void updateNetworkState(String message) {
        networkAvailable = (activity == null || BaseUtils.getIsNetworkAvailable(activity))
                && !message.contains("connecting to ad server") && !message.contains("Network error");
    }

    // 尝试展示
    public void onTryShow() {
        if (enabled && networkAvailable) {
            tryShowCount += 1;
            if (activity != null) {
                StoreUtils.putInt(activity, "TRY_SHOW_COUNT", tryShowCount);
            }
        }
        Log.d("auto ===================== try show : " + tryShowCount);
    }

    // 广告展示
    public void onAdShow(double revenue) {
        if (enabled && revenue > 0) {
            showCount += 1;
            showCountTotal += 1;
            if (activity != null) {
                StoreUtils.putInt(activity, "AUTO_SHOW_COUNT", showCount);
                StoreUtils.putInt(activity, "AUTO_SHOW_TOTAL", showCountTotal);
            }
            cpmTotal += revenue;
            StoreUtils.putFloat(activity, "AUTO_CPM_TOTAL", cpmTotal);
        }
        Log.d("auto ===================== show : " + showCount);
        Log.d("auto cpm ===================== total:" + cpmTotal + ", revenue:" + String.format("%.10f", revenue));
    }
}
