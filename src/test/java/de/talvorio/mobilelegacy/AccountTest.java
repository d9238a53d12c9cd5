/*
 * Drives the login dialog, and the start of a device whose stored user id the server does not
 * know, against the in-process AppServer. The first test gives a second server account an e-mail
 * and a password and starts the app as the device's own user. It then logs in to that account and
 * checks the local input checks, a refused password, the switch of stored id and labels, and that
 * the countdown follows the new account's sending at one tick per second. The second test stores
 * an id the server never issued and follows both buttons of the alert that results.
 */
package de.talvorio.mobilelegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;

import org.json.JSONObject;
import org.junit.Test;

import server.AppServer;

/** Logging in to an account, and what a user whom the server does not know may do. */
public class AccountTest extends AppTestBase {

	@Test
	public void loginChecksInputThenSwitchesToTheAccountWithOneCountdown() throws Exception {
		String accountId = server.answer(new JSONObject().put("FUN", "REG").put("googleId", "other-phone")).getString("userId");
		AppServer.User account = server.users.get(accountId);
		server.answer(new JSONObject().put("FUN", "SAVESETTINGS").put("userId", accountId).put("EMail", "anna@example.org")
			.put("LoginPass", "secret1").put("notifyMail", "0").put("notifyNotif", "0"));
		// The account's sending is due after one day and the device user's after three hours, so a
		// timer above 23 h after login shows that the countdown now follows the account.
		addSending(account, "0:1:0:0", "One day after my last life sign");
		addSending(knownUser(), "0:0:3:0", "Three hours after my last life sign");
		start();
		idleFor(10000);
		click(activity.findViewById(R.id.tvLogin));
		Dialog login = dialog();

		enterAccount(login, R.id.tvBtnLogin, "anna.example.org", "secret1");
		assertEquals(string(R.string.EmailError), alertMessage());
		enterAccount(login, R.id.tvBtnLogin, "anna@example.org", "se");
		assertEquals(string(R.string.passwordToShort), alertMessage());
		int before = server.requests.size();
		enterAccount(login, R.id.tvBtnLogin, "anna@example.org", "wrong-secret");
		// Exactly one more request: the wrong password reaches the server, and the failure alert
		// comes from its answer.
		assertEquals(before + 1, server.requests.size());
		assertEquals(string(R.string.loginNotSuccess), alertMessage());

		enterAccount(login, R.id.tvBtnLogin, "anna@example.org", "secret1");
		assertEquals(string(R.string.loginSuccess), alertMessage());
		pressAlert(AlertDialog.BUTTON_POSITIVE);
		assertFalse(login.isShowing());
		assertEquals(accountId, storedUserId());
		assertEquals(accountId, server.lastRequest("UPD").getString("userId"));
		assertEquals("+ Coins [" + account.coins + "]", text(R.id.tVCoinsButton));

		idleFor(1000);
		int timer = activity.TimerValue;
		assertTrue(timer > 23 * 3600);
		idleFor(10000);
		// Ten seconds later the value is exactly 10 lower; two countdowns running at once would
		// take 20 off.
		assertEquals(timer - 10, (int) activity.TimerValue);
	}

	@Test
	public void unknownUserMayCreateANewOneOrLogIn() throws Exception {
		prefs().edit().putString("AppPrefsUserId", "4711").commit();
		start();
		assertEquals(string(R.string.userNotFound), alertMessage());
		pressAlert(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(dialog().isShowing());
		assertNotNull(dialog().findViewById(R.id.tvBtnLogin));

		// The same stale id is still stored, since declining did not replace it, so the alert
		// shows once more.
		start();
		assertEquals(string(R.string.userNotFound), alertMessage());
		pressAlert(AlertDialog.BUTTON_POSITIVE);
		assertNotEquals("4711", storedUserId());
		assertTrue(server.users.containsKey(storedUserId()));
		assertNotNull(server.lastRequest("REG"));
	}
}
