/*
 * Holds one parsed rule condition: the property key from "k", its source type from "t", an
 * operator code from "o" and the operand list from "v".
 */
package com.data.link.sdk.report.cache;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 规则条件
 */
public final class RuleCondition {
    public final String key;
    public final String propsType;
    public final int operator;
    public final ArrayList values;

    public RuleCondition(JSONObject behavior) throws JSONException {
        this.key = behavior.optString("k");
        this.propsType = behavior.optString("t");

        // An absent, null or unknown "o" makes parseOperator throw, so the operator falls back to
        // 1, which is EQ.
        int operator = 1;
        try {
            operator = RuleOperator.parseOperator(behavior.optString("o"));
        } catch (Exception ignore) { }
        this.operator = operator;

        this.values = new ArrayList();
        JSONArray values = behavior.optJSONArray("v");
        // A missing "v" leaves values empty, so comparison operators then see a null operand.
        if (values != null) {
            for (int i = 0; i < values.length(); i += 1) {
                this.values.add(values.get(i));
            }
        }
    }
}
