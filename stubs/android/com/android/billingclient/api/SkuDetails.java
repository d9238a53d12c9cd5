// Stand-in for Google Play Billing (no registry here serves it): only what MainActivity calls.
// The price text is the stand-in's own: two cents a coin, read from the digits of the SKU.
package com.android.billingclient.api;

import java.util.Locale;

public class SkuDetails {
	private final String sku;

	SkuDetails(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		int coins = Integer.parseInt(sku.replaceAll("[^0-9]", ""));
		return String.format(Locale.ROOT, "%.2f EUR", coins * 0.02);
	}
}
