/*
 * Admob plugin entry point: it builds the ad object for each format and starts the Google Mobile
 * Ads SDK. init must run before onCreate, because onCreate passes the appId that init reads to the
 * SDK. onCreate initializes the SDK on a new thread. Once the SDK calls back, it logs each
 * adapter's status and reports success to adInitListener. In debug mode it also opens the ad
 * inspector.
 */
package com.ey.sdk.ad.admob;

import android.app.Activity;
import android.content.Context;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.plugins.ad.IBAd;
import com.ey.sdk.base.plugins.ad.base.IBBaseAd;
import com.ey.sdk.base.plugins.ad.cons.AdInstType;
import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.initialization.AdapterStatus;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;

import java.util.Map;

import org.json.JSONObject;

public class AdmobAd extends IBAd {

	private boolean debugMode = false;
	private String appId;

	@Override
	public IBBaseAd getBaseAd(AdInstType adInstType) {
		// Native and NativeInters share one implementation, and any other type gets null.
		switch (adInstType) {
			case Banner:
				return new AdmobBannerAd();
			case IntersVideo:
				return new AdmobInterstitialAd();
			case Reward:
				return new AdmobRewardAd();
			case Native:
			case NativeInters:
				return new AdmobNativeAd();
		}
		return null;
	}

	@Override
	public void init(Context context, JSONObject params) {
		// The Google manifest key wins over admob_app_id when both are present. With neither key,
		// appId stays null.
		if (params != null && params.has("com.google.android.gms.ads.APPLICATION_ID")) {
			appId = params.optString("com.google.android.gms.ads.APPLICATION_ID");
		}
		else if(params != null && params.has("admob_app_id")) {
			appId = params.optString("admob_app_id");
		}
		if (params != null && params.has("isDebug")) {
			debugMode = params.optBoolean("isDebug");
		}
		Log.d("admob ==================================== debug:" + debugMode + ", appId:" + appId);
	}

	@Override
	public void onCreate(Activity activity) {
		long startTime = System.currentTimeMillis();
		Thread thread = new Thread(() -> {
			MobileAds.initialize(
					activity,
					new InitializationConfig.Builder(appId).build(),
					initializationStatus -> {
						Map<String, AdapterStatus> statusMap =
								initializationStatus.getAdapterStatusMap();
						for (String adapterClass : statusMap.keySet()) {
							AdapterStatus status = statusMap.get(adapterClass);
							if (status != null) {
								Log.d(
										String.format(
												"Adapter name: %s, Description: %s, Latency: %d",
												adapterClass,
												status.getDescription(),
												status.getLatency()));
							}
						}
						// Counts whole seconds, truncated: a start that takes 2500 ms logs 2.
						long initTime = (System.currentTimeMillis() - startTime) / 1000;
						Log.i("admob ==================================== init time:" + initTime);
						// Success is reported without checking the adapter statuses. The inspector
						// below only logs an error code.
						adInitListener.onInitResult(true);
						if (debugMode) {
							MobileAds.openAdInspector(
									error -> {
										if (error != null) {
											Log.i("admob ==================================== init error:" + error.getCode());
										}
									});
						}
					});
		});
		thread.start();
	}
}
