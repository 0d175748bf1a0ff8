/*
 * Parses one rule definition from a JSON string. "s" equal to "Y" sets enabled, "e" lists event
 * names, and "l" and "t" hold the filter and pass condition groups. Each group list is an array of
 * arrays of condition objects. It becomes a list of RuleCondition lists, the shape
 * RuleEvaluator.matchRules takes.
 */
package com.data.link.sdk.report.cache;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 规则集
 */
public final class RuleSet {
    public final boolean enabled;
    public final ArrayList<String> eventNames;
    public final ArrayList<List> filterRules;
    public final ArrayList<List> passRules;

    public RuleSet(String json) throws JSONException {
        JSONObject rule = new JSONObject(json);

        // 是否启用规则
        String state = rule.optString("s");
        // Any value other than exactly "Y", including a missing key, leaves the rule disabled.
        this.enabled = state.equals("Y");

        // 事件名列表
        this.eventNames = new ArrayList<String>();
        JSONArray eventNames = rule.optJSONArray("e");
        Logger.logIfEnabled(Log.DEBUG, "rule --------------------------------- dis:"+eventNames);
        if (eventNames != null) {
            for (int i = 0; i < eventNames.length(); i += 1) {
                this.eventNames.add(eventNames.getString(i));
            }
        }

        // A missing "l" or "t" yields an empty list, which matchRules treats as a match.
        this.filterRules = parseConditions("filter", rule.optJSONArray("l"));
        this.passRules = parseConditions("pass", rule.optJSONArray("t"));
    }

    /**
     * 解析规则条件
     *
     * @param type          规则类型（filter/pass）
     * @param conditionData 条件数据
     * @return 解析后的规则列表
     * @throws JSONException JSON解析异常
     */
    public static ArrayList parseConditions(String type, JSONArray conditionData) throws JSONException {
        ArrayList<List> rules = new ArrayList<List>();

        if (conditionData != null) {
            for (int i = 0; i < conditionData.length(); i += 1) {
                // Every element must itself be an array and each inner element an object;
                // otherwise getJSONArray or getJSONObject throws JSONException and the whole
                // constructor fails. An empty inner array becomes an empty group.
                JSONArray behaviors = conditionData.getJSONArray(i);
                Logger.logIfEnabled(Log.DEBUG, "rule --------------------------------- type:"+ type + ", data:"+behaviors);

                ArrayList<RuleCondition> group = new ArrayList<RuleCondition>();

                for (int j = 0; j < behaviors.length(); j += 1) {
                    JSONObject behavior = behaviors.getJSONObject(j);
                    group.add(new RuleCondition(behavior));
                }

                rules.add(group);
            }
        }

        return rules;
    }
}
