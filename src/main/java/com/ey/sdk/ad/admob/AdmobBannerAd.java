/*
 * Shows an Admob banner inside a container view built by AdUtils. load requests an ad into one
 * reused AdView and sets the inherited loading and ready flags from its callbacks. Those callbacks
 * also forward click, paid and ready events to targetListener. show attaches the AdView to the
 * container and creates the container on first use. hide destroys both, so the next load and show
 * start fresh. getAdInfo reports the revenue and, after a successful load, the ad source that
 * served it.
 */
package com.ey.sdk.ad.admob;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.common.utils.AdUtils;
import com.ey.sdk.base.common.utils.BaseUtils;
import com.ey.sdk.base.plugins.ad.base.IBBaseAd;
import com.ey.sdk.base.service.SDKManager;
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRefreshCallback;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;

import org.json.JSONObject;

public class AdmobBannerAd extends IBBaseAd {
	private AdView adView;
	private AdSize adSize;

	private String bannerPos;
	/**
	 * Banner height in dp. load uses it as the adaptive size limit, and show uses it as the
	 * container height in portrait.
	 */
	private int bannerHeight = 60;
	private ResponseInfo responseInfo;

	public AdmobBannerAd() {
		bannerPos = AdUtils.POS_BOTTOM;
	}

	@Override
	public void init(Context context, JSONObject params) {
		// params must not be null. Absent keys keep the defaults.
		if(params.has("banner_pos")) {
			bannerPos = params.optString("banner_pos");
		}
		if(params.has("banner_height")) {
			bannerHeight = params.optInt("banner_height");
		}
	}

	@Override
	public void load(String adUnitId) {
		// A second load while one is still running is dropped, not queued.
		if (loading) {
			Log.w("BannerAd is already loading. ignored");
			return;
		}
		adPosId = adUnitId;
		Log.d("BannerAd load begin. admob posId:" + adPosId);

		loading = true;
		ready = false;

		if (!TextUtils.isEmpty(adPosId)){
			// Landscape uses the fixed BANNER size, and show matches it with a 320 by 50 dp
			// container. Portrait converts the screen width from pixels to dp and asks for an
			// inline adaptive size no taller than bannerHeight.
			if(BaseUtils.isLandscape(mActivity)) {
				adSize = AdSize.BANNER;
			}
			else {
				int adWidth = BaseUtils.px2dip(mActivity, mActivity.getResources().getDisplayMetrics().widthPixels);
				adSize = AdSize.getInlineAdaptiveBannerAdSize(adWidth, bannerHeight);
			}
			Log.d("BannerAd load size :" + adSize);
			// The view is kept across loads, so a reload reuses the view already attached to the
			// container. hide sets it to null, which forces a new one.
			if(adView == null) {
				adView = new AdView(mActivity);
			}
			BannerAdRequest bannerAdRequest = new BannerAdRequest.Builder(adUnitId, adSize).build();
			adView.loadAd(
					bannerAdRequest,
					new AdLoadCallback<BannerAd>() {
						@Override
						public void onAdLoaded(BannerAd ad) {
							loading = false;
							ready = true;

							responseInfo = ad.getResponseInfo();
							ad.setAdEventCallback(new BannerAdEventCallback() {
								@Override
								public void onAdClicked() {
									// Called when a click is recorded for an ad.
									ready = false;
									if (targetListener != null) {
										targetListener.onAdClick();
									}
								}

								@Override
								public void onAdPaid(AdValue adValue) {
									ready = false;
									// Converts micros to currency units: 1500 micros gives 0.0015.
									// The paid event also triggers onAdShow, so a show is reported
									// when revenue arrives.
									revenue = adValue.getValueMicros() / 1000000.00;

									if (targetListener != null) {
										targetListener.onAdShow();
										targetListener.onAdRevenue(adValue, null);
									}
								}
							});

							// Refresh results are only logged and do not change the ready or
							// loading flags.
							ad.setBannerAdRefreshCallback(
									new BannerAdRefreshCallback() {
										@Override
										public void onAdFailedToRefresh(LoadAdError loadAdError) {
											Log.d("BannerAd ================================= refresh failed");
										}

										@Override
										public void onAdRefreshed() {
											Log.d("BannerAd ================================= refresh");
										}
									});
							// Called when an ad has successfully loaded.
							if (targetListener != null) {
								targetListener.onAdReady();
							}
						}

						@Override
						public void onAdFailedToLoad(LoadAdError adError) {
							loading = false;
							ready = false;

							responseInfo = null;
							if (targetListener != null) {
								targetListener.onAdFailed("BannerAd ad is load fail msg : " + adError.getMessage());
							}
						}
					});
		} else {
			Log.w("BannerAd ==================================  posId is empty");
		}
	}

	@Override
	public void show() {
		// The container is built only once. A banner position set on SDKManager overrides the one
		// from init.
		if (mContainer == null) {
			// show banner
			if(!TextUtils.isEmpty(SDKManager.getInstance().getBannerPos())) {
				bannerPos = SDKManager.getInstance().getBannerPos();
			}
			mContainer = AdUtils.generateBannerViewContainer(mActivity, bannerPos);
			mContainer.setBackgroundColor(Color.WHITE);
			if(BaseUtils.isLandscape(mActivity)) {
				ViewGroup.LayoutParams params = mContainer.getLayoutParams();
				params.width = BaseUtils.dp2px(mActivity, 320);
				params.height = BaseUtils.dp2px(mActivity, 50);
				mContainer.setLayoutParams(params);
			}
			else {
				ViewGroup.LayoutParams params = mContainer.getLayoutParams();
				params.height = BaseUtils.dp2px(mActivity, bannerHeight);
				mContainer.setLayoutParams(params);
			}
		}
		if(adView != null) {
			// Clearing first stops the AdView from being added to the container twice when show is
			// called again.
			mContainer.removeAllViews();
			mContainer.addView(adView);
		}
	}

	@Override
	public void hide() {
		// Without a container nothing was shown, so no close event is sent.
		if (mContainer == null)
			return;
		revenue = 0.0;
		ready = false;

		// Destroying the view and setting it to null makes the next load build a new AdView.
		// Setting the container to null makes the next show rebuild it.
		if(adView != null) {
			adView.destroy();
			adView = null;
		}
		mContainer.removeAllViews();
		AdUtils.destroySelf(mContainer);
		mContainer = null;

		if (targetListener != null) {
			targetListener.onAdClose();
		}
	}

	@Override
	public void onDestroy() {
		if(adView != null) {
			adView.destroy();
		}
	}

	@Override
	public String getAdInfo() {
		try {
			adInfoJson.putOpt("ad_plug_name", "admob");
			adInfoJson.putOpt("ad_revenue", revenue);// 放进去的是数字
			adInfoJson.putOpt("ad_idea", adPosId);
			// The source fields come from the last successful load. responseInfo is null before
			// any load succeeds and after a failed load.
			if(responseInfo != null) {
				adInfoJson.putOpt("ad_channel", responseInfo.getLoadedAdSourceResponseInfo().getName());
				adInfoJson.putOpt("ad_channel_idea_pos", responseInfo.getLoadedAdSourceResponseInfo().getId());
				adInfoJson.putOpt("ad_display_name", responseInfo.getLoadedAdSourceResponseInfo().getInstanceName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return adInfoJson.toString();
	}
}
