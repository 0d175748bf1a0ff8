/*
 * Evaluates rule groups against two property maps: a list of groups matches when any one group has
 * all its conditions true. Each condition takes its value from the event map for type "E" or the
 * user map for "U", and uses -1 otherwise. It then applies its operator code against the
 * condition's values through compareValues. compareValues compares numerically when both sides
 * parse as numbers, and as strings otherwise.
 */
package com.data.link.sdk.report.cache;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * 规则处理器
 */
public abstract class RuleEvaluator {

    /**
     * 检查是否匹配规则
     *
     * @param type   规则类型
     * @param ruleConditions 规则数组（OR条件组，每个组内AND条件）
     * @param eData     事件数据字段
     * @param pData     用户数据字段
     * @return true表示匹配，false表示不匹配
     */
    public static boolean matchRules(String type,
                             ArrayList<List> ruleConditions,
                             HashMap eData,
                             HashMap pData) {
        // 空规则默认匹配
        if (ruleConditions.isEmpty()) return true;

        // OR条件组：任意一组全部满足即为true
        for (List<RuleCondition> group : ruleConditions) {
            // An empty group counts as a match at once, and later groups are not checked.
            if (group.isEmpty()) return true;

            // AND条件：组内所有条件都需满足
            boolean allMatch = true;
            for (RuleCondition condition : group) {
                // 操作符名称，仅用于日志
                String operatorName;
                // This switch only names the operator for the log line; the matching switch below
                // uses the same codes.
                switch (condition.operator) {
                    case 1:
                        operatorName = "EQ";
                        break;
                    case 2:
                        operatorName = "NE";
                        break;
                    case 3:
                        operatorName = "GT";
                        break;
                    case 4:
                        operatorName = "GE";
                        break;
                    case 5:
                        operatorName = "LT";
                        break;
                    case 6:
                        operatorName = "LE";
                        break;
                    case 7:
                        operatorName = "IN";
                        break;
                    case 8:
                        operatorName = "NIN";
                        break;
                    case 9:
                        operatorName = "NL";
                        break;
                    case 10:
                        operatorName = "NNL";
                        break;
                    case 11:
                        operatorName = "BTN";
                        break;
                    default:
                        operatorName = "null";
                        break;
                }
                Logger.logIfEnabled(Log.INFO, "rule --------------------------------- condition type:"+ type
                        +", key:" + condition.key +", props type:" + condition.propsType + ", value:"+ condition.values + ", operate:" + operatorName);

                String fieldType = condition.propsType;
                if(fieldType == null) fieldType = "";

                // 获取字段值
                Object actualValue = null;
                // Keys match exactly. A key absent from the map gives null, and compareValues
                // returns -1 for null, so EQ, GT and GE fail while NE, LT and LE hold.
                if ("E".equals(fieldType)) {
                    actualValue = eData.get(condition.key);
                } else if ("U".equals(fieldType)) {
                    actualValue = pData.get(condition.key);
                } else {
                    // For an unknown source type the constant -1 is compared; for example, GT 0
                    // fails and LT 0 holds.
                    actualValue = -1;
                }

                // 获取基准值（从数组中取第一个）
                ArrayList baseValues = condition.values;
                // The comparison operators use only this first value, while IN, NIN and BTN read
                // the whole list.
                Object baseValue = getFirstValue(baseValues);

                boolean ok;

                // 根据操作符判断
                switch (condition.operator) {
                    case 1: // EQ
                        ok = compareValues(actualValue, baseValue) == 0;
                        break;
                    case 2: // NE
                        ok = compareValues(actualValue, baseValue) != 0;
                        break;
                    case 3: // GT
                        ok = compareValues(actualValue, baseValue) > 0;
                        break;
                    case 4: // GE
                        ok = compareValues(actualValue, baseValue) >= 0;
                        break;
                    case 5: // LT
                        ok = compareValues(actualValue, baseValue) < 0;
                        break;
                    case 6: // LE
                        ok = compareValues(actualValue, baseValue) <= 0;
                        break;
                    case 7: // IN
                        // contains uses equals, so the types must match: an Integer 5 does not
                        // equal a Long 5 or the string "5", unlike the numeric parsing in
                        // compareValues.
                        ok = baseValues != null && baseValues.contains(actualValue);
                        break;
                    case 8: // NIN
                        ok = baseValues == null || !baseValues.contains(actualValue);
                        break;
                    case 9: // NL
                        // NL holds for null, blank strings and empty collections. Other values,
                        // including 0 and false, do not count as empty.
                        ok = actualValue == null ||
                                (actualValue instanceof String && ((String) actualValue).trim().isEmpty()) ||
                                (actualValue instanceof Collection && ((Collection) actualValue).isEmpty());
                        break;
                    case 10: // NNL
                        ok = !(actualValue == null ||
                                (actualValue instanceof String && ((String) actualValue).trim().isEmpty()) ||
                                (actualValue instanceof Collection && ((Collection) actualValue).isEmpty()));
                        break;
                    case 11: // BTN
                        // The bounds are inclusive and at least two values are needed. Example:
                        // with values [10, 20] and actual "15", 15.0 is at least 10 and at most
                        // 20, so the condition holds. Values beyond the second are ignored.
                        ok = baseValues != null && baseValues.size() >= 2 &&
                                compareValues(actualValue, baseValues.get(0)) >= 0 &&
                                compareValues(actualValue, baseValues.get(1)) <= 0;
                        break;
                    default:
                        ok = false;
                }

                // The first failing condition ends the group, and the remaining conditions are
                // neither evaluated nor logged.
                if (!ok) {
                    allMatch = false;
                    break;
                }
            }

            // 如果当前组全部满足，返回true
            if (allMatch) {
                return true;
            }
        }

        // 所有组都不满足
        return false;
    }

    /**
     * 从数组中获取第一个值
     *
     * @param values 值数组
     * @return 第一个值，如果数组为空则返回null
     */
    public static Object getFirstValue(ArrayList values) {
        if (values == null || values.isEmpty()) {
            return null;
        }
        return values.get(0);
    }

    /**
     * 比较两个值的大小
     *
     * @param actualValue 实际值
     * @param baseValue   基准值
     * @return 0表示相等，负数表示actual < base，正数表示actual > base；任一为null时返回-1
     */
    public static int compareValues(Object actualValue, Object baseValue) {
        // Null on either side returns -1, so null never equals anything, including another null.
        if (actualValue == null || baseValue == null) {
            return -1;
        }

        try {
            // 尝试转换为数字比较
            Double actualNum = Double.parseDouble(actualValue.toString());
            Double baseNum = Double.parseDouble(baseValue.toString());
            return actualNum.compareTo(baseNum);
        } catch (NumberFormatException e) {
            // 非数字则按字符串比较
            return actualValue.toString().compareTo(baseValue.toString());
        }
    }

}
