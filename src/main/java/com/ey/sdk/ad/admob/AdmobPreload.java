/*
 * Keeps one process-wide registry of ad unit ids whose Google Mobile Ads preloading has been
 * started, reports whether they are ready, and hands out their buffered ads. pushLoadId must run
 * first for an id: it records the id, reads a buffer size from SDKManager and starts the preloader
 * for the interstitial, rewarded or native format. isReady and the poll methods reject any id not
 * in the registry before asking the preloader, so an unregistered id gives false or null. Ids are
 * only ever added to the shared list, never removed.
 */
package com.ey.sdk.ad.admob;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.plugins.ad.cons.AdInstType;
import com.ey.sdk.base.service.SDKManager;
import com.google.android.gms.ads.AdFormat;
import com.google.android.libraries.ads.mobile.sdk.common.AdChoicesPlacement;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdPreloader;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoadResult;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdPreloader;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdPreloader;

import java.util.ArrayList;
import java.util.List;

public class AdmobPreload {
    /**
     * Ad unit ids whose preloader has been started. Each id appears at most once because
     * pushLoadId returns early on a repeat, and nothing here removes entries.
     */
    private final List<String> preloadIds;

    private AdmobPreload() {
        this.preloadIds = new ArrayList<>();
    }

    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static AdmobPreload instance;
    public static AdmobPreload getInstance() {
        if (instance == null) {
            instance = new AdmobPreload();
        }
        return instance;
    }

    /**
     * True when pushLoadId has never registered this id; it says nothing about whether an ad is
     * actually buffered.
     */
    public boolean isNotHaveAd(String adPosId) {
        return !this.preloadIds.contains(adPosId);
    }

    /**
     * Makes two checks: the id must be registered here, then the preloader for the given format
     * must report an ad available. Any other format falls through to false, and any exception from
     * a preloader is swallowed as false, so callers only ever get a boolean.
     */
    public boolean isReady(AdFormat adFormat, String adPosId) {
        try {
            if (!this.preloadIds.contains(adPosId)) {
                return false;
            }
            switch (adFormat) {
                case INTERSTITIAL:
                    return InterstitialAdPreloader.isAdAvailable(adPosId);
                case REWARDED:
                    return RewardedAdPreloader.isAdAvailable(adPosId);
                case NATIVE:
                    return NativeAdPreloader.isAdAvailable(adPosId);
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null unless isReady passes for the interstitial format, so pollAd is reached only
     * for a registered id with an available ad.
     */
    public InterstitialAd pollInterstitialAd(String adPosId) {
        if (!this.isReady(AdFormat.INTERSTITIAL, adPosId))
            return null;

        return InterstitialAdPreloader.pollAd(adPosId);
    }
    /**
     * Uses the same guard for the native format; the result is the native load success wrapper
     * rather than a bare ad.
     */
    public NativeAdLoadResult.NativeAdLoadSuccessResult pollNativeAd(String adPosId) {
        if (!this.isReady(AdFormat.NATIVE, adPosId))
            return null;

        return NativeAdPreloader.pollAd(adPosId);
    }

    /**
     * Uses the same guard for the rewarded format; null means the id is unregistered or nothing is
     * buffered.
     */
    public RewardedAd pollRewardedAd(String adPosId) {
        if (!this.isReady(AdFormat.REWARDED, adPosId))
            return null;

        return RewardedAdPreloader.pollAd(adPosId);
    }

    /**
     * Registers the id and starts the matching preloader once per id. A repeat call returns at
     * once, even with a different format or callback, so the first call's format and callback stay
     * in effect. The id is added before anything that can throw, so if reading the buffer size or
     * starting fails, the id stays registered and later calls for it return early.
     */
    public void pushLoadId(AdFormat adFormat, String adPosId, IPreloadCallback preloadCallback) {
        try {
            if (this.preloadIds.contains(adPosId)) {
                return;
            }
            this.preloadIds.add(adPosId);
            // The fallback of 2 applies only to formats not matched below; for the three handled
            // formats the size comes from SDKManager per ad instance type, for example Reward for
            // REWARDED.
            int preloadNum = 2;
            if (adFormat.equals(AdFormat.INTERSTITIAL)) {
                preloadNum = SDKManager.getInstance().getPreloadNum(AdInstType.IntersVideo.getAdInstType());
            } else if (adFormat.equals(AdFormat.REWARDED)) {
                preloadNum = SDKManager.getInstance().getPreloadNum(AdInstType.Reward.getAdInstType());
            } else if (adFormat.equals(AdFormat.NATIVE)) {
                preloadNum = SDKManager.getInstance().getPreloadNum(AdInstType.Native.getAdInstType());
            }
            Log.d("admob preload ================================== add adFormat:" + adFormat + ", posId:" + adPosId + ", size:" + this.preloadIds.size() + ", preload:" + preloadNum);
            switch (adFormat) {
                case INTERSTITIAL:
                    // The request is built from the id alone. preloadCallback gets true with the
                    // response info each time an ad is buffered, and false with null on a failed
                    // preload; exhaustion is only logged.
                    InterstitialAdPreloader.start(adPosId, new PreloadConfiguration(new AdRequest.Builder(adPosId).build(), preloadNum), new PreloadCallback() {
                        @Override
                        public void onAdPreloaded(String str, ResponseInfo responseInfo) {
                            if (preloadCallback != null) {
                                preloadCallback.onResult(true, responseInfo);
                            }
                            // The loaded source info is checked for null first because its name is
                            // read through it.
                            if (responseInfo.getLoadedAdSourceResponseInfo() != null) {
                                Log.d("admob inters preload ================================== available platform:" + responseInfo.getLoadedAdSourceResponseInfo().getName() + ", posId:" + str);
                            }
                        }

                        @Override
                        public void onAdFailedToPreload(String str, LoadAdError loadAdError) {
                            Log.e("admob inters preload ================================== failed posId:" + str + ", msg:" + loadAdError.getMessage());
                            if (preloadCallback != null) {
                                preloadCallback.onResult(false, null);
                            }
                        }

                        @Override
                        public void onAdsExhausted(String str) {
                            Log.w("admob inters preload ================================== exhausted posId:" + str);
                        }
                    });
                    break;
                case REWARDED:
                    // Unlike the other two formats, the rewarded callbacks only log:
                    // preloadCallback is never invoked here, so a caller passing one gets no
                    // result for rewarded ids.
                    RewardedAdPreloader.start(adPosId, new PreloadConfiguration(new AdRequest.Builder(adPosId).build(), preloadNum), new PreloadCallback() {
                        @Override
                        public void onAdPreloaded(String str, ResponseInfo responseInfo) {
                            if (responseInfo.getLoadedAdSourceResponseInfo() != null) {
                                Log.d("admob reward preload ================================== available platform:" + responseInfo.getLoadedAdSourceResponseInfo().getName() + ", posId:" + str);
                            }
                        }

                        @Override
                        public void onAdFailedToPreload(String str, LoadAdError loadAdError) {
                            Log.e("admob reward preload ================================== failed posId:" + str + ", msg:" + loadAdError.getMessage());
                        }

                        @Override
                        public void onAdsExhausted(String str) {
                            Log.w("admob reward preload ================================== exhausted posId:" + str);
                        }
                    });
                    break;
                case NATIVE:
                    // Native requests ask only for the NATIVE ad type and place the AdChoices
                    // badge in the top-left corner.
                    NativeAdRequest nativeAdRequest = new NativeAdRequest
                            .Builder(adPosId, List.of(NativeAd.NativeAdType.NATIVE))
                            .setAdChoicesPlacement(AdChoicesPlacement.TOP_LEFT)
                            .build();
                    // Callback behaviour matches the interstitial branch: true with response info
                    // for each buffered ad, false with null on failure.
                    NativeAdPreloader.start(adPosId, new PreloadConfiguration(nativeAdRequest, preloadNum), new PreloadCallback() {
                        @Override
                        public void onAdPreloaded(String str, ResponseInfo responseInfo) {
                            if (preloadCallback != null) {
                                preloadCallback.onResult(true, responseInfo);
                            }
                            if (responseInfo.getLoadedAdSourceResponseInfo() != null) {
                                Log.d("admob native preload ================================== available platform:" + responseInfo.getLoadedAdSourceResponseInfo().getName() + ", posId:" + str);
                            }
                        }

                        @Override
                        public void onAdFailedToPreload(String str, LoadAdError loadAdError) {
                            Log.e("admob native preload ================================== failed posId:" + str + ", msg:" + loadAdError.getMessage());
                            if (preloadCallback != null) {
                                preloadCallback.onResult(false, null);
                            }
                        }

                        @Override
                        public void onAdsExhausted(String str) {
                            Log.w("admob native preload ================================== exhausted posId:" + str);
                        }
                    });
                    break;
            }
        } catch (Exception e) {
            // Any failure during registration or start is only printed, so the caller gets no
            // signal and the id remains in preloadIds.
            e.printStackTrace();
        }
    }
}
