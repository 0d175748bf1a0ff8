/* Stand-in for the fineboost data agent's ReportCallback: told when the agent's init has finished. */
package com.fineboost.sdk.dataacqu.listener;

public abstract class ReportCallback {
    protected abstract void onFinish();
}
