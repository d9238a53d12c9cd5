// Stand-in for Google Play Billing (no registry here serves it): only what MainActivity calls.
// A store that answers unpaid: a flow reports USER_CANCELED unless a test's own call to
// setNextFlowPaid has asked for one paid flow. Owned purchases live in this store, not in one
// client, so that every client of the app sees them, and callbacks run at once on the caller's thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int ITEM_ALREADY_OWNED = 7;
		public static final int ITEM_NOT_OWNED = 8;
	}

	public static final class SkuType {
		public static final String INAPP = "inapp";
	}

	private static final List<Purchase> owned = new ArrayList<>();
	private static boolean nextFlowPaid = false;
	private static int orderCount = 0;

	private final PurchasesUpdatedListener listener;
	private boolean ready = false;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	/** For tests only: the next billing flow is paid instead of cancelled. */
	public static synchronized void setNextFlowPaid(boolean paid) {
		nextFlowPaid = paid;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public boolean isReady() {
		return ready;
	}

	public void startConnection(BillingClientStateListener stateListener) {
		ready = true;
		stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
		List<SkuDetails> details = new ArrayList<>();
		for (String sku : params.skus) {
			details.add(new SkuDetails(sku));
		}
		responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		Purchase purchase = null;
		synchronized (BillingClient.class) {
			if (nextFlowPaid) {
				nextFlowPaid = false;
				orderCount++;
				purchase = new Purchase(params.skuDetails.getSku(), "token-" + orderCount, "GPA.0000-" + orderCount);
				owned.add(purchase);
			}
		}
		if (purchase == null) {
			BillingResult canceled = new BillingResult(BillingResponseCode.USER_CANCELED, "user canceled");
			listener.onPurchasesUpdated(canceled, null);
			return canceled;
		}
		BillingResult result = new BillingResult(BillingResponseCode.OK, "");
		listener.onPurchasesUpdated(result, Collections.singletonList(purchase));
		return result;
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		synchronized (BillingClient.class) {
			return new Purchase.PurchasesResult(new ArrayList<>(owned));
		}
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
		boolean found;
		synchronized (BillingClient.class) {
			found = owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
		}
		responseListener.onConsumeResponse(new BillingResult(found ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, found ? "" : "item not owned"), params.purchaseToken);
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
		Purchase.acknowledge(params.purchaseToken);
		responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder enablePendingPurchases() {
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}
}
