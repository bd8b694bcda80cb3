/*
 * Wraps Google Play Billing for one subscription product. connect sets up the client, then loads
 * the offered plans and restores existing purchases. Purchases from the billing listener or from
 * restore go to verify. verify picks an active purchase and has the server confirm it on the
 * worker thread. Results reach the Callback as a plan list, a granted expiry, an inactive signal
 * or a message. The checking flag drops further verify calls while a confirmation is in flight.
 */
package com.elsalor.crane;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

final class PlaySubscription {
    private static final String PRODUCT = "crane_pro";
    private static final String SERVER = "";

    /**
     * granted carries the access expiry in epoch milliseconds.
     */
    interface Callback {
        void plans(List<Plan> plans);
        void granted(long expiresAtMs);
        void inactive();
        void message(String text);
    }

    static final class Plan {
        final ProductDetails product;
        final ProductDetails.SubscriptionOfferDetails offer;
        final String text;

        Plan(ProductDetails product, ProductDetails.SubscriptionOfferDetails offer) {
            this.product = product; this.offer = offer;
            // The last pricing phase is the recurring price after any introductory phases, so the
            // list must be non-empty, which queryPlans ensures. Only the period P1Y is labelled
            // yearly; any other period is labelled monthly.
            List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
            ProductDetails.PricingPhase last = phases.get(phases.size() - 1);
            String id = offer.getBasePlanId();
            String label = id.equals("monthly") ? "월간" : id.equals("annual") ? "연간" : id;
            text = label + " · " + last.getFormattedPrice() + " / "
                    + (last.getBillingPeriod().equals("P1Y") ? "년" : "월");
        }
    }

    final AccessClient access;
    final Activity activity;
    final BillingClient billing;
    final Callback callback;
    final ExecutorService worker;
    /**
     * True while a server confirmation runs; verify returns at once while it is set.
     */
    boolean checking = false;

    PlaySubscription(Activity activity, ExecutorService worker, AccessClient access, Callback callback) {
        this.activity = activity; this.callback = callback; this.worker = worker; this.access = access;
        billing = BillingClient.newBuilder(activity)
                .setListener((result, found) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && found != null) verify(found);
                    else if (result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED)
                        callback.message("Google Play 결제 확인 실패 (" + result.getResponseCode() + ")");
                })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection().build();
    }

    void connect() {
        billing.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                // Plans and restore need a ready connection, so both start only after setup
                // succeeds.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPlans(); restore();
                } else callback.message("Google Play 이용 상태를 확인해 주세요. 미등록 검토 APK에서는 실제 구독 결제를 진행할 수 없습니다.");
            }
            @Override public void onBillingServiceDisconnected() {
                // Only informs the user; reconnection is left to the automatic reconnection
                // enabled in the constructor.
                callback.message("Google Play 연결을 다시 확인하고 있습니다.");
            }
        });
    }

    void queryPlans() {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Arrays.asList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PRODUCT).setProductType(BillingClient.ProductType.SUBS).build()))
                .build();
        billing.queryProductDetailsAsync(params, (result, details) -> {
            List<Plan> found = new ArrayList<>();
            // Keeps only base plans (no offer id) named monthly or annual that have pricing
            // phases. A failed query delivers an empty list.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (ProductDetails product : details.getProductDetailsList()) {
                    if (product.getSubscriptionOfferDetails() == null) continue;
                    for (ProductDetails.SubscriptionOfferDetails offer : product.getSubscriptionOfferDetails()) {
                        String base = offer.getBasePlanId();
                        if (offer.getOfferId() == null && (base.equals("monthly") || base.equals("annual"))
                                && !offer.getPricingPhases().getPricingPhaseList().isEmpty())
                            found.add(new Plan(product, offer));
                    }
                }
            }
            activity.runOnUiThread(() -> callback.plans(found));
        });
    }

    /**
     * Opens the Play purchase sheet for the plan's offer token, and the purchase later arrives
     * through the constructor's listener. Nothing starts while the server setting is empty or the
     * client is not ready.
     */
    void buy(Plan plan) {
        if (SERVER.isEmpty()) {
            callback.message("구독 검증 서버 설정 전입니다. 현재 버전에서는 결제를 시작하지 않습니다.");
            return;
        }
        if (!billing.isReady()) {
            callback.message("Google Play에 연결한 후 다시 시도해 주세요.");
            return;
        }
        BillingResult result = billing.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Arrays.asList(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(plan.product).setOfferToken(plan.offer.getOfferToken()).build()))
                .build());
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
            callback.message("구독 결제를 시작하지 못했습니다 (" + result.getResponseCode() + ").");
    }

    void restore() {
        // Skipped without a message when not ready; connect calls it again after setup.
        if (!billing.isReady()) return;
        billing.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS).build(), (result, purchases) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) verify(purchases);
            else callback.message("구매 복원을 완료하지 못했습니다.");
        });
    }

    void verify(List<Purchase> purchases) {
        if (checking) return;
        // The first purchased, non-suspended purchase covering PRODUCT counts as active; pending
        // purchases do not.
        Purchase active = purchases.stream()
                .filter(p -> p.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && !p.isSuspended()
                        && p.getProducts().contains(PRODUCT))
                .findFirst().orElse(null);
        if (active == null) {
            // With no active purchase, access is revoked and the message says whether a payment is
            // still pending.
            activity.runOnUiThread(() -> {
                callback.inactive();
                boolean pending = purchases.stream().anyMatch(p ->
                        p.getPurchaseState() == Purchase.PurchaseState.PENDING);
                callback.message(pending ? "결제 대기 중입니다. 완료 후 사용 권한을 확인합니다."
                        : "월간·연간 구독 또는 장비대장 유료회원 로그인으로 이용할 수 있습니다.");
            });
            return;
        }
        if (SERVER.isEmpty()) {
            callback.message("구독 검증 서버 설정 전입니다.");
            return;
        }
        checking = true;
        worker.execute(() -> {
            try {
                JSONObject session = access.request("", "/v1/subscription/verify",
                        new JSONObject().put("purchaseToken", active.getPurchaseToken()), false);
                // A session that AccessRules rejects at the current time is raised as a 403, so it
                // is handled like a server refusal.
                if (!AccessRules.subscription(session, System.currentTimeMillis()))
                    throw new AccessClient.HttpFailure(403, "현재 구독 사용 권한이 확인되지 않았습니다.");
                // expiresAt must parse as an ISO-8601 instant; a parse failure lands in the catch
                // as an error message.
                long expires = Instant.parse(session.getString("expiresAt")).toEpochMilli();
                activity.runOnUiThread(() -> callback.granted(expires));
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    // Only 403 and 404 revoke access; other failures leave the current state and
                    // just show a message.
                    if (e instanceof AccessClient.HttpFailure
                            && (((AccessClient.HttpFailure) e).status == 403 || ((AccessClient.HttpFailure) e).status == 404))
                        callback.inactive();
                    callback.message(e.getMessage() == null ? "구독 확인 실패" : e.getMessage());
                });
            } finally { checking = false; }
        });
    }

    void close() { billing.endConnection(); }
}
