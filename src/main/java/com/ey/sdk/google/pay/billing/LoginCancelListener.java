/*
 * Cancellation hook for a Google login: when the signal is cancelled, it logs and calls
 * notifyLoginResult on its GoogleLoginHandler owner.
 */
package com.ey.sdk.google.pay.billing;

import static com.ey.sdk.google.pay.billing.LogUtil.log;

import android.os.CancellationSignal;

public final class LoginCancelListener implements CancellationSignal.OnCancelListener {

    public final GoogleLoginHandler owner;

    public LoginCancelListener(GoogleLoginHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel() {
        log("google login canceled");
        owner.notifyLoginResult();
    }
}
