/*
 * Gives a life sign by tapping the logo after the intro and checks the main view and the countdown
 * that follow. A shared helper sets up a known user with one sending, checks the SENDSIGN request
 * and the saved message, then waits 12 s; the tests read the timer field it stores.
 */
package de.talvorio.mobilelegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import server.AppServer;

/** A tap on the logo gives a life sign, opens the main view and restarts the countdown. */
public class LifeSignTest extends AppTestBase {

	private TextView timer;

	private void giveLifeSign(String sendingTime) throws Exception {
		AppServer.User user = knownUser();
		addSending(user, sendingTime, "Goes out after my last life sign");
		start();
		idleFor(INTRO_MS);
		timer = activity.findViewById(R.id.tvTimerLastSet);
		click(activity.findViewById(R.id.iVLogo));
		assertNotNull(server.lastRequest("SENDSIGN"));
		assertEquals(string(R.string.savedLifesign), timer.getText().toString());
		idleFor(12000);
	}

	@Test
	public void lifeSignOpensMainViewAndCountsDownToTheTapMessage() throws Exception {
		giveLifeSign("0:0:0:5");
		for (int id : new int[]{R.id.tvInfoButton, R.id.tVActiveTasksButton, R.id.tVNewTaskButton, R.id.tVCoinsButton, R.id.tVSettings})
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		assertEquals(View.VISIBLE, timer.getVisibility());
		assertTrue(timer.getText().toString(), timer.getText().toString().matches("00:04:\\d\\d"));
		assertEquals(Color.parseColor("#990000"), timer.getCurrentTextColor());
		assertTrue(activity.findViewById(R.id.iVLogo).isEnabled());

		// 300 s is more than the roughly 4:48 left of the five-minute sending, so the countdown
		// has ended.
		idleFor(300000);
		assertEquals(string(R.string.msgContinue), timer.getText().toString());
	}

	@Test
	public void countdownCarriesWholeMinutesHoursAndDays() throws Exception {
		giveLifeSign("0:2:0:0");
		// Each value is set, then one tick takes 1 off before the text is read: 61 becomes 60,
		// shown as 00:01:00, and 90062 becomes 90061 = 86400 + 3600 + 60 + 1, shown as 1:01:01:01.
		String[][] cases = {{"61", "00:01:00"}, {"3601", "01:00:00"}, {"86401", "1:00:00:00"}, {"90062", "1:01:01:01"}};
		for (String[] c : cases) {
			activity.TimerValue = Integer.valueOf(c[0]);
			idleFor(1000);
			assertEquals(c[1], timer.getText().toString());
		}
		assertEquals(Color.parseColor("#A56201"), timer.getCurrentTextColor());
	}
}
