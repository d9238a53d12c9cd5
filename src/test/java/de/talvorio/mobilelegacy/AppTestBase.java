package de.talvorio.mobilelegacy;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.AppServer;

/** Starts the server replacement, points the app at it and drives MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String ANDROID_ID = "9774d56d682e549c";
	/** Past the intro: the logo settles 5.9 s after onCreate. */
	static final long INTRO_MS = 8000;

	protected AppServer server;
	protected MainActivity activity;

	@Before
	public void startServer() throws Exception {
		server = new AppServer();
		MainActivity.WWWprotocol = "http";
		MainActivity.WWWserver = server.address();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** A user the server knows, stored on the device as the app stores it. */
	protected AppServer.User knownUser() throws Exception {
		String userId = server.answer(new JSONObject().put("FUN", "REG").put("googleId", ANDROID_ID)).getString("userId");
		prefs().edit().putString("AppPrefsUserId", userId).commit();
		return server.users.get(userId);
	}

	/** An active e-mail sending on the server, due after the given Y:D:H:M time. */
	protected AppServer.Sending addSending(AppServer.User user, String time, String message) throws Exception {
		server.answer(new JSONObject().put("FUN", "NEWMSG").put("userId", user.userId).put("MsgTimer", time.replace(":", "::"))
			.put("MsgAs", "email").put("MsgTarget", "heir@example.org").put("MsgContent", message).put("MsgId", ""));
		AppServer.Sending last = null;
		for (AppServer.Sending sending : user.sendings.values())
			last = sending;
		return last;
	}

	protected MainActivity start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	/** Starts the app for a known user and gives a life sign, which opens the main view. */
	protected void enterMainView() {
		start();
		idleFor(INTRO_MS);
		click(activity.findViewById(R.id.iVLogo));
		idleFor(12000);
	}

	protected Dialog newSending() {
		click(activity.findViewById(R.id.tVNewTaskButton));
		return dialog();
	}

	protected void send(Dialog dialog) {
		click(dialog.findViewById(R.id.tvBtnSendNewTask));
	}

	/** A new sending filled in for an hour, ready for its quote. */
	protected Dialog readySending() {
		Dialog dialog = newSending();
		hold(dialog.findViewById(R.id.iVHourUp), 0);
		click(dialog.findViewById(R.id.rBSendAsMail));
		((EditText) dialog.findViewById(R.id.eTSendTo)).setText("heir@example.org");
		((CheckBox) dialog.findViewById(R.id.cBConfirm)).setChecked(true);
		((EditText) dialog.findViewById(R.id.eTSendMsg)).setText("The key is under the mat.");
		return dialog;
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected void click(View view) {
		view.performClick();
		idle();
	}

	/**
	 * Presses a view, holds it for the given time and lets go; 0 is a tap. Robolectric moves its
	 * clock on with each frame, so a tap lets no time pass while the view is down.
	 */
	protected void hold(View view, long millis) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		if (millis > 0)
			idleFor(millis);
		view.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
	}

	/** The app's settings on the device. */
	protected SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PrefsName, Context.MODE_PRIVATE);
	}

	/** The user id that the app has stored on the device. */
	protected String storedUserId() {
		return prefs().getString("AppPrefsUserId", "-");
	}

	/** Types an e-mail and a password into a dialog's account fields and presses its button. */
	protected void enterAccount(Dialog dialog, int button, String email, String password) {
		((EditText) dialog.findViewById(R.id.eTEMail)).setText(email);
		((EditText) dialog.findViewById(R.id.eTPassword)).setText(password);
		click(dialog.findViewById(button));
	}

	protected String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	protected String string(int id, Object... args) {
		return activity.getString(id, args);
	}

	protected Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected String alertMessage() {
		return shadowOf(alert()).getMessage().toString();
	}

	/** Presses a button of the latest alert (AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
	protected void pressAlert(int which) {
		alert().getButton(which).performClick();
		idle();
	}
}
