/* Stand-in for the fineboost data agent's RegionCallback: the answer to a region lookup. */
package com.fineboost.sdk.dataacqu.listener;

public interface RegionCallback {
    void onRegSuccess(String code);

    void onRegFailed(String msg);
}
