/*
 * Robolectric tests of the Google Play billing, login, review and store-page paths, driven by
 * HelperInterface calls and checked through the JavaScript strings the game receives. setUp clears
 * every singleton the pay plug-in keeps (BillingConnector, ProductManager, InAppProductQuery,
 * GoogleLoginHandler, ApiClient) and starts LocalServer. launch then points ApiClient and
 * NetTimeUtil at that server when it could not bind the default port. BillingStub decides whether
 * a purchase is approved, seeds owned purchases, and records consumed and acknowledged tokens and
 * the last billing flow. await and awaitArg poll with AppTestSupport.idle until the asynchronous
 * results show up or 15 seconds pass.
 */
package com.ey.sdk.google.pay;

import android.content.Intent;

import androidx.credentials.CredentialStub;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingStub;
import com.daldazo.ASMRMakeupBeautySalon.AppTestSupport;
import com.daldazo.ASMRMakeupBeautySalon.CocosGameActivity;
import com.dalrevex.sdk.cocos.helper.HelperInterface;
import com.ey.sdk.base.ad.auto.AdPluginHolder;
import com.ey.sdk.base.ad.auto.PayManager;
import com.ey.sdk.google.pay.billing.ApiClient;
import com.ey.sdk.google.pay.billing.BillingConnector;
import com.ey.sdk.google.pay.billing.GoogleLoginHandler;
import com.ey.sdk.google.pay.billing.InAppProductQuery;
import com.ey.sdk.google.pay.billing.NetTimeUtil;
import com.ey.sdk.google.pay.billing.ProductManager;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.play.core.review.ReviewManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The pay jobs from the launcher Activity through HelperInterface, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
    /**
     * The port LocalServer actually listens on: either DEFAULT_PORT or one chosen by the system
     * when the default is busy.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        // Pay state lives in static singletons that outlive a test, so it is cleared before the
        // app is launched again.
        resetPay();
        try {
            port = LocalServer.start(LocalServer.DEFAULT_PORT);
        } catch (BindException e) {
            port = LocalServer.start(0); // the default port is taken by another process
        }
    }

    @After
    public void tearDown() throws Exception {
        // The app is reset first, then the pay singletons, and the server is stopped last.
        AppTestSupport.reset();
        resetPay();
        LocalServer.stop();
    }

    /**
     * Clears each field the pay singletons carry over between tests. Shutting the executor down
     * drops queued billing work from an earlier test, and nulling billingClient with connected
     * false makes the next launch connect anew. productStatus is emptied in place, by removing
     * each key through its iterator.
     */
    private static void resetPay() throws Exception {
        BillingConnector connector = BillingConnector.instance;
        if (connector.executor != null) {
            connector.executor.shutdownNow();
        }
        connector.billingClient = null;
        connector.connected = false;
        connector.pendingListeners.clear();
        ProductManager pm = ProductManager.instance;
        pm.productsById.clear();
        pm.inappProducts.clear();
        pm.nonInappProducts.clear();
        pm.calendarMonthProducts.clear();
        pm.subsProducts.clear();
        pm.productDetailsById.clear();
        pm.unfetchedProducts.clear();
        pm.productInfoJson.clear();
        pm.initialized = false;
        InAppProductQuery query = InAppProductQuery.instance;
        query.querying = false;
        query.isCbGame = false;
        query.ownedInappIds.clear();
        query.ownedSubsIds.clear();
        for (Iterator<String> it = query.productStatus.keys(); it.hasNext(); ) {
            it.next();
            it.remove();
        }
        GoogleLoginHandler.loginHandler.noMatchingCredential = false;
        GoogleLoginHandler.loginHandler.credentialManager = null;
        // With both fields null, the next getApi builds the client again instead of reusing one
        // aimed at an earlier server.
        ApiClient.retrofit = null;
        ApiClient.baseUrl = null;
        BillingStub.reset();
        CredentialStub.supply(null);
    }

    /** The app started; when the default port was taken, the plug-in is pointed at the server's port. */
    private CocosGameActivity launch() {
        String local = "http://127.0.0.1:" + port + "/";
        if (port != LocalServer.DEFAULT_PORT) {
            ApiClient.baseUrl = local;
            ApiClient.getApi(); // built once: the config's verifyUrl is then ignored
        }
        CocosGameActivity activity = AppTestSupport.launch().get();
        if (port != LocalServer.DEFAULT_PORT) {
            // Every time-server URL is replaced with the local /time path, so network time queries
            // reach the server on the fallback port.
            Arrays.fill(NetTimeUtil.timeServerUrls, local + "time");
        }
        return activity;
    }

    /**
     * Each round runs AppTestSupport.idle so that queued callbacks get to run, then sleeps 20 ms
     * to let background threads progress. fail throws once 15000 ms have passed, which ends the
     * loop.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            AppTestSupport.idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The arguments the game got through this callback so far. */
    private static List<String> args(String callback) {
        List<String> args = new ArrayList<>();
        for (String js : AppTestSupport.js()) {
            // Only calls whose text starts with "window.", the callback name and a space are kept.
            // The argument is the text between the first "('" and the last "')". Escaped quotes
            // are restored before escaped backslashes, so ('true') yields true.
            if (js.startsWith("window." + callback + " ")) {
                String arg = js.substring(js.indexOf("('") + 2, js.lastIndexOf("')"));
                args.add(arg.replace("\\'", "'").replace("\\\\", "\\"));
            }
        }
        return args;
    }

    /** Waits for the n-th call of the callback and returns its argument. */
    private static String awaitArg(String callback, int n) throws InterruptedException {
        // n counts from 1, and the list is rebuilt from all recorded calls on every poll, so
        // earlier calls of the same callback are counted too.
        await(n + " x " + callback, () -> args(callback).size() >= n);
        return args(callback).get(n - 1);
    }

    private static JSONObject awaitResult(String callback, int n) throws Exception {
        return new JSONObject(awaitArg(callback, n));
    }

    private static JSONObject status(String productId) throws Exception {
        // getAllPaySubInfo returns a JSON array. The first entry whose productId matches is
        // returned, or null when none does.
        JSONArray all = new JSONArray(HelperInterface.getAllPaySubInfo());
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("productId").equals(productId)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Local midnight on the first day of the month, shifted by monthsAhead and given in epoch
     * milliseconds. 0 gives the start of this month and 1 the start of next month.
     */
    private static long startOfMonth(int monthsAhead) {
        return LocalDate.now().withDayOfMonth(1).plusMonths(monthsAhead)
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    public void loginAnswersTheSuppliedAccountElseTheTestUser() throws Exception {
        launch();
        // The supplied credential's id, display name and ID token come back as userId, username
        // and token. With no credential supplied, the login answers userId "test".
        CredentialStub.supply(new GoogleIdTokenCredential.Builder()
                .setId("uid-7").setIdToken("id-token-7").setDisplayName("Ann").build());
        HelperInterface.login();
        JSONObject user = awaitResult("OnLoginSuc", 1);
        assertEquals("uid-7", user.getString("userId"));
        assertEquals("Ann", user.getString("username"));
        assertEquals("id-token-7", user.getString("token"));

        CredentialStub.supply(null);
        HelperInterface.login();
        assertEquals("test", awaitResult("OnLoginSuc", 2).getString("userId"));
    }

    @Test
    public void payOneTimeIsCancelledUnlessApprovedThenVerifiedAndConsumed() throws Exception {
        launch();
        // Without approveNextPurchase the billing flow does not complete: the game gets state
        // false with code "1".
        HelperInterface.pay("{\"productId\":\"gems_100\"}");
        JSONObject cancelled = awaitResult("OnPaySuc", 1);
        assertFalse(cancelled.getBoolean("state"));
        assertEquals("1", cancelled.getString("code"));

        BillingStub.approveNextPurchase();
        HelperInterface.pay("{\"productId\":\"gems_100\"}");
        JSONObject paid = awaitResult("OnPaySuc", 2);
        assertTrue(paid.getBoolean("state"));
        assertEquals("gems_100", paid.getString("productId"));
        String token = paid.getString("token");
        // A one-time product is consumed with the token reported to the game, and the test waits
        // for that token to be recorded.
        await("consume", () -> BillingStub.consumedTokens().contains(token));
    }

    @Test
    public void paySubscriptionIsVerifiedAcknowledgedAndReportedOnce() throws Exception {
        launch();
        BillingStub.approveNextPurchase();
        HelperInterface.pay("{\"productId\":\"vip_club\"}");
        JSONObject paid = awaitResult("OnPaySuc", 1);
        assertTrue(paid.getBoolean("state"));
        String token = paid.getString("token");
        await("acknowledge", () -> BillingStub.acknowledgedTokens().contains(token));

        // the subscription query handles the owned purchase again: no second report
        HelperInterface.reqPaySubInfo();
        assertEquals("true", awaitArg("OnSubResult", 1));
        // Still exactly one OnPaySuc call after the subscription query has run.
        assertEquals(1, args("OnPaySuc").size());
        JSONObject status = status("vip_club");
        // The expireVaild spelling matches the key in the status JSON.
        assertTrue(status.getBoolean("expireVaild"));
        assertTrue(status.getLong("expireTime") > System.currentTimeMillis());
    }

    @Test
    public void payWithoutVerifyUrlCompletesThroughBillingAlone() throws Exception {
        CocosGameActivity activity = launch();
        // The pay state is cleared after launch and the plug-in is set up again from a config that
        // has product lists but no verify URL, so purchases go through billing alone.
        resetPay();
        PayManager.getInstance().initPlugin(activity, AdPluginHolder.fromJson(new JSONObject(
                "{\"type\":\"pay\",\"name\":\"google\",\"className\":\"" + GooglePay.class.getName() + "\","
                        + "\"params\":{\"productInapp\":\"gems_100\",\"productSub\":\"vip_club\"}}")));
        BillingStub.approveNextPurchase();
        HelperInterface.pay("{\"productId\":\"gems_100\"}");
        String gems = awaitResult("OnPaySuc", 1).getString("token");
        await("consume", () -> BillingStub.consumedTokens().contains(gems));

        BillingStub.approveNextPurchase();
        HelperInterface.pay("{\"productId\":\"vip_club\"}");
        JSONObject sub = awaitResult("OnPaySuc", 2);
        assertTrue(sub.getBoolean("state"));
        await("acknowledge", () -> BillingStub.acknowledgedTokens().contains(sub.optString("token")));
        // Without verification the subscription's expireTime stays 0, unlike the verified case
        // above, where it lies in the future.
        assertEquals(0, status("vip_club").getLong("expireTime"));
    }

    @Test
    public void reqProductInfoReportsAndListsTheProductDetails() throws Exception {
        launch();
        HelperInterface.reqProductInfo();
        assertEquals("true", awaitArg("OnProductResult", 1));
        JSONArray products = new JSONArray(HelperInterface.getProductInfo());
        // Five products are configured. gems_100 is type 1 with a formatted price, and vip_club is
        // type 2 with two subscription offers.
        assertEquals(5, products.length());
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (product.getString("id").equals("gems_100")) {
                assertEquals(1, product.getInt("type"));
                assertEquals("$0.99", product.getString("price"));
            } else if (product.getString("id").equals("vip_club")) {
                assertEquals(2, product.getInt("type"));
                assertEquals(2, product.getJSONArray("subsOfferDetails").length());
            }
        }
    }

    @Test
    public void startUpCompletesOwnedPurchases() throws Exception {
        // Both purchases exist before launch. Startup alone reports each to the game with state
        // true, consumes gems_500 and only acknowledges no_ads.
        String gems = BillingStub.addOwned("gems_500", "inapp", false, System.currentTimeMillis());
        String noAds = BillingStub.addOwned("no_ads", "inapp", false, System.currentTimeMillis());
        launch();
        awaitResult("OnPaySuc", 2);
        List<String> tokens = new ArrayList<>();
        for (String arg : args("OnPaySuc")) {
            assertTrue(new JSONObject(arg).getBoolean("state"));
            tokens.add(new JSONObject(arg).getString("token"));
        }
        assertTrue(tokens.containsAll(Arrays.asList(gems, noAds)));
        await("consume and acknowledge", () -> BillingStub.consumedTokens().equals(List.of(gems))
                && BillingStub.acknowledgedTokens().equals(List.of(noAds)));
        assertTrue(status("no_ads").getBoolean("expireVaild"));
    }

    @Test
    public void showReviewAlertLaunchesTheReviewFlow() throws Exception {
        launch();
        // The launch count is taken before the call, so the check holds whatever earlier launches
        // did.
        int before = ReviewManager.launchCount();
        HelperInterface.showReviewAlert();
        await("review flow", () -> ReviewManager.launchCount() == before + 1);
    }

    @Test
    public void startAppStoreOpensThePlayPage() {
        CocosGameActivity activity = launch();
        // An empty argument opens this package's page on the Play website, handed to the Play
        // Store app through the intent's package.
        HelperInterface.startAppStore("");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), intent.getDataString());
        assertEquals("com.android.vending", intent.getPackage());
    }

    @Test
    public void payOfAProductNotConfiguredFails() throws Exception {
        launch();
        HelperInterface.pay("{\"productId\":\"not_in_config\"}");
        JSONObject failed = awaitResult("OnPaySuc", 1);
        assertFalse(failed.getBoolean("state"));
        assertEquals("product not configured", failed.getString("msg"));
        // An order with no productId fails with the same message. lastFlow stays null, so neither
        // call started a billing flow.
        HelperInterface.pay("{}");
        assertEquals("product not configured", awaitResult("OnPaySuc", 2).getString("msg"));
        assertNull(BillingStub.lastFlow());
    }

    @Test
    public void offerTokenIsTheOrdersElseTheFirstOffer() throws Exception {
        launch();
        // The order's offerToken is used as given, and the profile id names the matching offer,
        // "vip_club-yearly". Without an offerToken the first offer is used, and the profile id
        // becomes "vip_club-monthly".
        HelperInterface.pay("{\"productId\":\"vip_club\",\"offerToken\":\"st-vip_club-yearly\"}");
        awaitArg("OnPaySuc", 1);
        BillingFlowParams flow = BillingStub.lastFlow();
        assertEquals("st-vip_club-yearly", flow.getProductDetailsParamsList().get(0).getOfferToken());
        assertEquals("vip_club-yearly", flow.getObfuscatedProfileId());

        HelperInterface.pay("{\"productId\":\"vip_club\"}");
        awaitArg("OnPaySuc", 2);
        flow = BillingStub.lastFlow();
        assertEquals("st-vip_club-monthly", flow.getProductDetailsParamsList().get(0).getOfferToken());
        assertEquals("vip_club-monthly", flow.getObfuscatedProfileId());

        HelperInterface.pay("{\"productId\":\"gems_100\"}");
        JSONObject order = awaitResult("OnPaySuc", 3);
        flow = BillingStub.lastFlow();
        // For the in-app product, the offer token and profile id come from its own details, and
        // the account id equals the cpOrderId sent back to the game.
        assertEquals("ot-gems_100", flow.getProductDetailsParamsList().get(0).getOfferToken());
        assertEquals("po-gems_100", flow.getObfuscatedProfileId());
        assertEquals(order.getString("cpOrderId"), flow.getObfuscatedAccountId());
    }

    @Test
    public void verifyRepliesDecideThePurchaseAndFailedRequestsAreRetried() throws Exception {
        // A second local server answers /google/verify/inapp. Each request takes the next queued
        // reply and gets status 200 when the reply starts with "{", otherwise 500. hits counts the
        // requests.
        ConcurrentLinkedQueue<String> replies = new ConcurrentLinkedQueue<>();
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/google/verify/inapp", exchange -> {
            hits.incrementAndGet();
            String reply = replies.poll();
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply.startsWith("{") ? 200 : 500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            launch();
            // The API is redirected after launch, and retrofit is nulled so that the next verify
            // call rebuilds the client with this base URL.
            ApiClient.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            ApiClient.retrofit = null;
            // The first entry of each case is the expected state, and the rest are the replies in
            // order. Case 1 differs from the passing reply only in having code as a number, and it
            // is rejected. Five 500 replies fail after five requests, while four 500 replies and
            // then a valid reply succeed on the fifth.
            String[][] cases = {
                    {"false", "{\"code\":\"200\",\"data\":{\"purchaseState\":1}}"},
                    {"false", "{\"code\":200,\"data\":{\"purchaseState\":0}}"},
                    {"false", "{\"code\":\"500\",\"msg\":\"store error\"}"},
                    {"false", "error", "error", "error", "error", "error"},
                    {"true", "error", "error", "error", "error", "{\"code\":\"200\",\"data\":{\"purchaseState\":0}}"}};
            for (int i = 0; i < cases.length; i++) {
                // The billing recorder is reset on each round, so consumedTokens counts only this
                // round's purchase.
                BillingStub.reset();
                replies.addAll(Arrays.asList(cases[i]).subList(1, cases[i].length));
                int hitsBefore = hits.get();
                BillingStub.approveNextPurchase();
                HelperInterface.pay("{\"productId\":\"gems_100\"}");
                // OnPaySuc calls accumulate across rounds, so round i waits for call i+1.
                JSONObject result = awaitResult("OnPaySuc", i + 1);
                assertEquals("case " + i, Boolean.parseBoolean(cases[i][0]), result.getBoolean("state"));
                // The number of requests equals the number of queued replies. A JSON reply settles
                // the purchase without a retry, even when it rejects the purchase.
                assertEquals("case " + i, cases[i].length - 1, hits.get() - hitsBefore);
                assertEquals("case " + i, result.getBoolean("state"), BillingStub.consumedTokens().size() == 1);
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void calendarMonthPassLastsToTheEndOfItsMonth() throws Exception {
        // The pass was bought one hour before this month began. Startup therefore consumes it
        // without telling the game, and its expireTime is the start of this month.
        String lastMonths = BillingStub.addOwned("month_pass", "inapp", true, startOfMonth(0) - 3600_000L);
        launch();
        await("expired pass consumed", () -> BillingStub.consumedTokens().contains(lastMonths));
        JSONObject expired = status("month_pass");
        assertFalse(expired.getBoolean("expireVaild"));
        assertEquals(startOfMonth(0), expired.getLong("expireTime"));
        assertTrue(args("OnPaySuc").isEmpty());

        BillingStub.approveNextPurchase();
        HelperInterface.pay("{\"productId\":\"month_pass\"}");
        String token = awaitResult("OnPaySuc", 1).getString("token");
        await("acknowledge", () -> BillingStub.acknowledgedTokens().contains(token));
        JSONObject valid = status("month_pass");
        assertTrue(valid.getBoolean("expireVaild"));
        // A pass bought now stays valid until the start of next month, and it is acknowledged
        // rather than consumed.
        assertEquals(startOfMonth(1), valid.getLong("expireTime"));
        assertFalse(BillingStub.consumedTokens().contains(token));
    }
}
