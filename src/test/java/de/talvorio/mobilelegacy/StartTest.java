package de.talvorio.mobilelegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.iid.FirebaseInstanceId;

/** The app starts: the intro runs and a new user registers with the server. */
public class StartTest extends AppTestBase {

	@Test
	public void newUserStartsThroughIntroAndRegisters() throws Exception {
		start();
		JSONObject reg = server.lastRequest("REG");
		assertEquals(ANDROID_ID, reg.getString("googleId"));
		assertFalse(reg.has("userId"));
		idleFor(INTRO_MS);

		ImageView logo = activity.findViewById(R.id.iVLogo);
		assertEquals(R.drawable.logo_10, shadowOf(logo.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvTimerLastSet).getVisibility());
		assertEquals(string(R.string.welcome), text(R.id.tvTimerLastSet));

		String userId = activity.getSharedPreferences(MainActivity.PrefsName, Context.MODE_PRIVATE).getString("AppPrefsUserId", "-");
		assertTrue(server.users.containsKey(userId));
		assertEquals("+ Coins [" + server.users.get(userId).coins + "]", text(R.id.tVCoinsButton));

		JSONObject token = server.lastRequest("SETFIREBASETOKEN");
		assertNotNull(token);
		assertEquals(userId, token.getString("userId"));
		assertEquals("appInfo" + reg.getString("language") + " | success", token.getString("subscribeInfo"));
		assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), token.getString("FireToken"));
	}

	@Test
	public void savedLanguageIsTheOneSent() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PrefsName, Context.MODE_PRIVATE)
			.edit().putString("AppPrefsLanguageChoosen", "de").commit();
		start();
		assertEquals("de", server.lastRequest("REG").getString("language"));
		assertEquals("appInfode | success", server.lastRequest("SETFIREBASETOKEN").getString("subscribeInfo"));
	}
}
