/*
 * Maps the operator names EQ through BTN to codes 1 to 11, the codes RuleEvaluator switches on.
 * Matching is exact and case-sensitive.
 */
package com.data.link.sdk.report.cache;

/**
 * 规则操作符解析（EQ=1 … BTN=11）
 */
public abstract class RuleOperator {

    public static int parseOperator(String s) {
        // Null and unknown names both throw, and RuleCondition catches either one to default to
        // EQ.
        if (s == null) throw new NullPointerException("Name is null");
        if (s.equals("EQ")) return 1;
        if (s.equals("NE")) return 2;
        if (s.equals("GT")) return 3;
        if (s.equals("GE")) return 4;
        if (s.equals("LT")) return 5;
        if (s.equals("LE")) return 6;
        if (s.equals("IN")) return 7;
        if (s.equals("NIN")) return 8;
        if (s.equals("NL")) return 9;
        if (s.equals("NNL")) return 10;
        if (s.equals("BTN")) return 11;

        throw new IllegalArgumentException("No enum constant com.data.link.sdk.model.RuleModel.RuleOperator." + s);
    }

}
