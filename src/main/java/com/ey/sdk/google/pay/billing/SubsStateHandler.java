/*
 * Ends a subscription query. Success defers the report by four seconds through a SubsStateNotifier
 * on the context's executor, which compares productStatus with the owned ids and then clears
 * querying. Failure reports "sub" as false at once, only for a cb game with a channel listener,
 * and clears querying.
 */
package com.ey.sdk.google.pay.billing;

import java.util.concurrent.TimeUnit;

public final class SubsStateHandler {
    public SubsStateHandler(SubsQuery subsQuery) {
        this.subsQuery = subsQuery;
    }

    public final SubsQuery subsQuery;

    /**
     * 通知订阅查询结果
     */
    public void notifySubsState(boolean isSuccess) {
        if (isSuccess) {
            subsQuery.context.executor.schedule(new SubsStateNotifier(this), 4L, TimeUnit.SECONDS);
        } else {
            InAppProductQuery context = subsQuery.context;
            if (context.googlePay.getChannelListener() != null && context.isCbGame) {
                LogUtil.log("onQueryResultForSubsState=" + false);
                context.googlePay.getChannelListener().onQueryResult("sub", false);
            }
            context.querying = false;
        }
    }
}
