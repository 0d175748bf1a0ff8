/*
 * Holds a fixed table from full property names to short aliases, each an underscore and one
 * letter, filled once when the class loads. The table covers both double-underscore system keys
 * and plain business keys.
 */
package com.data.link.sdk.report.cache;

import java.util.HashMap;

/**
 * 属性键名到简写的映射
 */
public abstract class PropertyKeys {

    /**
     * Every alias is distinct, running _a to _z and then _A to _W, so each alias maps back to
     * exactly one full name. A new entry needs an unused alias such as _X. Because the map is
     * public and mutable, any later put changes it for every reader.
     */
    public static final HashMap<String, String> keyAliases = new HashMap<>();

    static {
        // Insertion order has no effect, since HashMap keeps no order; only the pairings matter.
        keyAliases.put("__app_id", "_a");
        keyAliases.put("__guest_id", "_b");
        keyAliases.put("__user_id", "_c");
        keyAliases.put("__time_zone", "_d");
        keyAliases.put("__game_code", "_e");
        keyAliases.put("__game_version", "_f");
        keyAliases.put("__package_name", "_g");
        keyAliases.put("__sdk_version", "_h");
        keyAliases.put("__device_model", "_i");
        keyAliases.put("__device_manufacturer", "_j");
        keyAliases.put("__device_type", "_k");
        keyAliases.put("__screen_height", "_l");
        keyAliases.put("__screen_width", "_m");
        keyAliases.put("__os_name", "_n");
        keyAliases.put("__os_version", "_o");
        keyAliases.put("__network_type", "_p");
        keyAliases.put("__language", "_q");
        keyAliases.put("__app_store", "_r");
        keyAliases.put("__session_id", "_s");
        keyAliases.put("__active_days", "_t");
        keyAliases.put("__region", "_u");
        keyAliases.put("__first_start_time", "_v");
        keyAliases.put("__first_app_version", "_w");
        keyAliases.put("__first_user_region", "_x");
        keyAliases.put("__first_app_store", "_y");
        keyAliases.put("event_country", "_z");
        keyAliases.put("event_version", "_A");
        keyAliases.put("time_intersshow_after_inters_newuser", "_B");
        keyAliases.put("time_intersshow_after_inters_olduser", "_C");
        keyAliases.put("num_intersshow_newuser", "_D");
        keyAliases.put("num_intersshow_olduser", "_E");
        keyAliases.put("ad_native_inters_style", "_F");
        keyAliases.put("num_inter_first_newuser", "_G");
        keyAliases.put("native_first_show", "_H");
        keyAliases.put("native_inout_style", "_I");
        keyAliases.put("native_inout_ctrl", "_J");
        keyAliases.put("auto_user_change", "_K");
        keyAliases.put("ad_auto_open", "_L");
        keyAliases.put("ad_auto_downup", "_M");
        keyAliases.put("ad_auto_moveup", "_N");
        keyAliases.put("ad_auto_jumpup", "_O");
        keyAliases.put("ad_report_ctrl", "_P");
        keyAliases.put("num_intersshow_after_inters_newuser", "_Q");
        keyAliases.put("num_intersshow_after_inters_olduser", "_R");
        keyAliases.put("ad_user_change_control", "_S");
        keyAliases.put("user_gaid", "_T");
        keyAliases.put("system_runtime_memory", "_U");
        keyAliases.put("ad_network", "_V");
        keyAliases.put("__first_user_ip", "_W");
    }
}
