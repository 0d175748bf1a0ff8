/*
 * Shows a full-screen native ad from the Google Mobile Ads SDK in a container over the host
 * activity, with a countdown that reveals a close button. Ads come either straight from
 * NativeAdLoader in load() or, when the SDK preload flag for native is set, from AdmobPreload,
 * which show() polls; in that mode load() only queues the ResponseInfo of matching sources in
 * pendingResponses. show() attaches event callbacks and calls renderAd, which inflates layouts,
 * sizes the media from its aspect ratio and the NativeStyle read by loadCloseStyle, then starts
 * the countdown. hide() removes the views, reports the close and calls releaseResponse, which may
 * drop one queued entry and clears per-show state.
 */
package com.ey.sdk.ad.admob;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.common.utils.AdUtils;
import com.ey.sdk.base.common.utils.BaseUtils;
import com.ey.sdk.base.model.NativeStyle;
import com.ey.sdk.base.plugins.ad.base.IBBaseAd;
import com.ey.sdk.base.plugins.ad.cons.AdInstType;
import com.ey.sdk.base.service.SDKManager;
import com.google.android.gms.ads.AdFormat;
import com.google.android.libraries.ads.mobile.sdk.common.AdChoicesPlacement;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.Image;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;
import com.google.android.libraries.ads.mobile.sdk.common.VideoController;
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaContent;
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoadResult;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Shared state such as mActivity, mContainer, targetListener, revenue, ready, loading and adPosId
 * comes from IBBaseAd; this class sets and clears it across the load, show and hide cycle.
 */
public class AdmobNativeAd extends IBBaseAd {

    /**
     * Ad currently loaded or shown. It is set by the direct load callback, or at show() time from
     * the preload pool, and nulled by hide().
     */
    private NativeAd nativeAd;
    /**
     * Source info of the ad being shown. It is null before the first show and again after
     * releaseResponse, which makes getAdInfo fall back to the queue head.
     */
    private ResponseInfo responseInfo;
    /**
     * Reused across getAdInfo calls, so a key stays in the JSON until it is overwritten or
     * removed.
     */
    private JSONObject adInfo = null;
    /**
     * Seconds left before the close button appears, reset by renderAd on each show.
     */
    private int countdown = 5;
    private TextView countdownView;
    private View closeView;
    /**
     * Non-media content height in dp. The default is replaced by renderAd before any sizing uses
     * it.
     */
    private int contentHeightDp = 160;
    /**
     * Set on the first ad click so the click is reported once per show; onResume uses it to close
     * the ad when the user comes back.
     */
    private boolean clicked = false;
    /**
     * Records a tap on the countdown label for sources named "admob". It is reported as
     * "ad_countdown_click" and reset in releaseResponse.
     */
    private boolean countdownClicked = false;
    /**
     * Raw list holding ResponseInfo objects in load order; each use casts entries back to
     * ResponseInfo.
     */
    private List pendingResponses;
    /**
     * Created lazily and refilled on each render by loadCloseStyle.
     */
    private NativeStyle nativeStyle;
    /**
     * Chosen once in init; it only has effect in portrait for sources named "admob" or "meta".
     */
    private boolean newStyle = false;

    @Override
    public String getAdInfo() {
        // Any exception while filling keys is printed and the JSON built so far is still returned.
        try {
            if (adInfo == null) adInfo = new JSONObject();
            adInfo.putOpt("ad_plug_name", "admob");
            adInfo.putOpt("ad_revenue", revenue);
            adInfo.putOpt("ad_idea", adPosId);
            adInfo.putOpt("ad_countdown_click", countdownClicked ? "1" : "0");
            // Keys come from the shown ad when there is one. Otherwise the head of the preload
            // queue is used, which is the entry releaseResponse would remove after the next
            // matching show.
            if (responseInfo != null) {
                adInfo.putOpt("ad_channel", responseInfo.getLoadedAdSourceResponseInfo().getName());
                adInfo.putOpt("ad_channel_idea_pos", responseInfo.getLoadedAdSourceResponseInfo().getId());
                adInfo.putOpt("ad_display_name", responseInfo.getLoadedAdSourceResponseInfo().getInstanceName());
            } else {
                // The source keys of an earlier ad are removed; the queue branch below may set
                // them again.
                adInfo.remove("ad_channel");
                adInfo.remove("ad_channel_idea_pos");
                adInfo.remove("ad_display_name");
                if (pendingResponses != null && !pendingResponses.isEmpty()) {
                    adInfo.putOpt("ad_channel", ((ResponseInfo) pendingResponses.get(0)).getLoadedAdSourceResponseInfo().getName());
                    adInfo.putOpt("ad_channel_idea_pos", ((ResponseInfo) pendingResponses.get(0)).getLoadedAdSourceResponseInfo().getId());
                    adInfo.putOpt("ad_display_name", ((ResponseInfo) pendingResponses.get(0)).getLoadedAdSourceResponseInfo().getInstanceName());
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adInfo.toString();
    }

    @Override
    public void hide() {
        // All teardown runs on the UI thread. Because mContainer is nulled inside the same block,
        // a second hide() queued behind the first finds it null and does nothing.
        mActivity.runOnUiThread(() -> {
            if (mContainer != null) {
                // Resetting ready and revenue means a later isReady in direct mode is false until
                // load() succeeds again.
                revenue = 0;
                ready = false;
                clicked = false;
                if (nativeAd != null) {
                    nativeAd.destroy();
                }
                nativeAd = null;
                mContainer.removeAllViews();
                AdUtils.destroySelf(mContainer);
                // Nulling the container also ends any running countdown chain, since each tick
                // checks mContainer.
                mContainer = null;
                if (targetListener != null) {
                    // ad close
                    targetListener.onAdClose();
                }
                // releaseResponse runs last because it needs responseInfo, still set here, to
                // decide whether to drop a queued entry, and it then clears it.
                releaseResponse();
            }
        });
    }

    @Override
    public void init(Context context, JSONObject params) {
        // A missing "native_new_style" key leaves newStyle false.
        if (params.has("native_new_style")) newStyle = params.optBoolean("native_new_style");
    }

    @Override
    public boolean isReady() {
        // In preload mode readiness is whatever AdmobPreload holds for this position; the local
        // ready flag is used only for direct loads.
        if (SDKManager.getInstance().getPreloadFlag(AdInstType.Native.getAdInstType())) {
            return AdmobPreload.getInstance().isReady(AdFormat.NATIVE, adPosId);
        } else {
            return ready;
        }
    }

    @Override
    public void load(String posId) {
        adPosId = posId;
        if (SDKManager.getInstance().getPreloadFlag(AdInstType.Native.getAdInstType())) {
            // The loading flag is raised only when the pool has nothing for this position, and the
            // callback clears it.
            if (AdmobPreload.getInstance().isNotHaveAd(adPosId)) {
                loading = true;
            }
            // The callback's second argument is a ResponseInfo, not an ad. Failed loads leave the
            // queue untouched.
            AdmobPreload.getInstance().pushLoadId(AdFormat.NATIVE, posId, (isSuccess, ad) -> {
                loading = false;
                if (isSuccess) {
                    // When isIntersFirst is set, successful loads from sources whose name contains
                    // "admob" or "meta" are appended to the queue; when it is not set, any success
                    // empties the queue.
                    if (SDKManager.getInstance().isIntersFirst()) {
                        if (isAdmobSource(ad) || isMetaSource(ad)) {
                            Log.d("Native AM platform ============================= " + ad.getLoadedAdSourceResponseInfo().getName());
                            if (pendingResponses == null) pendingResponses = new ArrayList<>();
                            pendingResponses.add(ad);
                        }
                    } else {
                        if (pendingResponses != null) {
                            Log.d("Native AM platform ============================= clear");
                            pendingResponses.clear();
                        }
                    }
                }
            });
        } else {
            // Direct mode issues a single NATIVE request with AdChoices placed top left. ready
            // stays false until the callback fires.
            Log.d("NativeAd load begin. admob posId:" + adPosId);
            loading = true;
            ready = false;
            NativeAdLoader.load(new NativeAdRequest.Builder(adPosId, List.of(NativeAd.NativeAdType.NATIVE))
                    .setAdChoicesPlacement(AdChoicesPlacement.TOP_LEFT)
                    .build(), new NativeAdLoaderCallback() {

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    // On failure all per-ad state is cleared, so a later show() finds no ad and
                    // does nothing.
                    loading = false;
                    ready = false;
                    responseInfo = null;
                    nativeAd = null;
                    if (targetListener != null) {
                        targetListener.onAdFailed("Native ad is load fail msg :" + adError.getMessage());
                    }
                }

                @Override
                public void onNativeAdLoaded(NativeAd ad) {
                    Log.i("Native load platform ============================= " + ad.getResponseInfo().getLoadedAdSourceResponseInfo().getName());
                    // The listener hears onAdReady only after nativeAd and responseInfo are
                    // stored, so show() can use them right away.
                    loading = false;
                    ready = true;
                    nativeAd = ad;
                    responseInfo = nativeAd.getResponseInfo();
                    if (targetListener != null) {
                        targetListener.onAdReady();
                    }
                }
            });
        }
    }

    /**
     * Parses the four fields from the SDK config string. For example, "5;0;0;1" gives delay 5,
     * size 0, position 0 and adSize 1.
     */
    public void loadCloseStyle() {
        if (nativeStyle == null) {
            nativeStyle = new NativeStyle();
        }
        // format: delayTime;size;position;adSize
        String style = SDKManager.getInstance().getAdNativeInterStyle();
        Log.d("NativeAd style =========================== " + style);
        String[] arr = style.split(";");
        // Any other number of parts falls back to delay 3, position 1, size 1 and adSize 0. A
        // non-numeric part throws NumberFormatException, which renderAd's catch turns into hide().
        if (arr.length == 4) {
            nativeStyle.setDelayTime(Integer.parseInt(arr[0]));
            nativeStyle.setSize(Integer.parseInt(arr[1]));
            nativeStyle.setPosition(Integer.parseInt(arr[2]));
            nativeStyle.setAdSize(Integer.parseInt(arr[3]));
        } else {
            nativeStyle.setDelayTime(3);
            nativeStyle.setPosition(1);
            nativeStyle.setSize(1);
            nativeStyle.setAdSize(0);
        }
    }

    @Override
    public void onDestroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    @Override
    public void onResume() {
        // A click usually takes the user out of the activity, so the first resume after a click
        // closes the ad.
        if (clicked) hide();
    }

    @Override
    public void show() {
        Log.d("NativeAd begin ==================== show");
        // In preload mode the ad is taken from the pool at show time and replaces any held ad. If
        // the pool yields nothing, nativeAd is null and nothing is shown or reported.
        if (SDKManager.getInstance().getPreloadFlag(AdInstType.Native.getAdInstType()))
            nativeAd = pollPreloadedAd();
        if (nativeAd != null) {
            responseInfo = nativeAd.getResponseInfo();
            // The container is built once and reused until hide() nulls it. Making it clickable
            // lets it consume touches so they do not reach the activity beneath.
            if (mContainer == null) {
                mContainer = AdUtils.generateFullViewContainer(mActivity);
                mContainer.setBackgroundResource(R.drawable.half_ad_bg);
                mContainer.setClickable(true);
            }
            nativeAd.setAdEventCallback(new NativeAdEventCallback() {
                @Override
                public void onAdClicked() {
                    // Only the first click per show is reported; clicked is reset in hide().
                    if (targetListener != null && !clicked) {
                        targetListener.onAdClick();
                    }
                    clicked = true;
                }

                @Override
                public void onAdPaid(AdValue adValue) {
                    // A paid event marks the ad as used. Revenue is in currency units: 2,500
                    // micros gives 0.0025.
                    ready = false;
                    revenue = adValue.getValueMicros() / 1000000.0;
                    if (targetListener != null) {
                        targetListener.onAdRevenue(adValue, null);
                    }
                    Log.i("NativeAd revenue ============================= value:" + String.format("%.10f", revenue) + " code:" + adValue.getCurrencyCode());
                }
            });
            renderAd(nativeAd);
        }
    }

    private void releaseResponse() {
        try {
            if (SDKManager.getInstance().getPreloadFlag(AdInstType.Native.getAdInstType())) {
                // Only in preload mode, and only with a non-empty queue and a shown ad, is a
                // queued entry removed.
                if (pendingResponses != null && !pendingResponses.isEmpty() && responseInfo != null) {
                    String adapterClassName = responseInfo.getLoadedAdSourceResponseInfo().getName();
                    Log.d("Native AM platform ============================= size:" + pendingResponses.size() + ", adSource:" + adapterClassName);
                    // The outer guard keeps the list non-empty here, so the head is dropped
                    // whenever the shown ad's source name contains "admob" or "meta". One queued
                    // entry is consumed per shown ad of those sources.
                    if (!pendingResponses.isEmpty() && isAdmobSource(responseInfo) || isMetaSource(responseInfo)) {
                        pendingResponses.remove(0);
                        Log.d("Native AM platform ============================= remove size:" + pendingResponses.size());
                    }
                }
            }
        } catch (Exception e) {
        }
        // These are cleared even if the queue handling threw, since the catch above swallows
        // errors.
        responseInfo = null;
        countdownClicked = false;
    }

    private NativeAd pollPreloadedAd() {
        try {
            // When isIntersFirst is set and the queue has entries, up to preloadNum ads are polled
            // and the first one from an "admob" or "meta" source is returned. Others are destroyed
            // and lost. For example, with preloadNum 3 and sources "pangle" then "admob", the
            // first is destroyed and the second is returned at index 1.
            if (SDKManager.getInstance().isIntersFirst()) {
                if (pendingResponses != null && !pendingResponses.isEmpty()) {
                    int preloadNum = SDKManager.getInstance().getPreloadNum(AdInstType.Native.getAdInstType());
                    for (int i = 0; i < preloadNum; i++) {
                        NativeAdLoadResult.NativeAdLoadSuccessResult result = AdmobPreload.getInstance().pollNativeAd(adPosId);
                        // A null or failed result fails instanceof and is skipped without using up
                        // the pool.
                        if (!(result instanceof NativeAdLoadResult.NativeAdSuccess)) {
                            continue;
                        }
                        NativeAd ad = ((NativeAdLoadResult.NativeAdSuccess) result).getAd();
                        Log.d("NativeAd AM find ============================= index:" + i + ", adSource:" + ad.getResponseInfo().getLoadedAdSourceResponseInfo().getName());
                        if (isAdmobSource(ad.getResponseInfo()) || isMetaSource(ad.getResponseInfo())) {
                            return ad;
                        }
                        ad.destroy();
                    }
                }
            }
        } catch (Exception e) {
        }
        // Used when no matching ad was found or the search threw; any successful ad from the pool
        // is taken whatever its source.
        NativeAdLoadResult.NativeAdLoadSuccessResult result = AdmobPreload.getInstance().pollNativeAd(adPosId);
        if (result instanceof NativeAdLoadResult.NativeAdSuccess) {
            return ((NativeAdLoadResult.NativeAdSuccess) result).getAd();
        }
        return null;
    }

    /**
     * Ticks once per second on the main looper. The chain stops as soon as mContainer is null or
     * another container, that is, after hide(). With countdown = 3, the view shows 3, then 2 after
     * 1 s and 1 after 2 s, and the close button appears after 3 s.
     */
    private void startCountdown() {
        ViewGroup container = mContainer;
        // Each tick posts the next one instead of looping, so the main thread stays free between
        // seconds.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (mContainer != null && mContainer == container) {
                if (countdown > 1) {
                    countdown--;
                    countdownView.setText(String.format("%s", countdown));
                    startCountdown();
                } else {
                    Log.d("NativeAd ======================== close time out");
                    countdownView.setVisibility(View.GONE);
                    closeView.setVisibility(View.VISIBLE);
                }
            }
        }, 1000);
    }

    private void renderAd(NativeAd ad) {
        try {
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            NativeAdView adView;
            // The new layout is used only for "admob" or "meta" sources in portrait with newStyle
            // enabled; all other cases use the standard layout.
            if (isMetaOrAdmob(responseInfo) && !BaseUtils.isLandscape(mActivity) && newStyle) {
                adView = (NativeAdView) inflater.inflate(R.layout.native_ad_standard_new, null);
            } else {
                adView = (NativeAdView) inflater.inflate(R.layout.native_ad_standard, null);
            }

            MediaView mediaView = adView.findViewById(R.id.native_ad_media);
            mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);

            // Set icon (optional)
            Image icon = ad.getIcon();
            ImageView iconView = adView.findViewById(R.id.native_ad_icon);
            // Each asset view is registered with adView only when the asset exists. A missing icon
            // collapses with GONE, while a missing title, body or CTA uses INVISIBLE and keeps its
            // space.
            if (icon != null && icon.getDrawable() != null) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageDrawable(icon.getDrawable());
                adView.setIconView(iconView);
            } else {
                iconView.setVisibility(View.GONE);
                Log.d("NativeAd icon =========================== miss");
            }

            // Set title (optional)
            TextView titleView = adView.findViewById(R.id.native_ad_title);
            if (nativeAd.getHeadline() != null) {
                titleView.setText(nativeAd.getHeadline());
                adView.setHeadlineView(titleView);
            } else {
                titleView.setVisibility(View.INVISIBLE);
                Log.d("NativeAd title =========================== miss");
            }

            // Set body (optional)
            TextView bodyView = adView.findViewById(R.id.native_ad_body);
            // findViewById returns null when the inflated layout has no such id, so the body and
            // rating views are checked before use.
            if (bodyView != null) {
                if (!TextUtils.isEmpty(nativeAd.getBody())) {
                    bodyView.setText(nativeAd.getBody());
                    adView.setBodyView(bodyView);
                } else {
                    bodyView.setVisibility(View.INVISIBLE);
                    Log.d("NativeAd body =========================== miss");
                }
            }

            // Set CTA (optional)
            TextView ctaView = adView.findViewById(R.id.native_ad_action);
            if (nativeAd.getCallToAction() != null) {
                ctaView.setText(nativeAd.getCallToAction());
                adView.setCallToActionView(ctaView);
            } else {
                ctaView.setVisibility(View.INVISIBLE);
                Log.d("NativeAd action =========================== miss");
            }

            // Set star rating (optional).
            RatingBar ratingBar = adView.findViewById(R.id.native_ad_rating);
            if (ratingBar != null) {
                // With no rating, or one of 0 or less, five stars are shown, but the bar is not
                // registered as the star rating view.
                if (ad.getStarRating() != null && ad.getStarRating().floatValue() > 0) {
                    ratingBar.setRating(ad.getStarRating().floatValue());
                    adView.setStarRatingView(ratingBar);
                } else {
                    ratingBar.setRating(5);
                }
            }

            MediaContent mediaContent = ad.getMediaContent();
            {
                float aspectRatio = mediaContent.getAspectRatio();
                // An unknown ratio of 0 becomes 16:9 in landscape or for "meta" sources. In
                // portrait for other sources it stays 0 and the media is measured after layout
                // instead.
                if (aspectRatio == 0 && (BaseUtils.isLandscape(mActivity) || isMetaSource(responseInfo))) {
                    aspectRatio = 16f / 9f;
                }
                // The style is reread on every render, so config changes apply to the next show.
                loadCloseStyle();
                // In portrait, "admob" and "meta" image ads with adSize above 0 get ratio 0.5,
                // making the media twice as tall as it is wide. On a 1080 px wide screen that asks
                // for 2160 px before the fit check.
                if (!BaseUtils.isLandscape(mActivity) && isMetaOrAdmob(responseInfo) && nativeStyle.getAdSize() > 0 && !mediaContent.getHasVideoContent()) aspectRatio = 0.5f;

                Log.i("NativeAd media aspectRatio ===================================== source:" + mediaContent.getAspectRatio() + ", now:" + aspectRatio);

                // "admob" and "meta" sources get a top bar stacked above the ad. Other sources get
                // a bar laid over the ad, with the close button on the left when position is 0 and
                // on the right otherwise.
                int layout = isMetaOrAdmob(responseInfo) ? R.layout.native_ad_top : R.layout.native_ad_inside;
                View top = inflater.inflate(layout, null);
                if (isMetaOrAdmob(responseInfo)) {
                    closeView = top.findViewById(R.id.native_ad_close);
                } else {
                    View closeLeft = top.findViewById(R.id.native_ad_close_left);
                    View closeRight = top.findViewById(R.id.native_ad_close);
                    if (nativeStyle.getPosition() == 0) {
                        closeView = closeLeft;
                        closeRight.setVisibility(View.GONE);
                    } else {
                        closeView = closeRight;
                        closeLeft.setVisibility(View.GONE);
                    }
                }
                // Close button size is 15 dp for "pangle" sources when the pangle flag is set, 20
                // dp when style size is 0, and the layout's own size otherwise.
                if (isPangleSource(responseInfo) && SDKManager.getInstance().getPangleActionFlag()) {
                    ViewGroup.LayoutParams lp = closeView.getLayoutParams();
                    lp.width = BaseUtils.dp2px(mActivity, 15);
                    lp.height = BaseUtils.dp2px(mActivity, 15);
                    closeView.setLayoutParams(lp);
                } else {
                    if (nativeStyle.getSize() == 0) {
                        ViewGroup.LayoutParams lp = closeView.getLayoutParams();
                        lp.width = BaseUtils.dp2px(mActivity, 20);
                        lp.height = BaseUtils.dp2px(mActivity, 20);
                        closeView.setLayoutParams(lp);
                    }
                }
                // close button stays hidden until the countdown ends
                closeView.setVisibility(View.INVISIBLE);
                // Closing goes through hide(), which also stops the countdown chain and reports
                // onAdClose.
                closeView.setOnClickListener(v -> {
                    hide();
                });
                // The delay is at least 3 seconds: a configured 1 gives 3 and a configured 5 gives
                // 5.
                countdown = Math.max(nativeStyle.getDelayTime(), 3);
                countdownView = adView.findViewById(R.id.native_dis_time);
                countdownView.setText(String.format("%s", countdown));
                countdownView.setVisibility(View.VISIBLE);
                if (nativeStyle.getSize() == 0) {
                    ViewGroup.LayoutParams lp = countdownView.getLayoutParams();
                    lp.width = BaseUtils.dp2px(mActivity, 20);
                    lp.height = BaseUtils.dp2px(mActivity, 20);
                    countdownView.setLayoutParams(lp);
                }
                if (isAdmobSource(responseInfo)) {
                    countdownView.setOnClickListener(v -> {
                        Log.d("NativeAd ================================== time click");
                        countdownClicked = true;
                    });
                }

                DisplayMetrics displayMetrics = mActivity.getResources().getDisplayMetrics();

                // layoutWidth changes only in landscape, where it fixes the width of the ad
                // column.
                int layoutWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                if (BaseUtils.isLandscape(mActivity)) {
                    // Heights are the dp kept for non-media content: 60 in landscape and 130 in
                    // portrait, raised to 82/87 and 152/157 for "admob" or "meta" sources
                    // depending on whether style size is 0.
                    int height = 60;
                    if (isMetaOrAdmob(responseInfo)) {
                        if (nativeStyle.getSize() == 0) {
                            height = 82;
                        } else {
                            height = 87;
                        }
                    }

                    contentHeightDp = height;
                    // Media takes the screen height minus content and 10 dp. Its width follows the
                    // ratio but is capped at the screen width and kept at least 60 % of it. On a
                    // 2400 × 1080 screen where the offset converts to 270 px, the height is 810;
                    // ratio 1 gives 810, which is raised to 1440.
                    int maxHeight = displayMetrics.heightPixels - BaseUtils.dp2px(mActivity, contentHeightDp + 10);
                    int maxWidth = (int) Math.max(Math.min(maxHeight * aspectRatio, displayMetrics.widthPixels), displayMetrics.widthPixels * 0.6f);

                    ConstraintLayout.LayoutParams mediaLayout = (ConstraintLayout.LayoutParams) mediaView.getLayoutParams();
                    mediaLayout.height = maxHeight;
                    mediaLayout.width = maxWidth;
                    mediaView.setLayoutParams(mediaLayout);
                    Log.i("NativeAd media size ===================================== width:" + maxWidth + ", height:" + maxHeight);

                    layoutWidth = maxWidth;
                } else {
                    int height = 130;
                    if (isMetaOrAdmob(responseInfo)) {
                        if (nativeStyle.getSize() == 0) {
                            height = 152;
                        } else {
                            height = 157;
                        }
                    }

                    contentHeightDp = height;

                    if (aspectRatio > 0) {
                        // Height is derived from the full screen width. With width 1080 and 16:9
                        // this is 607 px; if 607 plus the content height exceeds the screen
                        // height, the media is cut to the remaining space.
                        int maxHeight = (int) (1f * displayMetrics.widthPixels / aspectRatio);
                        int ratioHeight = maxHeight + BaseUtils.dp2px(mActivity, height);
                        if (ratioHeight > displayMetrics.heightPixels) {
                            // shrink the media so the whole ad fits on screen
                            maxHeight = displayMetrics.heightPixels - BaseUtils.dp2px(mActivity, contentHeightDp + (isAdmobSource(responseInfo) ? 20 : 0));
                        }
                        Log.i("NativeAd media size ===================================== ratio height:" + ratioHeight + ", max height:" + displayMetrics.heightPixels + ", media height:" + maxHeight);

                        ConstraintLayout.LayoutParams mediaLayout = (ConstraintLayout.LayoutParams) mediaView.getLayoutParams();
                        mediaLayout.height = maxHeight;
                        mediaView.setLayoutParams(mediaLayout);
                    } else {
                        // unknown ratio: measure the media after layout and shrink it if needed
                        mediaView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself so the check runs once. The 100 ms
                                // delay on the UI looper lets the media take its real size before
                                // it is measured.
                                mediaView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                new Handler().postDelayed(() -> {
                                    int realHeight = mediaView.getHeight();
                                    realHeight = realHeight + BaseUtils.dp2px(mActivity, contentHeightDp);
                                    Log.i("NativeAd media real size ===================================== height:" + realHeight + ", max height:" + displayMetrics.heightPixels);

                                    // The media is shrunk only when it and the content together
                                    // overflow the screen, with the same 20 dp extra for "admob"
                                    // sources as the ratio path.
                                    if (realHeight > displayMetrics.heightPixels) {
                                        ConstraintLayout.LayoutParams mediaLayout = (ConstraintLayout.LayoutParams) mediaView.getLayoutParams();
                                        mediaLayout.height = displayMetrics.heightPixels - BaseUtils.dp2px(mActivity, contentHeightDp + (isAdmobSource(responseInfo) ? 20 : 0));
                                        mediaView.setLayoutParams(mediaLayout);
                                    }
                                }, 100);
                            }
                        });
                    }
                }

                // Apply the layout.
                adView.registerNativeAd(nativeAd, mediaView);
                // Old views are cleared because the container is reused across shows.
                mContainer.removeAllViews();

                if (isMetaOrAdmob(responseInfo)) {
                    if (isMetaSource(responseInfo)) {
                        // The top bar for "meta" sources gets a black background.
                        top.setBackgroundColor(Color.parseColor("#000000"));
                    }
                    LinearLayout parentView = new LinearLayout(mActivity);
                    parentView.setOrientation(LinearLayout.VERTICAL);
                    parentView.addView(top);
                    parentView.addView(adView);
                    if (BaseUtils.isLandscape(mActivity)) {
                        // In landscape the ad column is centred at layoutWidth and at screen
                        // height minus 10 dp; in portrait the parent's default layout params are
                        // used.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(layoutWidth, displayMetrics.heightPixels - BaseUtils.dp2px(mActivity, 10));
                        layoutParams.gravity = Gravity.CENTER;
                        mContainer.addView(parentView, layoutParams);
                    } else {
                        mContainer.addView(parentView);
                    }
                } else {
                    FrameLayout parentView = new FrameLayout(mActivity);
                    parentView.addView(adView);
                    // Adding top after adView puts the close bar over the ad in the FrameLayout.
                    parentView.addView(top);
                    if (BaseUtils.isLandscape(mActivity)) {
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(layoutWidth, displayMetrics.heightPixels - BaseUtils.dp2px(mActivity, 10));
                        layoutParams.gravity = Gravity.CENTER;
                        mContainer.addView(parentView, layoutParams);
                    } else {
                        mContainer.addView(parentView);
                    }
                }
                // onAdShow fires only after the views are in the container; a failure before this
                // point reports close through hide() instead.
                if (targetListener != null) {
                    targetListener.onAdShow();
                }
                if (mediaContent.getHasVideoContent() && mediaContent.getVideoController() != null) {
                    // The video callbacks only log playback events; they do not affect the
                    // countdown or the close button.
                    mediaContent.getVideoController().setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                        @Override
                        public void onVideoEnd() {
                            Log.d("NativeAd video =========================== end");
                        }

                        @Override
                        public void onVideoPause() {
                            Log.d("NativeAd video =========================== pause");
                        }

                        @Override
                        public void onVideoPlay() {
                            Log.d("NativeAd video =========================== play");
                        }

                        @Override
                        public void onVideoStart() {
                            Log.d("NativeAd video =========================== start");
                        }
                    });
                }
                // The countdown starts last, so its first tick captures the container that now
                // holds this ad.
                startCountdown();
            }
        } catch (Exception e) {
            // Any failure during rendering, including style parse errors or views missing from a
            // layout, tears the ad down through hide().
            e.printStackTrace();
            hide();
        }
    }

    private boolean isMetaOrAdmob(ResponseInfo responseInfo) {
        // The caller must pass a non-null ResponseInfo. Sources are matched only by the loaded
        // source name.
        return isMetaSource(responseInfo) || isAdmobSource(responseInfo);
    }

    private boolean isMetaSource(ResponseInfo responseInfo) {
        // Matching is a case-insensitive substring test on the loaded source name; a missing
        // loaded source gives false.
        return responseInfo.getLoadedAdSourceResponseInfo() != null && responseInfo.getLoadedAdSourceResponseInfo().getName().toLowerCase().contains("meta");
    }

    private boolean isPangleSource(ResponseInfo responseInfo) {
        return responseInfo.getLoadedAdSourceResponseInfo() != null && responseInfo.getLoadedAdSourceResponseInfo().getName().toLowerCase().contains("pangle");
    }

    private boolean isAdmobSource(ResponseInfo responseInfo) {
        return responseInfo.getLoadedAdSourceResponseInfo() != null && responseInfo.getLoadedAdSourceResponseInfo().getName().toLowerCase().contains("admob");
    }

}
