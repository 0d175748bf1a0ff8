/*
 * Keeps the process-wide product catalogue for the billing SDK and turns store product details
 * into JSON. init reads comma-separated id lists from the config into ProductInfo entries spread
 * across the type lists and productsById, then starts queryProducts. fetchProductsInfo answers
 * from the details caches or queues a details request on BillingConnector's executor, reporting
 * through a ProductInfoListener. The static builders convert one ProductDetails into a JSON object
 * stored in productInfoJson, with per-offer arrays for one-time and subscription offers. The lists
 * are plain ArrayLists filled only through init, while the maps are concurrent.
 */
package com.ey.sdk.google.pay.billing;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.UnfetchedProduct;
import com.ey.sdk.google.pay.GooglePay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @description 商品信息管理
 */
public final class ProductManager {

    /**
     * 存放商品Info
     */
    public final ConcurrentHashMap<String, ProductInfo> productsById = new ConcurrentHashMap<>();

    /**
     * 存放内购商品
     */
    public final ArrayList<ProductInfo> inappProducts = new ArrayList<>();

    /**
     * 存放productNonInapp配置的商品
     */
    public final ArrayList<ProductInfo> nonInappProducts = new ArrayList<>();

    /**
     * 存放productNonInappCalendarMonth配置的商品
     */
    public final ArrayList<ProductInfo> calendarMonthProducts = new ArrayList<>();

    /**
     * 存放订阅商品
     */
    public final ArrayList<ProductInfo> subsProducts = new ArrayList<>();

    /**
     * Product details keyed by product id, as the details listeners store them; ids here count as
     * already resolved in the cache check of fetchProductsInfo.
     */
    public final ConcurrentHashMap<String, ProductDetails> productDetailsById = new ConcurrentHashMap<>();

    /**
     * Products the store returned no details for, keyed by product id. fetchProductsInfo skips a
     * billing request only when every requested id is found here or in productDetailsById.
     */
    public final ConcurrentHashMap<String, UnfetchedProduct> unfetchedProducts = new ConcurrentHashMap<>();

    /**
     * 商品信息的json格式
     */
    public final ConcurrentHashMap<String, JSONObject> productInfoJson = new ConcurrentHashMap<>();

    /**
     * SDK主类
     */
    public GooglePay googlePay;

    public boolean initialized;

    public int queryCount = 0;

    /**
     * Eagerly created singleton; InappPurchasesTask and SubsQuery reach the catalogue through this
     * field rather than through a passed reference.
     */
    public static final ProductManager instance = new ProductManager();

    /*** 初始化
     * @return: void
     */
    public void init(GooglePay googlePay, JSONObject params) {
        // Assigned before queryProducts runs below, since notifyInappResult reads googlePay
        // without a null check.
        this.googlePay = googlePay;
        // Each key is optional and an empty value is skipped. The four keys are read in this
        // order, so an id listed under two keys gets two ProductInfo objects. Example: id a under
        // productInapp and productNonInapp appears twice in inappProducts, and productsById maps a
        // to the productNonInapp object.
        if (params.has("productInapp") && !TextUtils.isEmpty(params.optString("productInapp"))) {
            // split drops trailing empty pieces, and the add methods drop blank pieces after
            // trimming. Example: "a, b,,c," yields the ids a, b and c.
            String[] inappIdList = params.optString("productInapp").split(",");
            addInappProducts(inappIdList);
            LogUtil.log("init inappIdList=" + Arrays.toString(inappIdList));
        }
        if (params.has("productNonInapp") && !TextUtils.isEmpty(params.optString("productNonInapp"))) {
            String[] nonInappProductList = params.optString("productNonInapp").split(",");
            addNonInappProducts(nonInappProductList);
            LogUtil.log("init nonInappProductList=" + Arrays.toString(nonInappProductList));
        }
        if (params.has("productNonInappCalendarMonth") && !TextUtils.isEmpty(params.optString("productNonInappCalendarMonth"))) {
            String[] calendarMonthProductList = params.optString("productNonInappCalendarMonth").split(",");
            addCalendarMonthProducts(calendarMonthProductList);
            LogUtil.log("init calendarMonthProductList=" + Arrays.toString(calendarMonthProductList));
        }
        if (params.has("productSub") && !TextUtils.isEmpty(params.optString("productSub"))) {
            String[] subsIdList = params.optString("productSub").split(",");
            addSubsProducts(subsIdList);
            LogUtil.log("init subsIdList=" + Arrays.toString(subsIdList));
        }
        // Runs even when no key was present; with every list empty, queryProducts matches no
        // branch and no listener is ever called.
        queryProducts(false);
    }

    /**
     * 增加内购产品id
     *
     * @param inappIdList 内购产品idList
     */
    private void addInappProducts(String[] inappIdList) {
        // Ids are trimmed and blank ones skipped. Duplicates are not checked, so a repeated id is
        // added to the list twice while productsById keeps only the last object put for it.
        for (String productId : inappIdList) {
            productId = productId.trim();
            if (!TextUtils.isEmpty(productId)) {
                ProductInfo productInfo = new ProductInfo();
                productInfo.productId = productId;
                productInfo.productType = BillingClient.ProductType.INAPP;
                inappProducts.add(productInfo);
                productsById.put(productId, productInfo);
            }
        }
    }

    /**
     * 增加非内购产品id
     *
     * @param productList 非内购商品列表
     */
    private void addNonInappProducts(String[] productList) {
        // Ids from productNonInapp are still one-time INAPP products. They join inappProducts, so
        // their details are fetched with the other inapp ids, and also nonInappProducts, which
        // InappPurchasesTask uses to decide which owned ids to record.
        for (String productId : productList) {
            productId = productId.trim();
            if (!TextUtils.isEmpty(productId)) {
                ProductInfo productInfo = new ProductInfo();
                productInfo.productId = productId;
                productInfo.productType = BillingClient.ProductType.INAPP;
                inappProducts.add(productInfo);
                nonInappProducts.add(productInfo);
                productsById.put(productId, productInfo);
            }
        }
    }

    /**
     * 增加自然月产品
     *
     * @param productList 商品列表
     */
    private void addCalendarMonthProducts(String[] productList) {
        // Calendar-month ids land in three lists: inappProducts for the details fetch,
        // nonInappProducts so owned purchases are recorded, and calendarMonthProducts of their
        // own.
        for (String productId : productList) {
            productId = productId.trim();
            if (!TextUtils.isEmpty(productId)) {
                ProductInfo productInfo = new ProductInfo();
                productInfo.productId = productId;
                productInfo.productType = BillingClient.ProductType.INAPP;
                inappProducts.add(productInfo);
                nonInappProducts.add(productInfo);
                calendarMonthProducts.add(productInfo);
                productsById.put(productId, productInfo);
            }
        }
    }

    /**
     * 增加订阅商品
     *
     * @param productList 商品列表
     */
    private void addSubsProducts(String[] productList) {
        // Only these ids get type SUBS and go into subsProducts, the list fetchProductsInfo uses
        // when asked for the SUBS type.
        for (String productId : productList) {
            productId = productId.trim();
            if (!TextUtils.isEmpty(productId)) {
                ProductInfo productInfo = new ProductInfo();
                productInfo.productId = productId;
                productInfo.productType = BillingClient.ProductType.SUBS;
                subsProducts.add(productInfo);
                productsById.put(productId, productInfo);
            }
        }
    }

    /**
     * 获取商品信息
     *
     * @param productType inapp 或 subs
     * @see ProductInfoListener
     */
    public void fetchProductsInfo(String productType, final boolean forceRefresh, final ProductInfoListener listener) {
        ArrayList<ProductInfo> productInfoList = null;
        // Any type other than the two billing constants leaves the list null and is reported
        // exactly like an empty list.
        if (productType.equals(BillingClient.ProductType.INAPP)) {
            productInfoList = inappProducts;
        } else if (productType.equals(BillingClient.ProductType.SUBS)) {
            productInfoList = subsProducts;
        }
        if (productInfoList == null || productInfoList.isEmpty()) {
            //没有获取到商品列表
            LogUtil.log("fetchProductsInfo. No product info available " + productType);
            // This path and the cached answer below call the listener synchronously on the
            // caller's thread before returning, unlike the request path further down.
            listener.onResult(false);
            return;
        }
        //是否有缓存商品详情信息
        if (!forceRefresh) {
            // forceRefresh true bypasses this check and always sends a request. Example: list [a,
            // b] with a in productDetailsById and b in unfetchedProducts counts as cached. List
            // [a, b, c] with c in neither map sends a request. Two empty caches always send one.
            boolean hasCached = true;
            if (!productDetailsById.isEmpty() || !unfetchedProducts.isEmpty()) {
                //查看是否有没在缓存中的商品
                for (ProductInfo productInfo : productInfoList) {
                    if (!productDetailsById.containsKey(productInfo.productId) && !unfetchedProducts.containsKey(productInfo.productId)) {
                        hasCached = false;
                        break;
                    }
                }
            } else {
                hasCached = false;
            }
            if (hasCached) {
                //所有商品信息都有缓存
                LogUtil.log("fetchProductsInfo There is cached product detail info " + productType);
                listener.onResult(true);
                return;
            }
        }
        // The details request runs on BillingConnector's executor after a billing connection is made. The
        // listener is called from ProductDetailsRequest, not from here.
        BillingConnector baseAd = BillingConnector.instance;
        // The whole list for the type is passed, not only the ids missing from the caches, so a
        // refresh re-requests every configured id of that type.
        ProductDetailsRequest request = new ProductDetailsRequest(this, productInfoList, listener);
        baseAd.executor.execute(new BillingTask(baseAd, request));
    }

    /**
     * 查询商品信息
     *
     * @param isCbGame 是否是cb游戏
     */
    public void queryProducts(final boolean isCbGame) {
        //查询商品是否可用
        LogUtil.log("start queryProducts isCbGame=" + isCbGame);
        // Inapp details are fetched first whenever inapp ids exist, and the SUBS fetch is started
        // directly here only when no inapp ids are configured. Each case gets its own listener
        // type carrying isCbGame.
        if (!inappProducts.isEmpty() && !subsProducts.isEmpty()) {
            //既有内购商品,又有订阅商品
            fetchProductsInfo(BillingClient.ProductType.INAPP, false, new SubsFallbackCallback(this, isCbGame));
        } else if (!inappProducts.isEmpty()) {
            //只有内购商品
            fetchProductsInfo(BillingClient.ProductType.INAPP, false, new BoolResultForwarder(this, isCbGame));
        } else if (!subsProducts.isEmpty()) {
            //只有订阅商品
            fetchProductsInfo(BillingClient.ProductType.SUBS, false, new FlagResultForwarder(this, isCbGame));
        }
    }

    public static void log(ProductManager manager, String msg) {
        LogUtil.log(msg);
    }

    /**
     * Reports the inapp query result to the channel listener under the key "inapp" only when a
     * listener is registered and isCbGame is true; otherwise it returns without reporting.
     * googlePay must already have been set by init.
     */
    public static void notifyInappResult(ProductManager holder, boolean inappResult, boolean isCbGame) {
        if (holder.googlePay.getChannelListener() == null || !isCbGame) {
            return;
        }
        holder.googlePay.getChannelListener().onQueryResult("inapp", inappResult);
    }

    /**
     * Builds the summary JSON for one product and stores it in productInfoJson under its product
     * id, replacing any earlier entry. Any exception is caught and logged. Because the put is the
     * last step, a failure stores nothing and leaves an earlier entry for that id in place.
     */
    public static void buildProductInfo(ProductManager instance, ProductDetails productDetail) {
        try {
            String productType = productDetail.getProductType();
            // The price fields default to empty strings, so their keys are still written when no
            // offer data is found.
            String price = "", originalPrice = "", priceCurrencyCode = "";
            List<String> offerTags = null;
            // For one-time products originalPrice stays empty; only the single
            // getOneTimePurchaseOfferDetails offer supplies price and currency, and a null offer
            // leaves both empty.
            if (productType.equals(BillingClient.ProductType.INAPP)) {
                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetail.getOneTimePurchaseOfferDetails();
                if (oneTimePurchaseOfferDetails != null) {
                    price = oneTimePurchaseOfferDetails.getFormattedPrice();
                    priceCurrencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
                }
            } else if (productType.equals(BillingClient.ProductType.SUBS)) {
                List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetail.getSubscriptionOfferDetails();
                if (subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty()) {
                    // Only the first subscription offer drives the summary. Its tags are kept only
                    // when non-empty; otherwise offerTags stays null and the key is not written.
                    ProductDetails.SubscriptionOfferDetails offerDetails = subscriptionOfferDetails.get(0);
                    if (!offerDetails.getOfferTags().isEmpty()) {
                        offerTags = offerDetails.getOfferTags();
                    }
                    List<ProductDetails.PricingPhase> pricingPhases = offerDetails.getPricingPhases().getPricingPhaseList();
                    // An empty phase list leaves price, currency and originalPrice empty, while
                    // tags from the offer are still kept.
                    if (!pricingPhases.isEmpty()) {
                        ProductDetails.PricingPhase pricingPhase = pricingPhases.get(0);
                        price = pricingPhase.getFormattedPrice();
                        priceCurrencyCode = pricingPhase.getPriceCurrencyCode();
                        // With several pricing phases, the first is taken as the current price and
                        // the last as originalPrice. Example: phases priced P1, P2, P3 give price
                        // P1 and originalPrice P3; a single phase P1 gives P1 for both.
                        if (pricingPhases.size() > 1) {
                            ProductDetails.PricingPhase lastPricingPhase = pricingPhases.get(pricingPhases.size() - 1);
                            originalPrice = lastPricingPhase.getFormattedPrice();
                        } else {
                            originalPrice = price;
                        }
                    }

                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("id", productDetail.getProductId());
            jsonObject.putOpt("des", productDetail.getDescription());
            jsonObject.putOpt("name", productDetail.getName());
            jsonObject.putOpt("title", productDetail.getTitle());
            // type is 1 for inapp and 2 for any other product type.
            jsonObject.putOpt("type", productDetail.getProductType().equals(BillingClient.ProductType.INAPP) ? 1 : 2);
            jsonObject.putOpt("priceCurrencyCode", priceCurrencyCode);
            jsonObject.putOpt("price", price);
            jsonObject.putOpt("originalPrice", originalPrice);
            if (offerTags != null) {
                jsonObject.putOpt("offerTags", new JSONArray(offerTags));
            }
            LogUtil.log("product base info=" + jsonObject);
            // For an inapp or subs product exactly one of the two builders returns an array and
            // the other returns null, and putOpt then leaves that key out of the object.
            JSONArray oneTimePurchaseOfferDetails = buildOneTimeOffersJson(productDetail);
            jsonObject.putOpt("oneTimeOfferDetails", oneTimePurchaseOfferDetails);
            JSONArray subsOfferInfo = buildSubsOffersJson(productDetail);
            jsonObject.putOpt("subsOfferDetails", subsOfferInfo);
            instance.productInfoJson.put(productDetail.getProductId(), jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.log("Failed to building product info." + e);
        }
    }

    /**
     * 构建subs商品信息
     *
     * @param productDetail 商品信息
     * @return 返回subs商品信息
     */
    public static JSONArray buildSubsOffersJson(ProductDetails productDetail) {
        // Returns null for any non-SUBS product, and an empty array when the product has no
        // subscription offers.
        if (!productDetail.getProductType().equals(BillingClient.ProductType.SUBS)) {
            return null;
        }
        JSONArray subsOfferArray = new JSONArray();
        try {
            //商品信息
            if (productDetail.getSubscriptionOfferDetails() != null) {
                for (ProductDetails.SubscriptionOfferDetails subsOfferDetails : productDetail.getSubscriptionOfferDetails()) {
                    JSONObject subsOffer = new JSONObject();
                    // Each object is added to its parent array before being filled. If an
                    // exception is caught midway, the returned array keeps everything written so
                    // far, including a partly filled entry.
                    subsOfferArray.put(subsOffer);
                    subsOffer.putOpt("offerId", subsOfferDetails.getOfferId());
                    subsOffer.putOpt("offerToken", subsOfferDetails.getOfferToken());
                    subsOffer.putOpt("basePlanId", subsOfferDetails.getBasePlanId());
                    subsOffer.putOpt("offerTags", new JSONArray(subsOfferDetails.getOfferTags()));
                    if (subsOfferDetails.getInstallmentPlanDetails() != null) {
                        JSONObject installmentPlanDetails = new JSONObject();//分期
                        subsOffer.put("installmentPlanDetails", installmentPlanDetails);
                        ProductDetails.InstallmentPlanDetails details = subsOfferDetails.getInstallmentPlanDetails();
                        installmentPlanDetails.putOpt("commitmentPaymentsCount", details.getInstallmentPlanCommitmentPaymentsCount());
                        installmentPlanDetails.putOpt("subsequentCommitmentPaymentsCount", details.getSubsequentInstallmentPlanCommitmentPaymentsCount());
                    }
                    //pricingPhases
                    ProductDetails.PricingPhases pricingPhases = subsOfferDetails.getPricingPhases();
                    List<ProductDetails.PricingPhase> phases = pricingPhases.getPricingPhaseList();
                    JSONArray pricingPhaseList = new JSONArray();
                    subsOffer.put("pricingPhaseList", pricingPhaseList);
                    // Every phase is written in order, not just the first and last as in
                    // buildProductInfo.
                    for (ProductDetails.PricingPhase pricingPhase : phases) {
                        JSONObject phaseInfo = new JSONObject();
                        pricingPhaseList.put(phaseInfo);
                        phaseInfo.putOpt("price", pricingPhase.getFormattedPrice());
                        // Micro amounts are written as strings by concatenation; for example, a
                        // long 990000 becomes "990000".
                        phaseInfo.putOpt("priceMicros", pricingPhase.getPriceAmountMicros() + "");
                        phaseInfo.putOpt("priceCurrencyCode", pricingPhase.getPriceCurrencyCode());
                        phaseInfo.putOpt("billingPeriod", pricingPhase.getBillingPeriod());
                        phaseInfo.putOpt("billingCycleCount", pricingPhase.getBillingCycleCount());
                        phaseInfo.putOpt("recurrenceMode", pricingPhase.getRecurrenceMode());
                    }
                }
                LogUtil.log("subs product detail=" + subsOfferArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return subsOfferArray;
    }

    /**
     * 构建内购商品信息
     *
     * @param productDetail 商品详情
     * @return 返回内购商品信息
     */
    public static JSONArray buildOneTimeOffersJson(ProductDetails productDetail) {
        // Returns null for any non-INAPP product. Otherwise it returns one JSON object per
        // one-time offer, or an empty array when the offer list is null.
        if (!productDetail.getProductType().equals(BillingClient.ProductType.INAPP)) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        try {
            List<ProductDetails.OneTimePurchaseOfferDetails> oneTimePurchaseOfferDetailsList = productDetail.getOneTimePurchaseOfferDetailsList();
            if (oneTimePurchaseOfferDetailsList != null) {
                for (ProductDetails.OneTimePurchaseOfferDetails offerDetails : oneTimePurchaseOfferDetailsList) {
                    JSONObject offerInfo = new JSONObject();
                    jsonArray.put(offerInfo);
                    offerInfo.putOpt("price", offerDetails.getFormattedPrice());
                    offerInfo.putOpt("priceCurrencyCode", offerDetails.getPriceCurrencyCode());
                    if (offerDetails.getOfferTags() != null) {
                        offerInfo.putOpt("offerTags", new JSONArray(offerDetails.getOfferTags()));
                    }
                    offerInfo.putOpt("offerId", offerDetails.getOfferId());
                    offerInfo.putOpt("purchaseOptionId", offerDetails.getPurchaseOptionId());
                    offerInfo.putOpt("offerToken", offerDetails.getOfferToken());
                    // getFullPriceMicros may be null, and then the offer's price is used. Example:
                    // no full price and price micros 990000 write "990000" for both
                    // fullPriceMicros and priceMicros.
                    String fullPriceMicros = offerDetails.getFullPriceMicros() != null ? (offerDetails.getFullPriceMicros() + "") : (offerDetails.getPriceAmountMicros() + "");
                    offerInfo.putOpt("fullPriceMicros", fullPriceMicros);
                    offerInfo.putOpt("priceMicros", offerDetails.getPriceAmountMicros() + "");
                    //rentalDetails
                    if (offerDetails.getRentalDetails() != null) {
                        JSONObject rentalDetails = new JSONObject();
                        offerInfo.put("rentalDetails", rentalDetails);
                        ProductDetails.OneTimePurchaseOfferDetails.RentalDetails details = offerDetails.getRentalDetails();
                        rentalDetails.putOpt("rentalPeriod", details.getRentalPeriod());
                        rentalDetails.putOpt("rentalExpirationPeriod", details.getRentalExpirationPeriod());
                    }
                    //discountDisplayInfo
                    if (offerDetails.getDiscountDisplayInfo() != null) {
                        JSONObject discountDisplayInfo = new JSONObject();
                        offerInfo.put("discountDisplayInfo", discountDisplayInfo);
                        ProductDetails.OneTimePurchaseOfferDetails.DiscountDisplayInfo details = offerDetails.getDiscountDisplayInfo();
                        // A fixed discount amount is written when present; otherwise only the
                        // percentage discount is recorded.
                        if (details.getDiscountAmount() != null) {
                            JSONObject discountAmount = new JSONObject();
                            discountDisplayInfo.put("discountAmount", discountAmount);
                            ProductDetails.OneTimePurchaseOfferDetails.DiscountDisplayInfo.DiscountAmount amount = details.getDiscountAmount();
                            discountAmount.putOpt("priceMicros", amount.getDiscountAmountMicros() + "");
                            discountAmount.putOpt("price", amount.getFormattedDiscountAmount());
                            discountAmount.putOpt("priceCurrencyCode", amount.getDiscountAmountCurrencyCode());
                        } else {
                            discountDisplayInfo.putOpt("percentageDiscount", details.getPercentageDiscount());
                        }
                    }
                    //limitedQuantityInfo
                    if (offerDetails.getLimitedQuantityInfo() != null) {
                        JSONObject limitedQuantityInfo = new JSONObject();
                        offerInfo.put("limitedQuantityInfo", limitedQuantityInfo);
                        ProductDetails.OneTimePurchaseOfferDetails.LimitedQuantityInfo details = offerDetails.getLimitedQuantityInfo();
                        limitedQuantityInfo.putOpt("maximumQuantity", details.getMaximumQuantity());
                        limitedQuantityInfo.putOpt("remainingQuantity", details.getRemainingQuantity());
                    }
                    //preorderDetails
                    if (offerDetails.getPreorderDetails() != null) {
                        JSONObject preorderDetails = new JSONObject();
                        offerInfo.put("preorderDetails", preorderDetails);
                        ProductDetails.OneTimePurchaseOfferDetails.PreorderDetails details = offerDetails.getPreorderDetails();
                        // Release and presale-end times are written as strings of their
                        // millisecond values.
                        preorderDetails.putOpt("releaseTimeMillis", details.getPreorderReleaseTimeMillis() + "");
                        preorderDetails.putOpt("presaleEndTimeMillis", details.getPreorderPresaleEndTimeMillis() + "");
                    }
                    //validTimeWindow
                    if (offerDetails.getValidTimeWindow() != null) {
                        JSONObject validTimeWindow = new JSONObject();
                        offerInfo.put("validTimeWindow", validTimeWindow);
                        ProductDetails.OneTimePurchaseOfferDetails.ValidTimeWindow window = offerDetails.getValidTimeWindow();
                        // A missing start or end time is written as "0", so validTimeWindow always
                        // carries both keys.
                        String startTimeMillis = window.getStartTimeMillis() != null ? window.getStartTimeMillis().toString() : "0";
                        validTimeWindow.putOpt("startTimeMillis", startTimeMillis);
                        String endTimeMillis = window.getEndTimeMillis() != null ? window.getEndTimeMillis().toString() : "0";
                        validTimeWindow.putOpt("endTimeMillis", endTimeMillis);
                    }
                }
                LogUtil.log("one time product detail=" + jsonArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }
}
