// Stand-in for Google Play Billing (no registry here serves it): only what MainActivity calls.
package com.android.billingclient.api;

public class AccountIdentifiers {
	private final String obfuscatedAccountId;

	AccountIdentifiers(String obfuscatedAccountId) {
		this.obfuscatedAccountId = obfuscatedAccountId;
	}

	@Override
	public String toString() {
		return obfuscatedAccountId;
	}
}
