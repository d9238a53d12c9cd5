/*
 * Checks, for each server function, the exact set of keys DownloadTask posts. A helper fills every
 * parameter field with a value that names it and runs the task against the AppServer. The test
 * compares the last request of that function with an expected key list, including the key count,
 * then checks that an empty googleId is left out.
 */
package de.talvorio.mobilelegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The keys DownloadTask sends for each function. */
public class DownloadTaskTest extends AppTestBase {

	private final DownloadTask.OnResponseListener none = new DownloadTask.OnResponseListener() {
		public void onSuccess() {
		}

		public void onFailure(String message) {
		}
	};

	/**
	 * Each value names its field, so the expected table shows the mapping: LOGIN's
	 * LoginEMail=msgTarget means the e-mail travels in paramMsgTarget. With the base class's
	 * inline executor and idle(), the request has reached the server when this returns.
	 */
	private void run(String function, String googleId) {
		DownloadTask task = new DownloadTask(RuntimeEnvironment.getApplication(), "", none);
		task.paramFunction = function;
		task.paramVersion = "version";
		task.paramGoogleId = googleId;
		task.paramLanguage = "language";
		task.paramUserId = "userId";
		task.paramValue = "value";
		task.paramText = "text";
		task.paramMsgTime = "0::0::1::0";
		task.paramMsgAs = "msgAs";
		task.paramMsgTarget = "msgTarget";
		task.paramMsgContent = "msgContent";
		task.paramMsgId = "msgId";
		task.paramMsgRefund = "msgRefund";
		task.paramToken = "token";
		task.paramAccountId = "accountId";
		task.notifyEMail = "notifyEMail";
		task.notifyNotif = "notifyNotif";
		task.execute("http://" + server.address() + "/" + MainActivity.WWWurl);
		idle();
	}

	@Test
	public void eachFunctionSendsItsOwnKeys() throws Exception {
		String common = "version=version,googleId=googleId,userId=userId";
		String message = ",MsgTimer=0::0::1::0,MsgAs=msgAs,MsgTarget=msgTarget,MsgContent=msgContent,MsgId=msgId,MsgRefund=msgRefund";
		Map<String, String> expected = new LinkedHashMap<>();
		expected.put("REG", "version=version,googleId=googleId,language=language,systemInfo=text");
		expected.put("UPD", common);
		expected.put("SETFIREBASETOKEN", common + ",subscribeInfo=value,FireToken=text");
		expected.put("CALCPRICE", common + message);
		expected.put("NEWMSG", common + message);
		expected.put("DELETEMSG", common + ",MsgId=msgId,RefundCoins=msgRefund");
		expected.put("BOUGHTITEM", common + ",Item=text,Token=token,OrderId=value,AccountId=accountId");
		expected.put("LOGIN", common + ",LoginEMail=msgTarget,LoginPass=msgContent");
		expected.put("SAVESETTINGS", common + ",EMail=msgTarget,LoginPass=msgContent,notifyMail=notifyEMail,notifyNotif=notifyNotif");
		expected.put("CONTACT", common + ",Request=msgContent");
		for (Map.Entry<String, String> entry : expected.entrySet()) {
			run(entry.getKey(), "googleId");
			JSONObject sent = server.lastRequest(entry.getKey());
			String[] pairs = entry.getValue().split(",");
			// One more than the pairs because FUN is sent too; UPD's three pairs give four keys,
			// so any extra key fails.
			assertEquals(entry.getKey() + " " + sent, pairs.length + 1, sent.length());
			for (String pair : pairs) {
				String[] keyValue = pair.split("=");
				assertEquals(entry.getKey(), keyValue[1], sent.getString(keyValue[0]));
			}
		}
		// An empty googleId makes the task drop the key rather than send an empty value.
		run("UPD", "");
		assertFalse(server.lastRequest("UPD").has("googleId"));
	}
}
