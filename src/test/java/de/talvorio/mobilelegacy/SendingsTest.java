/*
 * Drives the sendings dialogs of MainActivity against the AppServer after enterMainView. The
 * helpers open the list, build a row through the list's adapter and open a row's edit dialog by an
 * item click; each returns the newest dialog. The tests check the order of the new-sending input
 * checks, that a CALCPRICE quote comes before NEWMSG, and the coin and count labels after saving.
 * They also cover edits with refunds, deletes, wrapping arrows, and the failures of too few coins,
 * a lost user and a slow server.
 */
package de.talvorio.mobilelegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import server.AppServer;

/** The sendings: a new one, the list, editing and deleting, through their dialogs. */
public class SendingsTest extends AppTestBase {

	private Dialog openList() {
		click(activity.findViewById(R.id.tVActiveTasksButton));
		return dialog();
	}

	/**
	 * Asks the adapter for a fresh view of the position, with no view to reuse, instead of reading
	 * the list's children.
	 */
	private View row(Dialog list, int position) {
		ListView listView = list.findViewById(R.id.lVAllSendings);
		return listView.getAdapter().getView(position, null, listView);
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private Dialog edit(int position) {
		Dialog list = openList();
		ListView listView = list.findViewById(R.id.lVAllSendings);
		// The position also serves as the row id; idle() then runs what the click posted.
		listView.performItemClick(row(list, position), position, position);
		idle();
		return dialog();
	}

	@Test
	public void newSendingIsCheckedPricedAndSaved() throws Exception {
		AppServer.User user = knownUser();
		enterMainView();
		Dialog dialog = newSending();
		send(dialog);
		// No time has been chosen yet, and this check comes before any other.
		assertEquals(string(R.string.timeSelError), alertMessage());

		hold(dialog.findViewById(R.id.iVMinuteUp), 175);
		assertEquals("15", text(dialog, R.id.tVMinuteValue));
		click(dialog.findViewById(R.id.tVMinuteValue));
		// Tapping the value clears the minutes held up to 15, so only the hour tap below stays and
		// the sending is stored as 0:0:1:0.
		assertEquals("0", text(dialog, R.id.tVMinuteValue));
		hold(dialog.findViewById(R.id.iVHourUp), 0);
		assertEquals("1", text(dialog, R.id.tVHourValue));

		RadioButton mail = dialog.findViewById(R.id.rBSendAsMail);
		assertTrue(mail.isEnabled());
		click(mail);
		assertTrue(dialog.findViewById(R.id.eTSendTo).isEnabled());
		assertTrue(dialog.findViewById(R.id.eTSendMsg).isEnabled());
		assertEquals(string(R.string.sendToMail), text(dialog, R.id.tVSendToHead));

		EditText to = dialog.findViewById(R.id.eTSendTo);
		EditText message = dialog.findViewById(R.id.eTSendMsg);
		// The checks run in turn: the address form, then the confirm box, then too short and too
		// long a text; each must pass before the next is reported.
		to.setText("heir.example.org");
		send(dialog);
		assertEquals(string(R.string.EmailError), alertMessage());
		to.setText("heir@example.org");
		send(dialog);
		assertEquals(string(R.string.sendMailConfirmError), alertMessage());
		((CheckBox) dialog.findViewById(R.id.cBConfirm)).setChecked(true);
		message.setText("Too short");
		send(dialog);
		assertEquals(string(R.string.TextError), alertMessage());
		message.setText(new String(new char[AppServer.MAX_CHARS_MAIL + 1]).replace('\0', 'x'));
		send(dialog);
		assertEquals(string(R.string.TextError2, "1001", "1000"), alertMessage());

		message.setText("Der Schl\u00fcssel liegt unter der Matte.");
		send(dialog);
		// One CALCPRICE in all: none of the refused presses reached the server.
		assertEquals(1, server.requests.stream().filter(r -> r.optString("FUN").equals("CALCPRICE")).count());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.llPriceMsg).getVisibility());
		// The quote is 11 coins of the 100 held, and the button turns into the start button.
		assertEquals(string(R.string.priceMsgOk, "11", "100"), text(dialog, R.id.tVPriceMsg));
		assertEquals(string(R.string.btnStartTask), text(dialog, R.id.tvBtnSendNewTask));

		send(dialog);
		assertEquals(string(R.string.newTaskSuccess) + "\n" + string(R.string.pleaseEnterContact), alertMessage());
		assertEquals(string(R.string.toSettings), alert().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		AppServer.Sending saved = user.sendings.values().iterator().next();
		assertEquals("0:0:1:0", saved.time);
		assertEquals("heir@example.org", saved.target);
		assertEquals("Der Schl\u00fcssel liegt unter der Matte.", saved.message);

		pressAlert(AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		// 100 coins less the quoted 11 leaves 89.
		assertEquals("+ Coins [89]", text(R.id.tVCoinsButton));
		assertEquals("+ Sendings[1/0]", text(R.id.tVActiveTasksButton));
	}

	@Test
	public void listShowsNoSendingsOrARowForEach() throws Exception {
		AppServer.User user = knownUser();
		enterMainView();
		Dialog list = openList();
		assertEquals(View.VISIBLE, list.findViewById(R.id.tVNoSending).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.lVAllSendings).getVisibility());
		click(list.findViewById(R.id.iVClose));
		assertFalse(list.isShowing());

		addSending(user, "0:0:0:5", "Sent already");
		// The 600 s that pass on the server send the five-minute sending before the second one is
		// added.
		server.passTime(600);
		addSending(user, "0:1:0:0", "Still waiting");
		enterMainView();
		list = openList();
		assertEquals(View.GONE, list.findViewById(R.id.tVNoSending).getVisibility());
		// allTasks holds one record per sending, split by ##NEXTDAT##, with fields split by ##D##;
		// field 3 is the date each row shows.
		String[] records = activity.allTasks.split("##NEXTDAT##");
		assertEquals(2, records.length);
		String[] sent = records[0].split("##D##");
		String[] active = records[1].split("##D##");

		View row = row(list, 0);
		// Rows keep the order in which the sendings were added; the sent one is marked gesendet
		// and gets the clock_send icon.
		assertEquals("E-Mail an: heir@example.org / " + sent[3] + " (gesendet)", text(row, R.id.tVDate));
		assertEquals("Sent already", text(row, R.id.tVMessage));
		assertEquals(R.drawable.clock_send, shadowOf(((ImageView) row.findViewById(R.id.iVSendState)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.email, shadowOf(((ImageView) row.findViewById(R.id.iVMsgLogo)).getDrawable()).getCreatedFromResId());
		row = row(list, 1);
		assertEquals("E-Mail an: heir@example.org / " + active[3] + " (aktiv)", text(row, R.id.tVDate));
		assertEquals("Still waiting", text(row, R.id.tVMessage));
	}

	@Test
	public void editingFillsTheDialogAndReplacesTheSendingWithItsRefund() throws Exception {
		AppServer.User user = knownUser();
		AppServer.Sending sending = addSending(user, "0:1:0:0", "Old words for my heir.");
		enterMainView();
		Dialog dialog = edit(0);
		assertEquals(string(R.string.headChange), text(dialog, R.id.tVHeader));
		assertEquals("1", text(dialog, R.id.tVDayValue));
		assertEquals("0", text(dialog, R.id.tVHourValue));
		assertEquals("heir@example.org", text(dialog, R.id.eTSendTo));
		assertEquals("Old words for my heir.", text(dialog, R.id.eTSendMsg));
		assertTrue(((RadioButton) dialog.findViewById(R.id.rBSendAsMail)).isChecked());
		String[] record = activity.allTasks.split("##D##");
		assertEquals(string(R.string.sendingInfoCreated) + "\n" + string(R.string.sendingInfoExec) + "\n" + string(R.string.sendingInfoPaid)
			+ "\n" + string(R.string.sendingInfoRefund) + "\n", text(dialog, R.id.tVInfo));
		// record[9] is the creation date, followed by no execution yet, 11 coins paid and 5
		// refundable.
		assertEquals(record[9] + "\n-\n11 Coins\n5 Coins\n", text(dialog, R.id.tVInfoValues));

		((EditText) dialog.findViewById(R.id.eTSendMsg)).setText("New words for my heir.");
		send(dialog);
		// The quote names the sending's id, so it is for a change, and its text names the 5 coin
		// refund.
		assertEquals(String.valueOf(sending.id), server.lastRequest("CALCPRICE").getString("MsgId"));
		assertTrue(text(dialog, R.id.tVPriceMsg).startsWith(string(R.string.changeDialogInfo, "5") + "\n\n"));
		send(dialog);
		assertEquals("5", server.lastRequest("NEWMSG").getString("MsgRefund"));
		pressAlert(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, user.sendings.size());
		assertEquals("New words for my heir.", user.sendings.get(sending.id).message);
		// 100 less 11 for the first version is 89; the refund of 5 gives 94, and the new price of
		// 11 leaves 83.
		assertEquals("+ Coins [83]", text(R.id.tVCoinsButton));
	}

	@Test
	public void deleteAsksNamingTheRefundAndDropsTheSending() throws Exception {
		AppServer.User user = knownUser();
		AppServer.Sending active = addSending(user, "0:1:0:0", "Still waiting");
		AppServer.Sending sent = addSending(user, "0:0:0:5", "Sent already");
		// Passing 600 s sends the five-minute sending, so only the first one stays active.
		server.passTime(600);
		enterMainView();
		// Row 0 is the first-added, still active sending, and its delete names a refund of 5.
		Dialog dialog = edit(0);
		click(dialog.findViewById(R.id.tvBtnDelTask));
		assertEquals(string(R.string.DeleteDialog, "5"), alertMessage());
		pressAlert(AlertDialog.BUTTON_POSITIVE);
		assertEquals(string(R.string.delTaskSuccess), alertMessage());
		pressAlert(AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		assertFalse(user.sendings.containsKey(active.id));
		assertEquals(1, activity.allTasks.split("##NEXTDAT##").length);
		assertEquals("+ Coins [" + user.coins + "]", text(R.id.tVCoinsButton));

		dialog = edit(0);
		click(dialog.findViewById(R.id.tvBtnDelTask));
		assertEquals(string(R.string.DeleteDialogWithoutRefund), alertMessage());
		// Removing the sent one on the server before confirming makes the delete fail with
		// ERRORMSGNOTFOUND, which is added to the message and leaves the dialog open.
		user.sendings.remove(sent.id);
		pressAlert(AlertDialog.BUTTON_POSITIVE);
		assertEquals(string(R.string.delTaskNoSuccess) + " ERRORMSGNOTFOUND", alertMessage());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void arrowsWrapAtTheirEnds() throws Exception {
		knownUser();
		enterMainView();
		Dialog dialog = newSending();
		// Each arrow is tapped once from its start value; down from 0 wraps to the top of its
		// range (hours to 23, days to 364, years to 10), and for hours, days and years up from
		// that top returns to 0.
		int[][] steps = {{R.id.iVMinuteDown, R.id.tVMinuteValue, 55}, {R.id.iVMinuteUp, R.id.tVMinuteValue, 5},
			{R.id.iVHourDown, R.id.tVHourValue, 23}, {R.id.iVHourUp, R.id.tVHourValue, 0},
			{R.id.iVDayDown, R.id.tVDayValue, 364}, {R.id.iVDayUp, R.id.tVDayValue, 0},
			{R.id.iVYearDown, R.id.tVYearValue, 10}, {R.id.iVYearUp, R.id.tVYearValue, 0}};
		for (int[] step : steps) {
			hold(dialog.findViewById(step[0]), 0);
			assertEquals(String.valueOf(step[2]), text(dialog, step[1]));
		}
	}

	@Test
	public void changedTimeAsksForANewPrice() throws Exception {
		knownUser();
		enterMainView();
		Dialog dialog = readySending();
		send(dialog);
		// Changing the year after the quote turns the button back to asking for a price, so the
		// next press sends a new CALCPRICE for 1::0::1::0 and no NEWMSG.
		hold(dialog.findViewById(R.id.iVYearUp), 0);
		assertEquals(string(R.string.btnGetPrice), text(dialog, R.id.tvBtnSendNewTask));
		send(dialog);
		assertEquals("1::0::1::0", server.lastRequest("CALCPRICE").getString("MsgTimer"));
		assertNull(server.lastRequest("NEWMSG"));
	}

	@Test
	public void tooFewCoinsShowNoStartButtonAndAreRefused() throws Exception {
		AppServer.User user = knownUser();
		// 5 coins are fewer than the 11 the quote costs in the other tests, so no price is shown
		// and a second press is refused.
		user.coins = 5;
		enterMainView();
		Dialog dialog = readySending();
		send(dialog);
		assertEquals(View.GONE, dialog.findViewById(R.id.llPriceMsg).getVisibility());
		assertEquals(string(R.string.btnGetPrice), text(dialog, R.id.tvBtnSendNewTask));
		send(dialog);
		assertEquals(string(R.string.errorNotEnoughCoins), alertMessage());
		assertTrue(user.sendings.isEmpty());
	}

	@Test
	public void quoteForAUserTheServerLostIsAServerError() throws Exception {
		knownUser();
		enterMainView();
		Dialog dialog = readySending();
		// The users are cleared after the dialog is filled, so the quote is asked for a user the
		// server no longer has.
		server.users.clear();
		send(dialog);
		assertEquals(string(R.string.serverError), alertMessage());
		assertEquals(View.GONE, dialog.findViewById(R.id.llPriceMsg).getVisibility());
	}

	@Test
	public void quoteThatComesTooLateIsNotWaitedFor() throws Exception {
		knownUser();
		enterMainView();
		Dialog dialog = readySending();
		// A one-connection socket on a free local port that accepts the request and answers only
		// after 20 s; the thread is a daemon so it cannot keep the test JVM alive.
		try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread answer = new Thread(() -> {
				try (Socket client = slow.accept()) {
					Thread.sleep(20000);
					client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n{\"RESULT\":\"OK\",\"price\":11,\"coins\":100}".getBytes());
				} catch (Exception e) {
				}
			});
			answer.setDaemon(true);
			answer.start();
			MainActivity.WWWserver = "127.0.0.1:" + slow.getLocalPort();
			// With the base class's inline executor the task runs in this thread, so send returns
			// only once the app stops waiting, before the answer comes.
			send(dialog);
		}
		// The progress dialog is the newest dialog and is already closed, while the sending dialog
		// stays open without a price.
		assertTrue(dialog() instanceof DownloadTask.ProgressDialog);
		assertFalse(dialog().isShowing());
		assertTrue(dialog.isShowing());
		assertEquals(View.GONE, dialog.findViewById(R.id.llPriceMsg).getVisibility());
	}
}
