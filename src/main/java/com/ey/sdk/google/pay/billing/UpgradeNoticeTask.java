/*
 * Runnable that shows a long toast asking the user to upgrade the Google Play Store.
 */
package com.ey.sdk.google.pay.billing;

import android.widget.Toast;

import com.ey.sdk.google.pay.GooglePay;

/**
 * 通知用户升级 google play store
 */
public final class UpgradeNoticeTask implements Runnable {

    public final GooglePay googlePay;

    public UpgradeNoticeTask(GooglePay googlePay) {
        this.googlePay = googlePay;
    }

    @Override
    public void run() {
        // Without an activity there is no context for the toast, so nothing is shown.
        if (googlePay.activity == null) {
            return;
        }
        String toast = "Please upgrade Google Play Store to the latest version.";
        Toast.makeText(googlePay.activity, toast, Toast.LENGTH_LONG).show();
    }
}
