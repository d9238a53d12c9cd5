/*
 * Starts MainActivity against the AppServer as a new device, a known one and an offline one. A new
 * device registers with its Android id, stores the returned id and sends its Firebase token
 * together with the language. A known one sends UPD, shows its labels and, after the intro, a
 * countdown to its sending, with the hint and the login link shown later. Without a network
 * nothing is sent and the logo offers to close the app.
 */
package de.talvorio.mobilelegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.iid.FirebaseInstanceId;

import server.AppServer;

/** The app starts: the intro runs, then a new user registers and a known one is updated. */
public class StartTest extends AppTestBase {

	@Test
	public void newUserStartsThroughIntroAndRegisters() throws Exception {
		start();
		JSONObject reg = server.lastRequest("REG");
		assertEquals(ANDROID_ID, reg.getString("googleId"));
		// A first start has no id to send; the server's reply provides one, which the app stores
		// and the test checks below.
		assertFalse(reg.has("userId"));
		idleFor(INTRO_MS);

		ImageView logo = activity.findViewById(R.id.iVLogo);
		assertEquals(R.drawable.logo_10, shadowOf(logo.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvTimerLastSet).getVisibility());
		assertEquals(string(R.string.welcome), text(R.id.tvTimerLastSet));

		String userId = storedUserId();
		assertTrue(server.users.containsKey(userId));
		assertEquals("+ Coins [" + server.users.get(userId).coins + "]", text(R.id.tVCoinsButton));

		JSONObject token = server.lastRequest("SETFIREBASETOKEN");
		assertNotNull(token);
		assertEquals(userId, token.getString("userId"));
		// subscribeInfo joins appInfo, the REG language and " | success"; with de stored it reads
		// appInfode | success.
		assertEquals("appInfo" + reg.getString("language") + " | success", token.getString("subscribeInfo"));
		assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), token.getString("FireToken"));
	}

	@Test
	public void savedLanguageIsTheOneSent() throws Exception {
		prefs().edit().putString("AppPrefsLanguageChoosen", "de").commit();
		start();
		assertEquals("de", server.lastRequest("REG").getString("language"));
		assertEquals("appInfode | success", server.lastRequest("SETFIREBASETOKEN").getString("subscribeInfo"));
	}

	@Test
	public void knownUserStartsWithCountdownThenHintAndLogin() throws Exception {
		AppServer.User user = knownUser();
		addSending(user, "0:0:2:0", "Two hours after my last life sign");
		start();
		// A stored id makes the start send UPD for that user instead of REG.
		assertEquals(user.userId, server.lastRequest("UPD").getString("userId"));
		assertEquals("+ Coins [" + user.coins + "]", text(R.id.tVCoinsButton));
		assertEquals("+ Sendings[1/0]", text(R.id.tVActiveTasksButton));

		idleFor(INTRO_MS);
		TextView timer = activity.findViewById(R.id.tvTimerLastSet);
		// Two hours less the seconds since start shows as 01:5x:xx.
		assertTrue(timer.getText().toString(), timer.getText().toString().matches("01:5\\d:\\d\\d"));
		assertEquals(Color.parseColor("#008800"), timer.getCurrentTextColor());
		assertEquals(View.GONE, activity.findViewById(R.id.tVHint).getVisibility());

		// 2 s more brings the total to 10 s, by which time the hint and the login link are shown.
		idleFor(10000 - INTRO_MS);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tVHint).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvLogin).getVisibility());
	}

	@Test
	public void withoutNetworkNothingIsSentAndTheLogoOffersToClose() throws Exception {
		knownUser();
		int before = server.requests.size();
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// With no active network the app sends nothing, which the unchanged request count checks.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		start();
		idleFor(INTRO_MS);
		assertEquals(string(R.string.noInternet), text(R.id.tvTimerLastSet));

		click(activity.findViewById(R.id.iVLogo));
		assertEquals(before, server.requests.size());
		assertEquals(string(R.string.noInternetTryBackLater), alertMessage());
		pressAlert(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}
