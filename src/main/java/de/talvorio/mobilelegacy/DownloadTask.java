/*
 * Sends one request to a server in the background and hands the answer back on the UI thread.
 * Before `execute`, the caller sets the public `param*` fields; `paramFunction` decides which of
 * them `doInBackground` packs into a JSON body, which is POSTed to the URL given as the first
 * argument. `onPostExecute` closes the wait dialog, parses the text into `ResultJsonObject`, sets
 * the `Result*` flags and then calls `responder.onSuccess()`, whatever the outcome. The listener
 * reads the task's fields to learn the result, including `sendMsg` and `resultTimeout` for
 * timeouts.
 */
package de.talvorio.mobilelegacy;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

class DownloadTask extends AsyncTask<String, Void, String> {

    /**
     * Set true only once `connect()` has returned, so a `SocketTimeoutException` can tell a
     * connect timeout from an answer timeout.
     */
    public Boolean running = false;
    public Boolean showWaitDialog = false;
    /**
     * Set true in `onPostExecute` and cleared there when parsing fails or the answer has an
     * "Error" key.
     */
    public Boolean ResultIsJson = false;
    /**
     * Holds the parsed answer of the last successful parse; a failed parse leaves the earlier
     * object in place.
     */
    public JSONObject ResultJsonObject;
    public Boolean ResultVersionCheck = false;
    public String ResultVersionNow = "";
    public Boolean ResultUserCheck = true;
    public Boolean ResultBotVerfiy = false;
    public String ResultBotVerfiyId = "";

    public String paramFunction = "";
    public String paramVersion = "";
    public String paramLanguage = "";
    public String paramGoogleId = "";
    public String paramUserId = "";
    public String paramValue = "";
    public String paramText = "";
    public String paramMsgTime = "";
    public String paramMsgAs = "";
    public String paramMsgTarget = "";
    public String paramMsgContent = "";
    public String paramMsgId = "";
    public String paramMsgRefund = "";
    public String paramToken = "";
    public String paramAccountId = "";
    public String notifyEMail = "";
    public String notifyNotif = "";
    /**
     * Same text that `doInBackground` returns, kept so the listener can read it; an empty string
     * after any failure.
     */
    public String result;

    /**
     * Set only on a connect timeout. A read timeout leaves it false.
     */
    public Boolean resultTimeout = false;
    /**
     * Empty when there was no timeout, "1" for a connect timeout, "2" when the server's answer
     * timed out.
     */
    public String sendMsg = "";

    /**
     * Called once at the end of `onPostExecute`.
     */
    private OnResponseListener responder;

    /**
     * Set to null after the first `onPostExecute`, so the dialog is dismissed at most once.
     */
    private android.app.ProgressDialog myProgressDialog;

    /**
     * Builds a non-cancelable wait dialog that shows `text`, but it only appears when
     * `showWaitDialog` is set before `execute`.
     */
    public DownloadTask(Context context, String text, OnResponseListener responder) {
        this.myProgressDialog = new ProgressDialog(context, text);
        this.responder = responder;
    }

    /**
     * Uses the caller's dialog as it is, so whether it can be cancelled is up to the caller.
     */
    public DownloadTask(android.app.ProgressDialog progressDialog, OnResponseListener responder) {
        this.myProgressDialog = progressDialog;
        this.responder = responder;
        this.resultTimeout = false;
    }

    @Override
    protected void onPreExecute() {
        // An empty function is only logged; the request is still sent with FUN "".
        if (paramFunction.equals("")){
            if(MainActivity.DebugMode) Log.v("MobileLegacyTag","ERROR: function nicht gesetzt in DownloadTask Objekt");
        }
        if (showWaitDialog) myProgressDialog.show();
    }

    @Override
    protected String doInBackground(String... targeturl) {

        InputStream dataIs = null;
        InputStreamReader dataReader = null;
        HttpURLConnection conn = null;
        String download_result = "";

        // Cleared first so a value from an earlier run can't remain.
        sendMsg = "";

        JSONObject requestJson = new JSONObject();

        try {

            // Every request carries version and FUN; googleId is added only when it isn't empty.
            requestJson.put("version",paramVersion);
            requestJson.put("FUN",paramFunction);
            if (!paramGoogleId.equals("")) requestJson.put("googleId",paramGoogleId);

            // Registration sends language and system info instead of a user id; every other
            // function sends userId, even when it is empty.
            if (paramFunction.equals("REG")) {
                requestJson.put("language",paramLanguage);
                requestJson.put("systemInfo",paramText);
            } else {
                requestJson.put("userId",paramUserId);
            }

            // The generic fields take different meanings per function: here `paramValue` becomes
            // subscribeInfo and `paramText` the token.
            if (paramFunction.equals("SETFIREBASETOKEN")){
                requestJson.put("subscribeInfo",paramValue);
                requestJson.put("FireToken",paramText);
            }

            // Both functions send the same six message keys, so a price can be calculated from the
            // same data as the message.
            if (paramFunction.equals("NEWMSG") || paramFunction.equals("CALCPRICE")) {
                requestJson.put("MsgTimer", paramMsgTime);
                requestJson.put("MsgAs", paramMsgAs);
                requestJson.put("MsgTarget", paramMsgTarget);
                requestJson.put("MsgContent", paramMsgContent);
                requestJson.put("MsgId", paramMsgId);
                requestJson.put("MsgRefund",paramMsgRefund);
            }

            // For deletion, `paramMsgRefund` goes out under the key RefundCoins.
            if (paramFunction.equals("DELETEMSG")) {
                requestJson.put("MsgId",paramMsgId);
                requestJson.put("RefundCoins",paramMsgRefund);
            }

            if (paramFunction.equals("BOUGHTITEM")) {
                requestJson.put("Item", paramText);
                requestJson.put("Token", paramToken);
                requestJson.put("OrderId", paramValue);
                requestJson.put("AccountId", paramAccountId);
            }

            // Login reuses `paramMsgTarget` for the e-mail and `paramMsgContent` for the password.
            if (paramFunction.equals("LOGIN")){
                requestJson.put("LoginEMail", paramMsgTarget);
                requestJson.put("LoginPass", paramMsgContent);
            }

            if (paramFunction.equals("SAVESETTINGS")){
                requestJson.put("EMail", paramMsgTarget);
                requestJson.put("LoginPass", paramMsgContent);
                requestJson.put("notifyMail", notifyEMail);
                requestJson.put("notifyNotif", notifyNotif);
            }

            if (paramFunction.equals("CONTACT")){
                requestJson.put("Request",paramMsgContent);
            }

            String jsonStringPlain = requestJson.toString();

            // requests carrying a password are not written to the log
            if(MainActivity.DebugMode) Log.v("MobileLegacyTag", "MEIN REQ PLAIN: " + (requestJson.has("LoginPass") ? "FUN " + paramFunction : jsonStringPlain));

            // Only the first argument is used; calling `execute()` without one throws, which the
            // generic catch swallows, giving an empty result.
            URL url = new URL(targeturl[0]);
            if(MainActivity.DebugMode) Log.v("MobileLegacyTag", "MEIN TARGET URL: " + targeturl[0]);

            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            // The connect wait and each wait for the answer are bounded to 7000 ms.
            conn.setConnectTimeout(7000);
            conn.setReadTimeout(7000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("n","1");

            conn.connect();
            // Marks that the connect phase is over; the `SocketTimeoutException` handler relies on
            // it.
            running = true;

            DataOutputStream printout = new DataOutputStream(conn.getOutputStream ());
            // The body is sent as UTF-8 bytes.
            printout.write(jsonStringPlain.getBytes("UTF-8"));
            printout.flush ();
            printout.close ();

            // For an HTTP error status, `HttpURLConnection` throws an `IOException` here, which
            // ends in the generic catch with an empty result.
            dataIs = conn.getInputStream();
            // No charset is given, so the answer is decoded with the platform's default charset.
            dataReader = new InputStreamReader(dataIs);

            StringBuilder response = new StringBuilder();
            // `readLine` drops line breaks, so a multi-line answer is joined into one string
            // without separators.
            BufferedReader reader = new BufferedReader(dataReader);
            String line = reader.readLine();
            while (line != null) {
                response.append(line);
                line = reader.readLine();
            }

            download_result = response.toString();
            if (MainActivity.DebugMode) Log.v("MobileLegacyTag", "DONE LOADING RESPONSE!");
            ResultIsJson = true;

        } catch (ConnectTimeoutException cte) {
            if (MainActivity.DebugMode) Log.v("MobileLegacyTag", "ERROR: CONNECTION TO SERVER TIMEOUT");
            sendMsg = "1";
            resultTimeout = true;
        } catch (SocketTimeoutException ste) {
            if (MainActivity.DebugMode) Log.v("MobileLegacyTag", running ? "ERROR: HOST ANSWER TIMEOUT" : "ERROR: CONNECTION TO SERVER TIMEOUT");
            // HttpURLConnection throws this for a connect timeout too; running is still false then.
            sendMsg = running ? "2" : "1";
            resultTimeout = !running;
        } catch (Exception e) {
            if (MainActivity.DebugMode) Log.v("MobileLegacyTag", "ERROR: " + e.getMessage());
        } finally {
            // closes the answer's stream and releases the connection on every outcome
            if (conn != null) conn.disconnect();
        }

        result = download_result;
        return download_result;
    }

    @Override
    protected void onPostExecute(String result) {

        if (MainActivity.DebugMode) Log.v("MobileLegacyTag", "RESULT WAS (" + paramFunction + "): " + result);

        // Reset first; the parse below decides whether it stays true.
        ResultIsJson = true;

        try {
            //kill our progress dialog
            if (showWaitDialog) {
                if (myProgressDialog != null && myProgressDialog.isShowing()) {
                    myProgressDialog.dismiss();
                }
            }
        } catch (Exception e) {
        } finally {
            // Done in finally so the reference is released even if dismissing throws.
            myProgressDialog = null;
        }

        try {
            // An empty result from a failed request fails to parse here. ResultJsonObject then
            // keeps its earlier value, which is null on the first run.
            ResultJsonObject = new JSONObject(result);
            // Set on any successful parse, even when the answer also carries an "Error" entry.
            ResultVersionCheck = true;
            if (ResultJsonObject.has("Error")) {
                ResultIsJson = false;
                if(MainActivity.DebugMode) Log.v("MobileLegacyTag", "ERROR: JSON has ERROR Entry: " + ResultJsonObject.getString("Error"));
            }
        } catch (Exception jsone) {
            ResultIsJson = false;
            if (MainActivity.DebugMode) Log.v("MobileLegacyTag", "ERROR: JSON-Exception (DownloadTask): " + jsone.getMessage());
        }

        try {
            // Called for success and failure alike; exceptions thrown by the listener are only
            // logged.
            responder.onSuccess();
        } catch (Exception Ex) {
            if (MainActivity.DebugMode) Log.v("MobileLegacyTag", "ERROR: Download-Exception (DownloadTask): " + Ex.getMessage());
        }
    }

    // Maps the data to a digit pattern and builds a code from the digits at the given position
    private String matchUp(String data, Integer difficulty) {

        // The replacements run strictly in this order, each on the output of the one before, and
        // pairs are handled before their single character so a pair is not split.
        String matched = data;

        matched = matched.replace("11","ba");
        matched = matched.replace("1","ab");
        matched = matched.replace("22","aa");
        matched = matched.replace("2","bb");
        matched = matched.replace("33","ca");
        matched = matched.replace("3","ac");
        matched = matched.replace("44","bc");
        matched = matched.replace("4","cb");
        matched = matched.replace("55","cc");
        matched = matched.replace("5","ad");
        matched = matched.replace("66","da");
        matched = matched.replace("6","bd");
        matched = matched.replace("77","db");
        matched = matched.replace("7","cd");
        matched = matched.replace("88","dc");
        matched = matched.replace("8","dd");
        matched = matched.replace("99","ae");
        matched = matched.replace("9","ea");
        matched = matched.replace("00","be");
        matched = matched.replace("0","eb");
        matched = matched.replace("aa","..");
        matched = matched.replace("a","--");
        matched = matched.replace("bb",".-");
        matched = matched.replace("b","-.");
        matched = matched.replace("cc","-,");
        matched = matched.replace("c",",-");
        matched = matched.replace("dd",".,");
        matched = matched.replace("d",",.");
        matched = matched.replace("ee",",,");
        matched = matched.replace("e","._");
        matched = matched.replace("ff","_.");
        matched = matched.replace("f","__");
        matched = matched.replace("gg","_-");
        matched = matched.replace("g","-_");
        matched = matched.replace("hh","_,");
        matched = matched.replace("h",",_");
        matched = matched.replace("ii",".+");
        matched = matched.replace("i","+.");
        matched = matched.replace("jj","-+");
        matched = matched.replace("j","+-");
        matched = matched.replace("kk",",+");
        matched = matched.replace("k","+,");
        matched = matched.replace("ll","_+");
        matched = matched.replace("l","+_");
        matched = matched.replace("mm","++");
        matched = matched.replace("n","");
        matched = matched.replace("o","");
        matched = matched.replace("p","");
        matched = matched.replace("q","");
        matched = matched.replace("r","");
        matched = matched.replace("s","");
        matched = matched.replace("t","");
        matched = matched.replace("u","");
        matched = matched.replace("v","");
        matched = matched.replace("w","");
        matched = matched.replace("x","");
        matched = matched.replace("y","");
        matched = matched.replace("z","");
        matched = matched.replace("..","0");
        matched = matched.replace(".","9");
        matched = matched.replace(",,","8");
        matched = matched.replace(",","7");
        matched = matched.replace("--","6");
        matched = matched.replace("-","5");
        matched = matched.replace("__","4");
        matched = matched.replace("_","3");
        matched = matched.replace("++","2");
        matched = matched.replace("+","1");

        while (matched.length() < 200) matched = matched + matched;

        String temphash = "";
        String tempnumlevel = "";

        // Needs difficulty of at least 3; for example, difficulty 10 gives position 7 and takes
        // characters 7 to 12.
        Integer nowposition = difficulty - 3;
        temphash = matched.substring(nowposition,nowposition + 6);

        // Positions below 9 get a leading zero, so 7 becomes "07", while 12 stays "12".
        if (nowposition < 9) tempnumlevel = "0" + nowposition;
        else {
            tempnumlevel = String.valueOf(nowposition);
        }
        // For difficulty 10 the result is "15", then the six characters, then "07".
        return "15" + temphash + tempnumlevel;
    }

    /**
     * This class calls only `onSuccess`; the listener learns about failure from the task's result
     * fields.
     */
    public static interface OnResponseListener {
        public void onSuccess();
        public void onFailure(String message);
    }

    /**
     * An inner class with cancelling turned off, so the user can't back out of the wait dialog
     * while a request runs.
     */
    public class ProgressDialog extends android.app.ProgressDialog {

        public ProgressDialog(Context context,String text) {
            super(context);
            this.setCancelable(false);
            setMessage(text);
        }
    }

}
