package com.ey.sdk.google.pay.billing;

/**
 * 延迟通知订阅查询结果
 */
public final class SubsStateNotifier implements Runnable {

    public final SubsStateHandler stateHandler;

    public SubsStateNotifier(SubsStateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    @Override
    public void run() {
        // True when productStatus holds at least as many entries as the owned inapp and subs ids
        // combined. With nothing owned this is always true.
        boolean isSubs = stateHandler.subsQuery.context.productStatus.length() >= stateHandler.subsQuery.context.ownedInappIds.size() + stateHandler.subsQuery.context.ownedSubsIds.size();
        InAppProductQuery context = stateHandler.subsQuery.context;
        if (context.googlePay.getChannelListener() != null && context.isCbGame) {
            LogUtil.log("onQueryResultForSubsState=" + isSubs);
            context.googlePay.getChannelListener().onQueryResult("sub", isSubs);
        }
        // Cleared on every path, whether or not a result is reported, to end the query.
        context.querying = false;
    }
}
