/*
 * Loads and shows Admob interstitials in one of two modes, chosen by the SDKManager preload flag
 * for IntersVideo. Without the flag, load fetches one ad directly and keeps it in interstitialAd.
 * With it, loading goes through AdmobPreload, readiness is read from there, and show takes an ad
 * from that cache. When SDKManager reports interstitial-first, the preload callback records the
 * ResponseInfo of ads from Admob or Meta sources in preloadResponses. pollAd then prefers such
 * ads, and resetAfterShow drops the head of the list once one is shown, so getAdInfo can report
 * the next expected source.
 */
package com.ey.sdk.ad.admob;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.plugins.ad.base.IBBaseAd;
import com.ey.sdk.base.plugins.ad.cons.AdInstType;
import com.ey.sdk.base.service.SDKManager;
import com.google.android.gms.ads.AdFormat;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AdmobInterstitialAd extends IBBaseAd {
	private InterstitialAd interstitialAd;
	private ResponseInfo responseInfo;

	/**
	 * Raw list of ResponseInfo objects, cast back when read. It stays null until the first
	 * matching preload result arrives.
	 */
	private List preloadResponses;

	public AdmobInterstitialAd() {
	}

	@Override
	public void load(String adUnitId) {
		adPosId = adUnitId;
		if (SDKManager.getInstance().getPreloadFlag(AdInstType.IntersVideo.getAdInstType())) {
			// The loading flag is raised only when the preload cache has no ad for this unit. The
			// callback lowers it in every case.
			if (AdmobPreload.getInstance().isNotHaveAd(adPosId)) {
				loading = true;
			}

			AdmobPreload.getInstance().pushLoadId(AdFormat.INTERSTITIAL, adUnitId, (success, info) -> {
				loading = false;

				if (success) {
					// Admob or Meta results are recorded only when interstitial-first is on.
					// Otherwise any recorded list is emptied.
					if (SDKManager.getInstance().isIntersFirst()) {
						if (isAdmobSource(info) || isMetaSource(info)) {
							Log.d("InterstitialAd AM platform ============================= " + info.getLoadedAdSourceResponseInfo().getName());
							if (preloadResponses == null) {
								preloadResponses = new ArrayList();
							}
							preloadResponses.add(info);
						}
					} else {
						if (preloadResponses != null) {
							Log.d("InterstitialAd AM platform ============================= clear");
							preloadResponses.clear();
						}
					}
				}
			});
		} else {
			Log.d("InterstitialAd load begin. admob posId:" + adPosId);

			loading = true;
			ready = false;

			// Direct mode sends one request per load call, and the ready flag follows its outcome.
			InterstitialAd.load(
					new AdRequest.Builder(adUnitId).build(),
					new AdLoadCallback<InterstitialAd>() {
						@Override
						public void onAdLoaded(InterstitialAd ad) {
							loading = false;
							ready = true;
							interstitialAd = ad;
							responseInfo = interstitialAd.getResponseInfo();

							// Called when an ad has successfully loaded.
							if (targetListener != null) {
								targetListener.onAdReady();
							}
						}

						@Override
						public void onAdFailedToLoad(LoadAdError adError) {
							loading = false;
							ready = false;
							interstitialAd = null;
							responseInfo = null;

							if (targetListener != null) {
								targetListener.onAdFailed("InterstitialAd ad is load fail msg : " + adError.getMessage());
							}
						}
					});
		}
	}

	@Override
	public boolean isReady() {
		// In preload mode the answer comes from the AdmobPreload cache for adPosId, not from the
		// ready field.
		if (SDKManager.getInstance().getPreloadFlag(AdInstType.IntersVideo.getAdInstType()))
			return AdmobPreload.getInstance().isReady(AdFormat.INTERSTITIAL, adPosId);
		else
			return ready;
	}

	@Override
	public void show() {
		if (SDKManager.getInstance().getPreloadFlag(AdInstType.IntersVideo.getAdInstType())) {
			//有缓存
			InterstitialAd adCache = pollAd();
			// When the preload has nothing, interstitialAd keeps whatever it held before, which is
			// null after a show.
			if (adCache != null) {
				interstitialAd = adCache;
			}
		}
		if (interstitialAd != null) {
			responseInfo = interstitialAd.getResponseInfo();

			// The event callback is attached just before show so that this ad's events reach
			// targetListener.
			interstitialAd.setAdEventCallback(
					new InterstitialAdEventCallback() {
						@Override
						public void onAdShowedFullScreenContent() {
							ready = false;
							if (targetListener != null) {
								targetListener.onAdShow();
							}
						}

						@Override
						public void onAdImpression() {
							// Called when an impression is recorded for an ad.
						}

						@Override
						public void onAdDismissedFullScreenContent() {
							// Dismissal and a failed show both report onAdClose and run
							// resetAfterShow, so the caller sees one close in either case.
							revenue = 0.0;
							ready = false;
							if (targetListener != null) {
								targetListener.onAdClose();
							}
							resetAfterShow();
						}

						@Override
						public void onAdFailedToShowFullScreenContent(FullScreenContentError fullScreenContentError) {
							ready = false;
							if (targetListener != null) {
								targetListener.onAdClose();
							}
							resetAfterShow();
						}

						@Override
						public void onAdClicked() {
							// Called when a click is recorded for an ad.
							if (targetListener != null) {
								targetListener.onAdClick();
							}
						}

						@Override
						public void onAdPaid(AdValue adValue) {
							// Converts micros to currency units: 2500000 micros gives 2.5. Revenue
							// is reset to 0.0 on dismissal.
							revenue = adValue.getValueMicros() / 1000000.00;
							if (targetListener != null) {
								targetListener.onAdRevenue(adValue, null);
							}
							Log.i(String.format("InterstitialAd revenue ============================= value:%.10f code:%s", revenue, adValue.getCurrencyCode()));
						}
					});
			interstitialAd.show(mActivity);
		}
	}

	@Override
	public String getAdInfo() {
		try {
			if (adInfoJson == null) {
				adInfoJson = new JSONObject();
			}
			adInfoJson.putOpt("ad_plug_name", "admob");
			adInfoJson.putOpt("ad_revenue", revenue);// 放进去的是数字
			adInfoJson.putOpt("ad_idea", adPosId);
			// Without a current response, the first recorded preload response supplies the channel
			// fields. ad_channel is removed first, so an older value is not left behind when the
			// list is empty.
			if (responseInfo != null) {
				adInfoJson.putOpt("ad_channel", responseInfo.getLoadedAdSourceResponseInfo().getName());
				adInfoJson.putOpt("ad_channel_idea_pos", responseInfo.getLoadedAdSourceResponseInfo().getId());
				adInfoJson.putOpt("ad_display_name", responseInfo.getLoadedAdSourceResponseInfo().getInstanceName());
			} else {
				adInfoJson.remove("ad_channel");
				if (preloadResponses != null && !preloadResponses.isEmpty()) {
					adInfoJson.putOpt("ad_channel", ((ResponseInfo)preloadResponses.get(0)).getLoadedAdSourceResponseInfo().getName());
					adInfoJson.putOpt("ad_channel_idea_pos", ((ResponseInfo)preloadResponses.get(0)).getLoadedAdSourceResponseInfo().getId());
					adInfoJson.putOpt("ad_display_name", ((ResponseInfo)preloadResponses.get(0)).getLoadedAdSourceResponseInfo().getInstanceName());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return adInfoJson.toString();
	}

	private InterstitialAd pollAd() {
		try {
			// With interstitial-first on and a recorded list, up to preloadNum ads are polled, and
			// the first one from an Admob or Meta source is returned. With preloadNum 3 and only
			// the third ad matching, it is returned at index 2. If none matches or an exception is
			// thrown, one more plain poll gives the result, which may be null.
			if (SDKManager.getInstance().isIntersFirst()) {
				if (preloadResponses != null && !preloadResponses.isEmpty()) {
					int preloadNum = SDKManager.getInstance().getPreloadNum(AdInstType.IntersVideo.getAdInstType());
					for (int index = 0; index < preloadNum; index++) {
						InterstitialAd ad = AdmobPreload.getInstance().pollInterstitialAd(adPosId);
						if (ad != null) {
							Log.d("InterstitialAd AM find ============================= index:" + index + ", adSource:" + ad.getResponseInfo().getLoadedAdSourceResponseInfo().getName());
							if (isAdmobSource(ad.getResponseInfo()) || isMetaSource(ad.getResponseInfo())) {
								return ad;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			;
		}
		return AdmobPreload.getInstance().pollInterstitialAd(adPosId);
	}

	private void resetAfterShow() {
		try {
			if (SDKManager.getInstance().getPreloadFlag(AdInstType.IntersVideo.getAdInstType())) {
				// The head is removed only when the shown ad's source is Admob or Meta. This is
				// the same test used to record entries, so the list keeps pace with the matching
				// ads that are shown.
				if (preloadResponses != null && !preloadResponses.isEmpty() && responseInfo != null) {
					String adSource = responseInfo.getLoadedAdSourceResponseInfo().getName();
					Log.d("InterstitialAd AM platform ============================= size:" + preloadResponses.size() + ", adSource:" + adSource);

					if (!preloadResponses.isEmpty()) {
						if (isAdmobSource(responseInfo) || isMetaSource(responseInfo)) {
							preloadResponses.remove(0);
							Log.d("InterstitialAd AM platform ============================= remove size:" + preloadResponses.size());
						}
					}
				}
			}
		} catch (Exception e) {
			;
		}
		// Cleared after every show, so getAdInfo falls back to the head of preloadResponses, and the
		// shown ad is not shown again.
		responseInfo = null;
		interstitialAd = null;
	}

	private boolean isMetaSource(ResponseInfo responseInfo) {
		// Case-insensitive substring test on the name of the loaded ad source. A null response or
		// missing source info gives false.
		return responseInfo != null
				&& responseInfo.getLoadedAdSourceResponseInfo() != null
				&& responseInfo.getLoadedAdSourceResponseInfo().getName().toLowerCase().contains("meta");
	}

	private boolean isAdmobSource(ResponseInfo responseInfo) {
		return responseInfo != null
				&& responseInfo.getLoadedAdSourceResponseInfo() != null
				&& responseInfo.getLoadedAdSourceResponseInfo().getName().toLowerCase().contains("admob");
	}
}
