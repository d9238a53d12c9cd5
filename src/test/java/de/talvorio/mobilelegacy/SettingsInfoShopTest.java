/*
 * Drives the settings, info and coin shop dialogs of MainActivity against the AppServer. A helper
 * stores settings straight on the server, so a test can start with an address already in use, or
 * with a user who has an e-mail, a password and notification choices. The tests then check what
 * the dialogs show, their input checks, the requests they send and the coin count after a
 * purchase.
 */
package de.talvorio.mobilelegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

/** The settings, info and contact, and the coin shop, through their dialogs. */
public class SettingsInfoShopTest extends AppTestBase {

	/**
	 * Sends SAVESETTINGS straight to the server without any dialog; notifyNotif is always 0 here.
	 */
	private void saveSettings(String userId, String email, String password, String notifyMail) throws Exception {
		server.answer(new JSONObject().put("FUN", "SAVESETTINGS").put("userId", userId).put("EMail", email)
			.put("LoginPass", password).put("notifyMail", notifyMail).put("notifyNotif", "0"));
	}

	private Dialog openSettings() {
		click(activity.findViewById(R.id.tVSettings));
		return dialog();
	}

	@Test
	public void settingsShowWhatIsStoredAndSaveChanges() throws Exception {
		String otherId = server.answer(new JSONObject().put("FUN", "REG").put("googleId", "other-phone")).getString("userId");
		saveSettings(otherId, "taken@example.org", "", "0");
		AppServer.User user = knownUser();
		saveSettings(user.userId, "me@example.org", "secret1", "1");
		enterMainView();
		Dialog settings = openSettings();
		assertEquals("me@example.org", text(settings, R.id.eTEMail));
		// The password field stays hidden until the change-password button is pressed.
		assertEquals(View.GONE, settings.findViewById(R.id.eTPassword).getVisibility());
		assertTrue(((CheckBox) settings.findViewById(R.id.cBEMails)).isChecked());
		assertFalse(((CheckBox) settings.findViewById(R.id.cBNotifciations)).isChecked());
		click(settings.findViewById(R.id.tvBtnChangePass));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.eTPassword).getVisibility());

		enterAccount(settings, R.id.tvBtnSave, "me@example", "");
		assertEquals(string(R.string.EmailError), alertMessage());
		enterAccount(settings, R.id.tvBtnSave, "me@example.org", "12345");
		assertEquals(string(R.string.passwordToShort), alertMessage());
		// Form and length pass here, so the in-use error comes from the server's answer; an empty
		// password is not refused locally.
		enterAccount(settings, R.id.tvBtnSave, "taken@example.org", "");
		assertEquals(string(R.string.emailInUse), alertMessage());
		((CheckBox) settings.findViewById(R.id.cBNotifciations)).setChecked(true);
		// An empty e-mail with a new password is saved, and the box ticked above is saved with it.
		enterAccount(settings, R.id.tvBtnSave, "", "better-secret");
		assertEquals(string(R.string.saveSuccess), alertMessage());
		pressAlert(AlertDialog.BUTTON_POSITIVE);
		assertFalse(settings.isShowing());

		settings = openSettings();
		assertEquals("", text(settings, R.id.eTEMail));
		assertTrue(((CheckBox) settings.findViewById(R.id.cBNotifciations)).isChecked());
		// Reopening shows the saved state, and the server now holds the new password.
		assertEquals("better-secret", user.password);
	}

	@Test
	public void successOfANewSendingLeadsToTheSettings() throws Exception {
		knownUser();
		enterMainView();
		Dialog sending = readySending();
		send(sending);
		send(sending);
		// The negative button of the success alert, labelled toSettings, closes the sending,
		// fetches GETSETTINGS and opens the settings dialog, known by its notifications box.
		pressAlert(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(sending.isShowing());
		assertNotNull(server.lastRequest("GETSETTINGS"));
		assertTrue(dialog().isShowing());
		assertNotNull(dialog().findViewById(R.id.cBNotifciations));
	}

	@Test
	public void infoShowsAndContactReachesTheServer() throws Exception {
		knownUser();
		enterMainView();
		click(activity.findViewById(R.id.tvInfoButton));
		Dialog info = dialog();
		assertEquals(string(R.string.infoText) + " " + string(R.string.legalInfo), text(info, R.id.tVInfoFull));
		((EditText) info.findViewById(R.id.eTContact)).setText("Please call me back.");
		click(info.findViewById(R.id.tvBtnSave));
		// The server's inbox entry ends with the typed request, so it may carry more before it.
		assertTrue(server.inbox.get(0).endsWith("Please call me back."));
		assertEquals(string(R.string.ContactSend), alertMessage());
		pressAlert(AlertDialog.BUTTON_POSITIVE);
		assertFalse(info.isShowing());
	}

	@Test
	public void shopShowsPricesAndOnlyAPaidPurchaseBringsCoins() throws Exception {
		AppServer.User user = knownUser();
		enterMainView();
		click(activity.findViewById(R.id.tVCoinsButton));
		Dialog shop = dialog();
		assertEquals("51 Coins: 1.02 EUR", text(shop, R.id.tvBtnBuyCoins51));
		assertEquals("1.300 Coins: 26.00 EUR", text(shop, R.id.tvBtnBuyCoins1300));
		for (int id : new int[]{R.id.tvBtnBuyCoins51, R.id.tvBtnBuyCoins200, R.id.tvBtnBuyCoins500, R.id.tvBtnBuyCoins1300})
			assertEquals(View.VISIBLE, shop.findViewById(id).getVisibility());

		// Without a paid flow the purchase is cancelled: a toast shows, no BOUGHTITEM is sent, and
		// the shop stays open.
		click(shop.findViewById(R.id.tvBtnBuyCoins51));
		assertEquals("Purchase Canceled", ShadowToast.getTextOfLatestToast());
		assertNull(server.lastRequest("BOUGHTITEM"));
		assertTrue(shop.isShowing());

		// Makes the next billing flow end as paid.
		BillingClient.setNextFlowPaid(true);
		click(shop.findViewById(R.id.tvBtnBuyCoins200));
		assertEquals("coins0200", server.lastRequest("BOUGHTITEM").getString("Item"));
		// The purchase no longer appears in the query once the server has been told.
		assertTrue(BillingClient.newBuilder(activity).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());
		assertEquals(string(R.string.shopThankYou), ShadowToast.getTextOfLatestToast());
		assertFalse(shop.isShowing());
		// 100 starting coins plus the 200 bought.
		assertEquals(300, user.coins);
		assertEquals("+ Coins [300]", text(R.id.tVCoinsButton));
	}
}
