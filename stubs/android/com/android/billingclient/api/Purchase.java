// Stand-in for Google Play Billing (no registry here serves it): only what MainActivity calls.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a purchase's SKU, token and order id; in this stub getPurchaseState always gives
 * PURCHASED, unlike Play Billing, where a purchase can also be PENDING.
 */
public class Purchase {

	public static final class PurchaseState {
		public static final int UNSPECIFIED_STATE = 0;
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;
	}

	private static final List<String> acknowledged = new ArrayList<>();

	private final String sku;
	private final String purchaseToken;
	private final String orderId;

	Purchase(String sku, String purchaseToken, String orderId) {
		this.sku = sku;
		this.purchaseToken = purchaseToken;
		this.orderId = orderId;
	}

	static synchronized void acknowledge(String purchaseToken) {
		acknowledged.add(purchaseToken);
	}

	public String getSku() {
		return sku;
	}

	public int getPurchaseState() {
		return PurchaseState.PURCHASED;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public String getOrderId() {
		return orderId;
	}

	public boolean isAcknowledged() {
		synchronized (Purchase.class) {
			return acknowledged.contains(purchaseToken);
		}
	}

	public AccountIdentifiers getAccountIdentifiers() {
		return new AccountIdentifiers("account-" + purchaseToken);
	}

	public static class PurchasesResult {
		private final List<Purchase> purchases;

		PurchasesResult(List<Purchase> purchases) {
			this.purchases = purchases;
		}

		public List<Purchase> getPurchasesList() {
			return purchases;
		}
	}
}
