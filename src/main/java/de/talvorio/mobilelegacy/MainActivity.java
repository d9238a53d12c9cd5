/*
 * Runs the whole app from one activity: it registers or refreshes a user with a backend, shows a
 * countdown, sends a SENDSIGN request when the logo is tapped, lets the user create, edit and
 * delete tasks, edit settings, log in, and buy coin packs through Play Billing. Each request is a
 * DownloadTask filled through its param fields and posted to the URL built from WWWprotocol,
 * WWWserver and WWWurl. Its OnResponseListener hands the JSON reply to a receive method, which
 * updates shared fields such as userId, coins, allTasks and TimerValue. The AnimateTimerValue
 * runnable on mHandler redraws tvTimerLastSet each second, steered by WaitCount and showWaitMsg.
 * onCreate wires the views and starts the intro animation, and onResume restarts the timer loop
 * and sends REG or UPD.
 */
package de.talvorio.mobilelegacy;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.os.ConfigurationCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements PurchasesUpdatedListener so that billingClient, built with setListener(this),
 * delivers purchase results to onPurchasesUpdated. Most state lives in instance fields shared by
 * the anonymous listeners below, so a listener sees whatever a newer request or dialog has stored
 * there by the time it fires.
 */
public class MainActivity extends Activity implements PurchasesUpdatedListener
{
	// GLOBAL Constants and Variables
	final static Boolean DebugMode = false;
	/**
	 * Every Log call in the class is wrapped in an if on DebugMode, so with DebugMode false
	 * nothing is logged under this tag.
	 */
	final static String DebugTag = "MobileLegacyTag";
	/**
	 * Sent as paramVersion on every request this activity makes.
	 */
	final static String Version = "1.0";
	final static String VersionInfo = " [2020]";
	final static String PrefsName = "MobileLegacyPrefs";
	/**
	 * Each request URL is WWWprotocol + "://" + WWWserver + "/" + WWWurl. These are public static,
	 * so changing one changes every request made afterwards.
	 */
	public static String WWWserver = "api.backend.example";
	public static String WWWurl = "mobileLegacy.php";
	public static String WWWprotocol = "https";





	// GLOBAL Objects and Holders
	private static Context mContext;
	/**
	 * Each dialog field is replaced by a new Dialog whenever its popup opens, and the receive
	 * methods reach the open popup only through these fields. SettingsDialog holds either the
	 * settings popup from openSettings or the info popup from tvInfoButton, whichever opened last.
	 */
	private Dialog ShopDialog, SettingsDialog, AllTasksDialog, NewTaskDialog, LoginDialog;
	/**
	 * The response listeners read .result and .paramFunction through these fields rather than from
	 * the task that fired them, so a field must still point at the task whose reply is being
	 * handled when its listener runs.
	 */
	private DownloadTask RegisterTask, SignTask, MsgTask, BuyTask;
	/**
	 * "-" means no account yet. onResume sends REG instead of UPD, and AnimateTimerValue skips the
	 * countdown branch while it holds this value.
	 */
	private String userId = "-";
	/**
	 * Language is the device or chosen language code. LanguageChosen is read from preferences,
	 * where "-" means nothing was chosen and the device language is kept.
	 */
	private String Language = "-";
	private String LanguageChosen = "-";
	private String googleId;
	private SharedPreferences MobileLegacyPrefs;
	private BillingClient billingClient;
	ImageView iVLogo, iVLogo2;
	TextView tvInfoButton, tVNewTaskButton, tVActiveTasksButton, tVCoinsButton, tVSettings, tVLogin, tvTimerLastSet;





	// GLOBAL Primitives
	private Boolean InternetAvailable = false;
	/**
	 * WaitCount drives the timer text. Zero or more allows the countdown for a known user and, in
	 * the busy branch, steps the dot animation 1 to 4. A value of -1 pins showWaitMsg as static
	 * text and blocks the countdown.
	 */
	private Integer WaitCount = 0;
	/**
	 * Text shown by AnimateTimerValue when no countdown runs. It is set to the registering,
	 * welcome, noInternet, serverError or msgContinue strings.
	 */
	private String showWaitMsg = "";
	/**
	 * Holds the topic name "appInfo" + Language, then gets " | success" or " | fail" appended
	 * before it is sent to the server with the messaging token.
	 */
	private String subscribeFirebase = "";
	/**
	 * Set by handlePurchases to the purchase being acknowledged. ackPurchase copies its order id,
	 * token and account identifiers into the BOUGHTITEM request and then sets it back to null.
	 */
	Purchase purchaseGlobal;
	/**
	 * Filled only when initiatePurchase's SKU query returns a non-empty list. The buy buttons look
	 * up PRODUCT_ID in it to launch the billing flow.
	 */
	List<SkuDetails> skuDetailsListGlobal;
	/**
	 * Time picked in the new-task dialog. onChangeValue wraps Year over 0 to 10, Day over 0 to 364
	 * and Hour over 0 to 23. Minute moves in steps of 5 and wraps from 55 up to 5 and from 0 down
	 * to 55.
	 */
	Integer YearValue = 0;
	Integer DayValue = 0;
	Integer HourValue = 0;
	Integer MinuteValue = 0;
	/**
	 * True while a plus or minus arrow is held. onChangeValue keeps re-posting itself every 70 ms
	 * until a touch UP or CANCEL clears this flag.
	 */
	Boolean isPressing = false;
	/**
	 * Remaining seconds counted down by AnimateTimerValue, one per second.
	 */
	Integer TimerValue = 0;
	/**
	 * Timer seconds from a SENDSIGN reply, parked here until startMoveLogo or receiveSignResult
	 * moves them into TimerValue and sets this back to 0.
	 */
	Integer NewTimerValue = 0;
	/**
	 * Set by startMoveLogo once the logo has moved to the top. Later SENDSIGN replies then restart
	 * the countdown directly instead of replaying the logo animation.
	 */
	Boolean isInMainView = false;
	/**
	 * Upper limit on task message length. It starts at 30000 and is replaced by maxCharsMail
	 * whenever an UPD or REG reply carries that key.
	 */
	Integer MaxMailChars = 30000;
	/**
	 * price 0 means no quote yet, so the send button asks for CALCPRICE. A positive price makes
	 * the same button send NEWMSG. onChangeValue and onChangeRadio reset it to 0 on any change.
	 */
	Integer coins = 0;
	Integer price = 0;
	/**
	 * Refund amount from the last CALCPRICE reply. When editing a task it is sent as
	 * paramMsgRefund only when greater than 0.
	 */
	Integer payBack = 0;
	Integer nrActTasks = 0;
	Integer nrOffTasks = 0;
	/**
	 * Task list as one string. Records are separated by "##NEXTDAT##" and fields by "##D##". The
	 * dialogs use field 0 as the task id, 1 as the send method, 2 as the target, 4 as the status,
	 * 5 as the text, 6 as the time "y:d:h:m", 7 and 8 as coin amounts, and 9 and 10 as the created
	 * and executed lines.
	 */
	String allTasks = "";
	/**
	 * 0 opens the new-task dialog empty. A value n opens it filled from record n - 1 of allTasks.
	 * Both the dialog's dismiss listener and the shop's dismiss listener reset it to 0.
	 */
	Integer editSending = 0;
	/**
	 * Tag of the last tapped buy button. handlePurchases acts only on purchases whose SKU equals
	 * it.
	 */
	String PRODUCT_ID = "";
	/**
	 * True during the intro. It gates the delayed hint and login pop-up in receiveRegData and
	 * becomes false on the first logo tap.
	 */
	Boolean isInIntroMode = true;





	// GLOBAL Handler and Runnables: For Timer and Animation
	private Handler mHandler = new Handler();
	/**
	 * Repeating one-second loop on mHandler that writes tvTimerLastSet. A known user with
	 * WaitCount >= 0 gets the countdown. Anyone else gets showWaitMsg, animated with dots or shown
	 * as static text.
	 */
	private Runnable
		AnimateTimerValue = new Runnable()
		{
			@Override
			public void run()
			{
				// The countdown runs only for a known user (userId not "-") and while WaitCount is
				// not pinned at -1. Every other case falls to the wait-message branch.
				if (!userId.equals("-") && WaitCount >= 0)
				{
					if (TimerValue > 0)
					{
						// Decremented before it is shown, so the display always shows the seconds
						// left after this tick.
						TimerValue = TimerValue - 1;
						int theTime = TimerValue;
						int days = 0;
						String shour = "00";
						String smin = "00";
						String ssek = "00";

						// Splits seconds into d:hh:mm:ss. For example, 90061 gives 1 day with 3661
						// left, then 1 hour with 61 left, then 1 minute with 1 second left, and
						// shows "1:01:01:01".
						if (theTime >= 86400) {
							double d = Math.floor(theTime / 86400);
							days = (int) d;
							theTime = (int) (theTime - (d * 86400));
						}
						// Hours and minutes stay "00" when below one unit. 59 seconds show as
						// "00:00:59", and the days part appears only when days > 0.
						if (theTime >= 3600) {
							double d = Math.floor(theTime / 3600);
							int hours = (int) d;
							if (hours < 10)
								shour = "0" + hours;
							else
								shour = String.valueOf(hours);
							theTime = (int) (theTime - (d * 3600));
						}

						if (theTime >= 60) {
							double d = Math.floor(theTime / 60);
							int miNum = (int) d;
							if (miNum < 10)
								smin = "0" + miNum;
							else
								smin = String.valueOf(miNum);

							theTime = (int) (theTime - (d * 60));
						}

						if (theTime < 10)
							ssek = "0" + theTime;
						else
							ssek = String.valueOf(theTime);

						if (days > 0)
							tvTimerLastSet.setText(days + ":" + shour + ":" + smin + ":" + ssek);
						else
							tvTimerLastSet.setText(shour + ":" + smin + ":" + ssek);

						// Picks one of three text colours by time left: more than one hour and
						// under two, more than 20 minutes up to one hour, and 20 minutes or less.
						// At two hours or more no colour is set here, so the previous colour
						// stays.
						if (TimerValue > (60 * 60) && TimerValue < (60 * 60 * 2))
							tvTimerLastSet.setTextColor(Color.parseColor("#008800"));
						if (TimerValue > (20 * 60) && TimerValue <= (60 * 60))
							tvTimerLastSet.setTextColor(Color.parseColor("#A56201"));
						if (TimerValue > 0 && TimerValue <= (20 * 60))
							tvTimerLastSet.setTextColor(Color.parseColor("#990000"));

						// Re-posts itself only while time remains. The zero branch below does not
						// re-post, so the loop stops there.
						mHandler.postDelayed(AnimateTimerValue, 1000);
					}
					else
					{
						// On reaching 0 the text switches to msgContinue and WaitCount is set to
						// 0. The loop restarts only through onResume, receiveSignResult or
						// startMoveLogo.
						tvTimerLastSet.setText(getText(R.string.msgContinue));
						if (DebugMode)
							Log.v(DebugTag, "TimerValue was: " + TimerValue + " (Showing tap message instead of timer)");

						WaitCount = 0;
					}
				}
				else    // to busy for Animation
				{
					// For a non-negative WaitCount the text cycles ".msg.", "..msg..",
					// "...msg...", "msg", and WaitCount goes back to 0 at step 4. At -1 the text
					// is shown as it is.
					if (WaitCount >= 0)    // Jobs are running animate Waiting Message
					{
						WaitCount = WaitCount + 1;

						if (WaitCount == 1)
							tvTimerLastSet.setText("." + showWaitMsg + ".");
						if (WaitCount == 2)
							tvTimerLastSet.setText(".." + showWaitMsg + "..");
						if (WaitCount == 3)
							tvTimerLastSet.setText("..." + showWaitMsg + "...");
						if (WaitCount == 4) {
							tvTimerLastSet.setText(showWaitMsg);
							WaitCount = 0;
						}
					}
					else        // static message without animation
						tvTimerLastSet.setText(showWaitMsg);

					// This branch always re-posts, so the wait text keeps refreshing until a reply
					// sets a known user and a non-negative WaitCount.
					mHandler.postDelayed(AnimateTimerValue, 1000);
				}
			}
		};



		// DIALOG BUILDER: TOOLS AND EVENT LISTENER FOR WWW SERVER
		AcknowledgePurchaseResponseListener ackPurchase =
			new AcknowledgePurchaseResponseListener()
			{
				@Override
				public void onAcknowledgePurchaseResponse(BillingResult billingResult)
				{
					// Any non-OK acknowledgement result does nothing here. No BOUGHTITEM is sent
					// and purchaseGlobal keeps its purchase.
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
					{
						// Runs only after a successful acknowledgement. The server is told of the
						// purchase (BOUGHTITEM) with PRODUCT_ID, order id and token, and
						// onBoughtItemResponseListener closes the shop when it answers.
						DownloadTask buyTask = new DownloadTask(MainActivity.this, "", onBoughtItemResponseListener);
						buyTask.paramFunction = "BOUGHTITEM";
						buyTask.showWaitDialog = false;
						buyTask.paramVersion = Version;
						// ANDROID_ID is read again for each request rather than taken from the
						// googleId field.
						buyTask.paramGoogleId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
						buyTask.paramUserId = userId;
						buyTask.paramText = PRODUCT_ID;
						buyTask.paramValue = purchaseGlobal.getOrderId();
						buyTask.paramToken = purchaseGlobal.getPurchaseToken();
						buyTask.paramAccountId = purchaseGlobal.getAccountIdentifiers().toString();

						// Cleared right after its values are copied into the task. handlePurchases
						// sets it again for the next purchase.
						purchaseGlobal = null;

						try
						{
							buyTask.execute(new String[]{WWWprotocol + "://" + WWWserver + "/" + WWWurl});
						}
						catch (Exception e)
						{
							if (DebugMode)
								Log.v(DebugTag, "ERROR: Exception: " + e.getMessage());
						}

						// The thank-you toast shows even when execute threw, because the catch
						// only logs in debug mode.
						Toast.makeText(getApplicationContext(), getString(R.string.shopThankYou), Toast.LENGTH_SHORT).show();
						if (DebugMode)
							Log.v(DebugTag, "onAcknowledgePurchaseResponse / Success??!");
					}
				}
			};
		/**
		 * Handles both REG and UPD replies, since each is started in RegisterTask with this
		 * listener. Failures are ignored, so showWaitMsg keeps whatever it showed.
		 */
		protected DownloadTask.OnResponseListener onRegisterResponseListener = new DownloadTask.OnResponseListener() {
			@Override
			public void onSuccess() {
				MainActivity.this.receiveRegData(MainActivity.this.RegisterTask.result);
			}

			@Override
			public void onFailure(String error){

			}
		};

		/**
		 * The reply to SETFIREBASETOKEN is ignored on success and on failure.
		 */
		protected DownloadTask.OnResponseListener onFireBaseTokenResponseListener = new DownloadTask.OnResponseListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(String error) {

			}
		};

		/**
		 * Used only for the SENDSIGN request from the logo tap. The reply goes to
		 * receiveSignResult, which starts the move to the main view.
		 */
		protected DownloadTask.OnResponseListener onSignResponseListener = new DownloadTask.OnResponseListener() {
			@Override
			public void onSuccess() {
				MainActivity.this.receiveSignResult(MainActivity.this.SignTask.result);
			}

			@Override
			public void onFailure(String error){
			}
		};

		/**
		 * MsgTask carries CALCPRICE, NEWMSG, DELETEMSG and LOGIN, and this one listener dispatches
		 * on the paramFunction of the task the field holds now. An unknown function is ignored.
		 */
		protected DownloadTask.OnResponseListener onMsgResponseListener = new DownloadTask.OnResponseListener() {
			@Override
			public void onSuccess() {
				if (MsgTask.paramFunction.equals("CALCPRICE"))
					receiveCalcMsgPrice(MsgTask.result);
				if (MsgTask.paramFunction.equals("NEWMSG"))
					receiveNewMsg(MsgTask.result);
				if (MsgTask.paramFunction.equals("DELETEMSG"))
					receiveDelMsg(MsgTask.result);
				if (MsgTask.paramFunction.equals("LOGIN"))
					receiveLogin(MsgTask.result);


			}

			@Override
			public void onFailure(String error){

			}
		};
		/**
		 * Dismissing ShopDialog also fires the shop's OnDismissListener, which sends UPD, so the
		 * coin counter refreshes after a recorded purchase.
		 */
		protected DownloadTask.OnResponseListener onBoughtItemResponseListener = new DownloadTask.OnResponseListener() {
			@Override
			public void onSuccess() {
				// close the purchase window
				ShopDialog.dismiss();
			}

			@Override
			public void onFailure(String error){

			}
		};

		/**
		 * SignTask is also used for SENDSIGN and CONTACT with other listeners. This listener
		 * checks paramFunction so that only GETSETTINGS and SAVESETTINGS replies reach the
		 * settings handlers.
		 */
		protected DownloadTask.OnResponseListener onSettingsResponseListener = new DownloadTask.OnResponseListener() {
			@Override
			public void onSuccess() {
				if (SignTask.paramFunction.equals("GETSETTINGS"))
					receiveGetSettings(SignTask.result);
				if (SignTask.paramFunction.equals("SAVESETTINGS"))
					receiveSetSettings(SignTask.result);
			}

			@Override
			public void onFailure(String error){

			}
		};

		/**
		 * Success only shows a confirmation. Its OK button dismisses SettingsDialog, which at this
		 * point holds the info popup that sent the message.
		 */
		protected DownloadTask.OnResponseListener onContactResponseListener = new DownloadTask.OnResponseListener() {
			@Override
			public void onSuccess() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage(getString(R.string.ContactSend)).setCancelable(true).setPositiveButton(getString(R.string.DialogOkBtn),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							SettingsDialog.dismiss();
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
			}

			@Override
			public void onFailure(String error){

			}
		};



	// BASIC Android Activity Lifecycle Events and WWW request routines
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Sets up locale, window and views, wires every main button to its popup or request,
		// builds the billing client, and starts the intro animation after one second. Network
		// traffic starts in onResume, which runs after this.
		super.onCreate(savedInstanceState);

		// Kept static so that getContext can return the activity to code that has no reference to
		// it.
		mContext = this;

		MobileLegacyPrefs = getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
		// The stored user id, or "-" when none was saved yet. It decides between REG and UPD in
		// onResume.
		userId = MobileLegacyPrefs.getString("AppPrefsUserId", "-");
		LanguageChosen = MobileLegacyPrefs.getString("AppPrefsLanguageChoosen", "-");
		googleId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);


		// Falls back to the first system locale when the default locale reports "0" or "-".
		Language = Locale.getDefault().getLanguage();
		if (Language.equals("0") || Language.equals("-"))
			Language = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();

		// Applies a saved language choice by replacing the default locale and the resource
		// configuration, so later getString calls use it. Language is then set to the same code,
		// so REG and the messaging topic use the chosen language.
		if (!LanguageChosen.equals("-") && !Language.equals(LanguageChosen))        // set App locals
		{
			Locale locale = new Locale(LanguageChosen);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
			Language = LanguageChosen;
		}

		// Screen Keep Active without sleep
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// remove title!
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above and these flags must be applied before setContentView,
		// because the window features cannot be requested once content has been added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_main);
		// The layout is fixed to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Hides the status and navigation bars in immersive mode, so a swipe from the edge shows
		// them only for a moment.
		View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
		uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
		decorView.setSystemUiVisibility(uiOptions);




		iVLogo = findViewById(R.id.iVLogo);
		iVLogo2 = findViewById(R.id.iVLogo2);
		tvTimerLastSet = findViewById(R.id.tvTimerLastSet);
		tvInfoButton = findViewById(R.id.tvInfoButton);
		tVNewTaskButton = findViewById(R.id.tVNewTaskButton);
		tVActiveTasksButton = findViewById(R.id.tVActiveTasksButton);
		tVCoinsButton = findViewById(R.id.tVCoinsButton);
		tVLogin = findViewById(R.id.tvLogin);
		tVSettings = findViewById(R.id.tVSettings);




		// The login text is live from the start. It opens requestLoginInfos for users who already
		// have an account.
		tVLogin.setEnabled(true);
		tVLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestLoginInfos();
			}
		});



		// The logo is not tappable during the intro. startAnimationFadeLogo2_7 enables it for a
		// known user, and receiveSignResult and startMoveLogo enable it once a timer runs.
		iVLogo.setEnabled(false);
		iVLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// A tap leaves intro mode and stops the timer loop so the saving text is not
				// overwritten, then sends SENDSIGN. The logo stays disabled until the reply
				// re-enables it.
				isInIntroMode = false;
				mHandler.removeCallbacks(AnimateTimerValue);
				findViewById(R.id.tvLogin).setVisibility(View.GONE);
				findViewById(R.id.tVHint).setVisibility(View.GONE);
				iVLogo.setEnabled(false);
				tvTimerLastSet.setTextColor(Color.parseColor("#494848"));
				tvTimerLastSet.setText(getString(R.string.savingLifesign));

				// Send info to Server if Internet available!
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// Without a network no request is sent. The dialog's button closes the activity.
				if ((isNetworkAvailable(connectivityManager)))
				{
					SignTask = new DownloadTask(MainActivity.this, "", onSignResponseListener);
					SignTask.paramFunction = "SENDSIGN";
					SignTask.showWaitDialog = false;
					SignTask.paramVersion = Version;
					SignTask.paramGoogleId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
					SignTask.paramUserId = userId;

					try
					{
						SignTask.execute(new String[]{WWWprotocol + "://"+ WWWserver + "/" + WWWurl});
					} catch (Exception e)
					{
						if (DebugMode)
							Log.v(DebugTag, "ERROR: Exception: " + e.getMessage());
					}
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage(getString(R.string.noInternetTryBackLater)).setCancelable(true).setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});



		// Builds the task list from allTasks each time it opens. Tapping a row closes this popup
		// and opens the new-task dialog filled from that record.
		tVActiveTasksButton.setOnClickListener(new View.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.KITKAT)
			@Override
			public void onClick(View v) {
				playPunch(v);

				AllTasksDialog = new Dialog(MainActivity.this);

				AllTasksDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
				AllTasksDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				AllTasksDialog.setContentView(R.layout.popup_all_tasks);
				AllTasksDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				AllTasksDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

				AllTasksDialog.setCancelable(true);

				List<String> valuesText = new ArrayList<String>();
				List<Integer> valuesColors = new ArrayList<Integer>();

				// split always returns at least one element, so this length test always passes. An
				// empty allTasks gives one "" record with fewer than three fields, which hides the
				// list and shows tVNoSending.
				String[] ValuesArray = allTasks.split("##NEXTDAT##");



				ListView lVSendings = AllTasksDialog.findViewById(R.id.lVAllSendings);
				TextView tVNoSending = AllTasksDialog.findViewById(R.id.tVNoSending);

				if (ValuesArray.length > 0)
				{
					for (int i = 0; i < ValuesArray.length; i++)
					{
						String[] Daten = ValuesArray[i].split("##D##");
						// Records with fewer than three fields are skipped. Only the first record
						// decides whether the list or the "no sendings" text is visible.
						if (Daten.length > 2)
						{
							// The whole record string goes to ListArrayAdapterSendings, which
							// receives the raw records and no split fields.
							valuesText.add(ValuesArray[i]);        // All gets splited again
							valuesColors.add(Integer.valueOf(Daten[0]));

							if (i == 0)
								tVNoSending.setVisibility((View.GONE));    // No "No Sendings"
						}
						else
						{
							if (i == 0)
							{
								lVSendings.setVisibility((View.GONE));
								tVNoSending.setVisibility((View.VISIBLE));
							}
						}
					}

					// TRANSCRIPT_MODE_ALWAYS_SCROLL keeps the list scrolled to its newest, bottom
					// entry.
					lVSendings.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					lVSendings.setBackgroundColor(Color.TRANSPARENT);
					lVSendings.setCacheColorHint(Color.TRANSPARENT);

					// Display Sendings as List
					String[] values = valuesText.toArray(new String[0]);
					ListArrayAdapterSendings LVArrAdp = new ListArrayAdapterSendings(AllTasksDialog.getContext(), values);
					lVSendings.setAdapter(LVArrAdp);
					lVSendings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Positions start at 0 while editSending reserves 0 for a new task.
							// Tapping the first row sets 1, and the edit dialog then reads
							// allTheData[0].
							editSending = position + 1; // Because Create New Task = 0!
							tVNewTaskButton.callOnClick(); // On Create a new Task i check if editSending is > 0 and fill the dialog
							AllTasksDialog.dismiss();
						}
					});
				}

				ImageView iVClose = AllTasksDialog.findViewById(R.id.iVClose);
				iVClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playPunch(v);
						AllTasksDialog.dismiss();
					}
				});

				// Create Dialog on Screen
				AllTasksDialog.show();
			}
		});

		// Opens the new or edit task dialog. The time values and the price and refund quote are
		// cleared first, then filled from the record when editSending > 0, so a reopened dialog
		// never carries an old quote.
		tVNewTaskButton.setOnClickListener(new View.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.KITKAT)
			@Override
			public void onClick(View v) {
				payBack = 0;
				price = 0;
				YearValue = 0;
				DayValue = 0;
				HourValue = 0;
				MinuteValue = 0;

				NewTaskDialog = new Dialog(MainActivity.this);

				NewTaskDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
				NewTaskDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				NewTaskDialog.setContentView(R.layout.popup_new_task);
				NewTaskDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				NewTaskDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				NewTaskDialog.setCancelable(true);


				final TextView tvBtnSendNewTask = NewTaskDialog.findViewById(R.id.tvBtnSendNewTask);
				final EditText eTSendTo = NewTaskDialog.findViewById(R.id.eTSendTo);
				final EditText eTSendMsg = NewTaskDialog.findViewById(R.id.eTSendMsg);
				final CheckBox cBConfirm = NewTaskDialog.findViewById(R.id.cBConfirm);

				// Edit mode enables every input, shows the delete button and status info, and
				// selects the radio matching field 1. In new mode these inputs are enabled only as
				// onChangeValue and onChangeRadio are triggered.
				if (editSending > 0) // Method dealed in All sending! We display values from selected item in editSending!
				{
					// If edit Sending already selected, we split all out of all task with all data!
					String[] allTheData = allTasks.split("##NEXTDAT##");

					// Now we split again the choosen sending and store all Values in string array i check again and again to put it into the inputs
					// ATTENTION: We start with 0, but editSending was set by new task +1 to check! so -1!
					String[] Data = allTheData[editSending - 1].split("##D##");



					// Calc Date
					String[] CalcSendOftenOrTime = Data[6].split(":");
					// Field 6 is split on ":". For example, "1:30:6:15" gives 1 year, 30 days, 6
					// hours and 15 minutes. A non-numeric part makes Integer.parseInt throw.
					YearValue = Integer.parseInt(CalcSendOftenOrTime[0]);
					DayValue = Integer.parseInt(CalcSendOftenOrTime[1]);
					HourValue = Integer.parseInt(CalcSendOftenOrTime[2]);
					MinuteValue = Integer.parseInt(CalcSendOftenOrTime[3]);



					// Display everything
					RadioGroup myRG = NewTaskDialog.findViewById(R.id.rGSendAs);
					myRG.setEnabled(true);
					NewTaskDialog.findViewById(R.id.llSendAs).setAlpha(1.0f);

					NewTaskDialog.findViewById(R.id.llSendTo).setAlpha(1.0f);
					NewTaskDialog.findViewById(R.id.eTSendTo).setEnabled(true);

					NewTaskDialog.findViewById(R.id.llSendMessage).setAlpha(1.0f);
					NewTaskDialog.findViewById(R.id.eTSendMsg).setEnabled(true);

					tvBtnSendNewTask.setAlpha(1.0f); // in New Task it shows ready to get Price!
					tvBtnSendNewTask.setEnabled(true);

					NewTaskDialog.findViewById(R.id.cBConfirm).setEnabled(true);

					NewTaskDialog.findViewById(R.id.tvBtnDelTask).setVisibility(View.VISIBLE); // No Delete without "Edit-Sending first

					NewTaskDialog.findViewById(R.id.llInfo).setVisibility(View.VISIBLE); // No click info if no ID selected

					// Head of Dialog
					TextView TvHead = NewTaskDialog.findViewById(R.id.tVHeader);
					TvHead.setText(getString(R.string.headChange));

					// Infos for Status to User
					TextView tVInfo = NewTaskDialog.findViewById(R.id.tVInfo);
					TextView tVInfoValues = NewTaskDialog.findViewById(R.id.tVInfoValues);


					// Status of Sending
					if (Data[4].equals("1")) // Status 1: Refund possible!
					{
						// Status "1" adds a fourth line for the refund amount (field 8) under the
						// created, executed and paid lines (fields 9, 10 and 7).
						tVInfo.setText(getString(R.string.sendingInfoCreated) + "\n" + getString(R.string.sendingInfoExec) + "\n" + getString(R.string.sendingInfoPaid) + "\n" + getString(R.string.sendingInfoRefund) + "\n");
						tVInfoValues.setText(Data[9] + "\n" + Data[10] + "\n"+ Data[7] + " " + getString(R.string.coins) + "\n"+ Data[8] + " " + getString(R.string.coins) + "\n");
					}
					else    // Other status: no refund info
					{
						tVInfo.setText(getString(R.string.sendingInfoCreated) + "\n" + getString(R.string.sendingInfoExec) + "\n" + getString(R.string.sendingInfoPaid) + "\n");
						tVInfoValues.setText(Data[9] + "\n" + Data[10] + "\n"+ Data[7] + " " + getString(R.string.coins) + "\n");
					}

					eTSendTo.setText(Data[2]);
					eTSendMsg.setText(Data[5]);
					// Pre-checked because the task was confirmed when it was first created.
					cBConfirm.setChecked(true);

					// Display send method radio
					if (Data[1].equals("email"))
					{
						RadioButton myRB = NewTaskDialog.findViewById(R.id.rBSendAsMail);
						myRB.setEnabled(true);
						myRB.setChecked(true);
					}
					else if (Data[1].equals("sms"))
					{
						RadioButton myRB = NewTaskDialog.findViewById(R.id.rBSendAsSMS);
						myRB.setChecked(true);
					}
					else if (Data[1].equals("post"))
					{
						RadioButton myRB = NewTaskDialog.findViewById(R.id.rBSendAsLetter);
						myRB.setChecked(true);
					}


					// Button to delete Task when it is possible
					TextView tvBtnDelTask = NewTaskDialog.findViewById(R.id.tvBtnDelTask);
					// Deleting asks first. When status is "1" and the refund field is not "0", the
					// refund amount is placed into the DeleteDialog text, otherwise the text
					// without a refund is shown.
					tvBtnDelTask.setEnabled(true);

					tvBtnDelTask.setOnClickListener(new View.OnClickListener() {
						@TargetApi(Build.VERSION_CODES.KITKAT)
						@Override
						public void onClick(View v) {
							playPunch(v);
							String deleteText = (Data[4].equals("1")) && (!Data[8].equals("0")) ? getString(R.string.DeleteDialog, Data[8]) : getString(R.string.DeleteDialogWithoutRefund);

							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
							builder.setMessage(deleteText).setCancelable(true).setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// DELETEMSG sends the record id and its refund field.
										// receiveDelMsg closes the dialog on success, which also
										// triggers the UPD refresh.
										MsgTask = new DownloadTask(MainActivity.this, getString(R.string.pleaseWait), onMsgResponseListener);
										MsgTask.paramFunction = "DELETEMSG";
										MsgTask.showWaitDialog = true;
										MsgTask.paramVersion = Version;
										MsgTask.paramUserId = userId;
										MsgTask.paramMsgId = Data[0];
										MsgTask.paramMsgRefund = Data[8];
										try {
											MsgTask.execute(new String[]{WWWprotocol + "://"+ WWWserver + "/" + WWWurl});
										} catch (Exception e) {
											if (DebugMode)
												Log.v(DebugTag, "ERROR: Exception: " + e.getMessage());
										}
									}
								}

							).setNegativeButton(getString(R.string.no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								});
							AlertDialog alert = builder.create();
							alert.show();
						}
					});
				}
				else
					playPunch(v);

				// Shows 0 for a new task or the values parsed from field 6 when editing.
				final TextView tVMinuteValue = NewTaskDialog.findViewById(R.id.tVMinuteValue);
				tVMinuteValue.setText(String.valueOf(MinuteValue));

				final TextView tVHourValue = NewTaskDialog.findViewById(R.id.tVHourValue);
				tVHourValue.setText(String.valueOf(HourValue));

				final TextView tVDayValue = NewTaskDialog.findViewById(R.id.tVDayValue);
				tVDayValue.setText(String.valueOf(DayValue));

				final TextView tVYearValue = NewTaskDialog.findViewById(R.id.tVYearValue);
				tVYearValue.setText(String.valueOf(YearValue));

				// Checks in a fixed order: time not all zero, a target of at least 6 characters
				// containing "@" and ".", the confirm box checked, then 10 to MaxMailChars
				// characters of text. The first failure shows its alert, focuses the field and
				// returns without a request.
				tvBtnSendNewTask.setOnClickListener(new View.OnClickListener() {
					@TargetApi(Build.VERSION_CODES.KITKAT)
					@Override
					public void onClick(View v)
					{
						playPunch(v);

						if (YearValue == 0 && DayValue == 0 && HourValue == 0 && MinuteValue == 0)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
							builder.setMessage(getString(R.string.timeSelError)).setCancelable(true).setPositiveButton(getString(R.string.DialogOkBtn),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								});
							AlertDialog alert = builder.create();
							alert.show();
							eTSendTo.requestFocus();
							return;
						}

						String EmailValue = eTSendTo.getText().toString();
						if (EmailValue.length() < 6 || EmailValue.indexOf("@") == -1 || EmailValue.indexOf(".") == -1) {
							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
							builder.setMessage(getString(R.string.EmailError)).setCancelable(true).setPositiveButton(getString(R.string.DialogOkBtn),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								});
							AlertDialog alert = builder.create();
							alert.show();
							eTSendTo.requestFocus();
							return;
						}

						if ((cBConfirm.isChecked()) == false) {
							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
							builder.setMessage(getString(R.string.sendMailConfirmError)).setCancelable(true).setPositiveButton(getString(R.string.DialogOkBtn),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								});
							AlertDialog alert = builder.create();
							alert.show();
							eTSendTo.requestFocus();
							return;
						}

						String MsgValue = eTSendMsg.getText().toString();
						if (MsgValue.length() < 10) {
							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
							builder.setMessage(getString(R.string.TextError)).setCancelable(true).setPositiveButton(getString(R.string.DialogOkBtn),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								});
							AlertDialog alert = builder.create();
							alert.show();
							eTSendMsg.requestFocus();
							return;
						}

						if (MsgValue.length() > MaxMailChars) {
							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
							builder.setMessage(getString(R.string.TextError2, String.valueOf(MsgValue.length()), String.valueOf(MaxMailChars))).setCancelable(true).setPositiveButton(getString(R.string.DialogOkBtn),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								});
							AlertDialog alert = builder.create();
							alert.show();
							eTSendMsg.requestFocus();
							return;
						}


						MsgTask = new DownloadTask(MainActivity.this, getString(R.string.pleaseWait), onMsgResponseListener);
						// With no quote yet the request is CALCPRICE. After receiveCalcMsgPrice
						// stores a positive price, the same button sends NEWMSG.
						if (price == 0)
							MsgTask.paramFunction = "CALCPRICE";
						else
							MsgTask.paramFunction = "NEWMSG";

						MsgTask.showWaitDialog = true;
						MsgTask.paramVersion = Version;
						MsgTask.paramUserId = userId;

						// Editing adds the record id, and the refund from the last quote when
						// payBack > 0, so the request can change an existing task.
						if (editSending > 0)
						{
							// If edit Sending already selected, we split all out of all task with all data!
							String[] allTheData = allTasks.split("##NEXTDAT##");

							// Now we split again the choosen sending and store all Values in string array i check again and again to put it into the inputs
							// ATTENTION: We start with 0, but editSending was set by new task +1 to check! so -1!
							String[] Data = allTheData[editSending - 1].split("##D##");

							MsgTask.paramMsgId = Data[0];

							if (editSending > 0 && payBack > 0) // Variable was refreshed on each new price calc
								MsgTask.paramMsgRefund = String.valueOf(payBack);

						}
						// The time is sent joined with "::". For example, 1 year, 30 days, 6 hours
						// and 15 minutes become "1::30::6::15".
						MsgTask.paramMsgTime = YearValue + "::"+ DayValue + "::" + HourValue + "::" + MinuteValue;

						// The mail, SMS and letter radios map to "email", "sms" and "letter". The
						// checks run in that order, so the last checked button wins.
						if (((RadioButton)NewTaskDialog.findViewById(R.id.rBSendAsMail)).isChecked()) MsgTask.paramMsgAs = "email";
						if (((RadioButton)NewTaskDialog.findViewById(R.id.rBSendAsSMS)).isChecked()) MsgTask.paramMsgAs = "sms";
						if (((RadioButton)NewTaskDialog.findViewById(R.id.rBSendAsLetter)).isChecked()) MsgTask.paramMsgAs = "letter";

						MsgTask.paramMsgTarget = eTSendTo.getText().toString();
						MsgTask.paramMsgContent = eTSendMsg.getText().toString();


						try
						{
							MsgTask.execute(new String[]{WWWprotocol + "://"+ WWWserver + "/" + WWWurl});
						} catch (Exception e)
						{
							if (DebugMode)
								Log.v(DebugTag, "ERROR: Exception: " + e.getMessage());
						}
					}
				});


				// Tapping a number resets that unit to zero through resetValue.
				NewTaskDialog.findViewById(R.id.tVYearValue).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						resetValue(v);
					}
				});

				NewTaskDialog.findViewById(R.id.tVDayValue).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						resetValue(v);
					}
				});

				NewTaskDialog.findViewById(R.id.tVHourValue).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						resetValue(v);
					}
				});

				NewTaskDialog.findViewById(R.id.tVMinuteValue).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						resetValue(v);
					}
				});


				ImageView iVMinuteUp = NewTaskDialog.findViewById(R.id.iVMinuteUp);
				ImageView iVMinuteDown = NewTaskDialog.findViewById(R.id.iVMinuteDown);
				ImageView iVHourUp = NewTaskDialog.findViewById(R.id.iVHourUp);
				ImageView iVHourDown = NewTaskDialog.findViewById(R.id.iVHourDown);
				ImageView iVDayUp = NewTaskDialog.findViewById(R.id.iVDayUp);
				ImageView iVDayDown = NewTaskDialog.findViewById(R.id.iVDayDown);
				ImageView iVYearUp = NewTaskDialog.findViewById(R.id.iVYearUp);
				ImageView iVYearDown = NewTaskDialog.findViewById(R.id.iVYearDown);


				// ACTION_DOWN sets isPressing and makes the first step, then onChangeValue keeps
				// stepping every 70 ms. UP or CANCEL clears the flag and the next scheduled step
				// returns early. Returning true consumes DOWN, which is needed to receive the
				// later UP.
				iVMinuteUp.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								isPressing = true;
								onChangeValue(iVMinuteUp);
								break;

							case MotionEvent.ACTION_CANCEL:
								isPressing = false;
								break;
							case MotionEvent.ACTION_UP:
								isPressing = false;
								break;
						}
						return true;
					}
				});

				iVMinuteDown.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								isPressing = true;
								onChangeValue(iVMinuteDown);
								break;

							case MotionEvent.ACTION_CANCEL:
								isPressing = false;
								break;
							case MotionEvent.ACTION_UP:
								isPressing = false;
								break;
						}
						return true;
					}
				});

				iVHourUp.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								isPressing = true;
								onChangeValue(iVHourUp);
								break;

							case MotionEvent.ACTION_UP:
								isPressing = false;
								break;
							case MotionEvent.ACTION_CANCEL:
								isPressing = false;
								break;
						}
						return true;
					}
				});

				iVHourDown.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								isPressing = true;
								onChangeValue(iVHourDown);
								break;
							case MotionEvent.ACTION_CANCEL:
								isPressing = false;
								break;
							case MotionEvent.ACTION_UP:
								isPressing = false;
								break;
						}
						return true;
					}
				});

				iVDayUp.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								isPressing = true;
								onChangeValue(iVDayUp);
								break;

							case MotionEvent.ACTION_CANCEL:
								isPressing = false;
								break;
							case MotionEvent.ACTION_UP:
								isPressing = false;
								break;
						}
						return true;
					}
				});

				iVDayDown.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								isPressing = true;
								onChangeValue(iVDayDown);
								break;
							case MotionEvent.ACTION_CANCEL:
								isPressing = false;
								break;
							case MotionEvent.ACTION_UP:
								isPressing = false;
								break;
						}
						return true;
					}
				});

				iVYearUp.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								isPressing = true;
								onChangeValue(iVYearUp);
								break;

							case MotionEvent.ACTION_CANCEL:
								isPressing = false;
								break;
							case MotionEvent.ACTION_UP:
								isPressing = false;
								break;
						}
						return true;
					}
				});

				iVYearDown.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								isPressing = true;
								onChangeValue(iVYearDown);
								break;
							case MotionEvent.ACTION_CANCEL:
								isPressing = false;
								break;
							case MotionEvent.ACTION_UP:
								isPressing = false;
								break;
						}
						return true;
					}
				});





				// On any close the edit index goes back to 0 and UPD is sent, so coins, task
				// counts and allTasks reflect what was created, changed or deleted.
				NewTaskDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						editSending = 0; // need to reset (if not new task dialog)
						RegisterTask = new DownloadTask(MainActivity.this, "", onRegisterResponseListener);
						RegisterTask.paramFunction = "UPD";
						RegisterTask.showWaitDialog = false;
						RegisterTask.paramVersion = Version;
						RegisterTask.paramGoogleId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
						RegisterTask.paramUserId = userId;


						try {
							RegisterTask.execute(new String[]{WWWprotocol + "://"+ WWWserver + "/" + WWWurl});
						} catch (Exception e) {
							if (DebugMode)
								Log.v(DebugTag, "ERROR: Exception: " + e.getMessage());
						}
					}
				});

				NewTaskDialog.show();
			}
		});

		// Opens the settings popup, which loads its values from the server.
		tVSettings.setOnClickListener(new View.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.KITKAT)
			@Override
			public void onClick(View v) {
				playPunch(v);
				openSettings();
			}
		});

		// Reuses the SettingsDialog field for the info popup, with a contact form whose reply
		// closes it through onContactResponseListener.
		tvInfoButton.setOnClickListener(new View.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.KITKAT)
			@Override
			public void onClick(View v) {
				playPunch(v);

				SettingsDialog = new Dialog(MainActivity.this);

				SettingsDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
				SettingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				SettingsDialog.setContentView(R.layout.popup_info);
				SettingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				SettingsDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				SettingsDialog.setCancelable(true);


					TextView tVInfoFull = SettingsDialog.findViewById(R.id.tVInfoFull);
					// The strings use "<br />" for line breaks, which are turned into newlines for
					// the plain TextView.
					tVInfoFull.setText((getString(R.string.infoText) + " " + getString(R.string.legalInfo)).replace("<br />", "\n"));


				ImageView iVClose = SettingsDialog.findViewById(R.id.iVClose);
				iVClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playPunch(v);
						SettingsDialog.dismiss();
					}
				});


				// Send contact message
				TextView tvBtnSave = SettingsDialog.findViewById(R.id.tvBtnSave);
				tvBtnSave.setOnClickListener(new View.OnClickListener() {
					@TargetApi(Build.VERSION_CODES.KITKAT)
					@Override
					public void onClick(View v) {
						playPunch(v);

						EditText eTContact = SettingsDialog.findViewById(R.id.eTContact);

						// Reuses SignTask and SettingsDialog. onContactResponseListener confirms the
						// sending and closes this info dialog.
						SignTask = new DownloadTask(MainActivity.this, "", onContactResponseListener);
						SignTask.paramFunction = "CONTACT";
						SignTask.showWaitDialog = true;
						SignTask.paramVersion = Version;
						SignTask.paramGoogleId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
						SignTask.paramUserId = userId;
						SignTask.paramMsgContent = eTContact.getText().toString();

						try {
							SignTask.execute(new String[]{WWWprotocol + "://"+ WWWserver + "/" + WWWurl});
						} catch (Exception e) {
							if (DebugMode)
								Log.v(DebugTag, "ERROR: Exception: " + e.getMessage());
						}						
					}
				});
				// Create Dialog on Screen
				SettingsDialog.show();
			}
		});


		// Builds the shop popup and its four buy buttons, shows it, then queries prices and owned
		// purchases through getPurchases. Closing it sends UPD to refresh the coin counter.
		tVCoinsButton.setOnClickListener(new View.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.KITKAT)
			@Override
			public void onClick(View v) {

				playPunch(v);

				ShopDialog = new Dialog(MainActivity.this);

				ShopDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
				ShopDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				ShopDialog.setContentView(R.layout.popup_shop);
				ShopDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				ShopDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				ShopDialog.setCancelable(true);

				// The button's tag holds the SKU, which is stored in PRODUCT_ID so handlePurchases
				// can match it. The billing flow starts for the entry in skuDetailsListGlobal with
				// the same SKU.
				ShopDialog.findViewById(R.id.tvBtnBuyCoins51).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						playPunch(v);
						PRODUCT_ID = v.getTag().toString();
						for (SkuDetails skuDetails : skuDetailsListGlobal)
						{
							if (skuDetails.getSku().equals(PRODUCT_ID))
							{
								BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
								billingClient.launchBillingFlow(MainActivity.this, purchaseParams);
							}
						}
					}
				});

				ShopDialog.findViewById(R.id.tvBtnBuyCoins200).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						playPunch(v);
						PRODUCT_ID = v.getTag().toString();
						for (SkuDetails skuDetails : skuDetailsListGlobal)
						{
							if (skuDetails.getSku().equals(PRODUCT_ID))
							{
								BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
								billingClient.launchBillingFlow(MainActivity.this, purchaseParams);
							}
						}
					}
				});

				ShopDialog.findViewById(R.id.tvBtnBuyCoins500).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						playPunch(v);
						PRODUCT_ID = v.getTag().toString();
						for (SkuDetails skuDetails : skuDetailsListGlobal)
						{
							if (skuDetails.getSku().equals(PRODUCT_ID))
							{
								BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
								billingClient.launchBillingFlow(MainActivity.this, purchaseParams);
							}
						}
					}
				});

				ShopDialog.findViewById(R.id.tvBtnBuyCoins1300).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						playPunch(v);
						PRODUCT_ID = v.getTag().toString();
						for (SkuDetails skuDetails : skuDetailsListGlobal)
						{
							if (skuDetails.getSku().equals(PRODUCT_ID))
							{
								BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
								billingClient.launchBillingFlow(MainActivity.this, purchaseParams);
							}
						}
					}
				});

				ImageView iVClose = ShopDialog.findViewById(R.id.iVClose);
				iVClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						playPunch(v);
						ShopDialog.dismiss();
					}
				});

				// Create Dialog on Screen
				ShopDialog.show();

				// Runs after show because initiatePurchase writes the prices into the buttons of
				// the open ShopDialog.
				getPurchases(v);

				// This listener is attached after show, which still covers every later dismissal,
				// including the one from onBoughtItemResponseListener.
				ShopDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						editSending = 0; // need to reset (if not new task dialog)
						RegisterTask = new DownloadTask(MainActivity.this, "", onRegisterResponseListener);
						RegisterTask.paramFunction = "UPD";
						RegisterTask.showWaitDialog = false;
						RegisterTask.paramVersion = Version;
						RegisterTask.paramGoogleId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
						RegisterTask.paramUserId = userId;


						try {
							RegisterTask.execute(new String[]{WWWprotocol + "://"+ WWWserver + "/" + WWWurl});
						} catch (Exception e) {
							if (DebugMode)
								Log.v(DebugTag, "ERROR: Exception: " + e.getMessage());
						}
					}
				});

			}
		});


		// Billing Buy in App Tools
		billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();


		// Animation of Logo 1 and 2
		isInIntroMode = true;
		// The intro starts one second after creation on a separate Handler. Later steps chain
		// through startAnimationRotateLogo and the fade methods.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				startAnimationRotateLogo();
			}
		}, 1000);
	}

	/**
	 * Creates the settings popup, sends GETSETTINGS, and shows the popup. Its fields start
	 * inactive until receiveGetSettings gets an OK reply and enables and fills them.
	 */
	public void openSettings() {

		SettingsDialog = new Dialog(MainActivity.this);

		SettingsDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		SettingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		SettingsDialog.setContentView(R.layout.popup_settings);
		SettingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		SettingsDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		SettingsDialog.setCancelable(true);

		SignTask = new DownloadTask(MainActivity.this, "", onSettingsResponseListener);
		SignTask.paramFunction = "GETSETTINGS";
		SignTask.showWaitDialog = true;
		SignTask.paramVersion = Version;
		SignTask.paramGoogleId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		SignTask.paramUserId = userId;

		try {
			SignTask.execute(new String[]{WWWprotocol + "://" + WWWserver + "/" + WWWurl});
		} catch (Exception e) {
			if (DebugMode)
				Log.v(DebugTag, "ERROR: Exception: " + e.getMessage());
		}

		ImageView iVClose = SettingsDialog.findViewById(R.id.iVClose);
		iVClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playPunch(v);
				SettingsDialog.dismiss();
			}
		});


		// Create Dialog on Screen
		SettingsDialog.show();
	}

	/**
	 * Sets the unit one step below zero and runs a single Up step, so the value lands on 0 through
	 * onChangeValue, which also refreshes the text, the radios and the price. For minutes, -5 + 5
	 * gives 0.
	 */
	public void resetValue(View v) {
		// onChangeValue returns early unless isPressing is true. The repeat it schedules finds the
		// flag false again 70 ms later and stops.
		isPressing = true; // Need to set true to disable animation for action up reset (isPressing = false)
		switch (v.getId()) // Reset value from user's own clicking to delete (-1 or -5 for minutes!)onChangeValue!
		{
			case R.id.tVDayValue:
				DayValue = -1;
				onChangeValue(NewTaskDialog.findViewById(R.id.iVDayUp));
				break;
			case R.id.tVHourValue:
				HourValue = -1;
				onChangeValue(NewTaskDialog.findViewById(R.id.iVHourUp));
				break;
			case R.id.tVMinuteValue:
				MinuteValue = -5;
				onChangeValue(NewTaskDialog.findViewById(R.id.iVMinuteUp));
				break;
			case R.id.tVYearValue:
				YearValue = -1;
				onChangeValue(NewTaskDialog.findViewById(R.id.iVYearUp));
				break;
		}
		isPressing = false; // now reset again to false!
	}

	/**
	 * Applies one step for the arrow passed in, wrapping at the range ends. It then re-posts
	 * itself while isPressing holds, enables the send options once any unit is non-zero, and
	 * clears a shown quote.
	 */
	public void onChangeValue(View v)
	{
		final TextView tVMinuteValue = NewTaskDialog.findViewById(R.id.tVMinuteValue);
		final TextView tVHourValue = NewTaskDialog.findViewById(R.id.tVHourValue);
		final TextView tVDayValue = NewTaskDialog.findViewById(R.id.tVDayValue);
		final TextView tVYearValue = NewTaskDialog.findViewById(R.id.tVYearValue);

		// The early return is what ends the auto-repeat once the finger lifts.
		if (!isPressing)
			return;

		switch (v.getId()) {
			case R.id.iVDayUp:
				DayValue++;
				if (DayValue > 364)
					DayValue = 0;
				tVDayValue.setText(String.valueOf(DayValue));
				break;
			case R.id.iVDayDown:
				DayValue--;
				if (DayValue < 0)
					DayValue = 364;
				tVDayValue.setText(String.valueOf(DayValue));
				break;

			case R.id.iVHourUp:
				HourValue++;
				if (HourValue > 23)
					HourValue = 0;
				tVHourValue.setText(String.valueOf(HourValue));
				break;
			case R.id.iVHourDown:
				HourValue--;
				if (HourValue < 0)
					HourValue = 23;
				tVHourValue.setText(String.valueOf(HourValue));
				break;

			case R.id.iVMinuteUp:
				MinuteValue = MinuteValue + 5;
				// Minutes wrap from 55 up to 5, not to 0. Down from 0 gives -5, which wraps to 55.
				if (MinuteValue > 59)
					MinuteValue = 5;
				tVMinuteValue.setText(String.valueOf(MinuteValue));
				break;
			case R.id.iVMinuteDown:
				MinuteValue = MinuteValue - 5;
				if (MinuteValue < 0)
					MinuteValue = 55;
				tVMinuteValue.setText(String.valueOf(MinuteValue));
				break;

			case R.id.iVYearUp:
				YearValue++;
				if (YearValue > 10)
					YearValue = 0;
				tVYearValue.setText(String.valueOf(YearValue));
				break;
			case R.id.iVYearDown:
				YearValue--;
				if (YearValue < 0)
					YearValue = 10;
				tVYearValue.setText(String.valueOf(YearValue));
				break;
		}

		// Repeat while the button stays pressed
		if (isPressing)
		{
			// Holding an arrow for one second gives about 14 steps at 70 ms each. The delayed call
			// passes the same view, so the same unit keeps moving.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					onChangeValue(v);
				}
			}, 70);
		}

		LinearLayout llSendAs = NewTaskDialog.findViewById(R.id.llSendAs);

		// Only the mail radio and the confirm box are enabled here. When all four units are zero,
		// all three radios are disabled and the row is dimmed.
		if (YearValue > 0 || DayValue > 0 || HourValue > 0 || MinuteValue > 0)
		{
			NewTaskDialog.findViewById(R.id.rBSendAsMail).setEnabled(true);
			NewTaskDialog.findViewById(R.id.cBConfirm).setEnabled(true);
			llSendAs.setAlpha(1f);
		}
		else
		{
			NewTaskDialog.findViewById(R.id.rBSendAsMail).setEnabled(false);
			NewTaskDialog.findViewById(R.id.rBSendAsSMS).setEnabled(false);
			NewTaskDialog.findViewById(R.id.rBSendAsLetter).setEnabled(false);
			llSendAs.setAlpha(0.4f);
		}

		// Any change to the time voids a quote: price goes back to 0 and the button text back to
		// btnGetPrice, so the next tap sends CALCPRICE again.
		if (price > 0)
		{
			price = 0;
			((TextView) NewTaskDialog.findViewById(R.id.tvBtnSendNewTask)).setText(getString(R.string.btnGetPrice));
		}
	}

	/**
	 * Unlocks the target and message inputs and the send button. It retitles the target field for
	 * mail and voids any quote, like onChangeValue does.
	 */
	public void onChangeRadio(View v)
	{
		LinearLayout llSendTo = NewTaskDialog.findViewById(R.id.llSendTo);
		llSendTo.setAlpha(1f);
		NewTaskDialog.findViewById(R.id.eTSendTo).setEnabled(true);

		LinearLayout llSendMsg = NewTaskDialog.findViewById(R.id.llSendMessage);
		llSendMsg.setAlpha(1f);
		NewTaskDialog.findViewById(R.id.eTSendMsg).setEnabled(true);

		TextView TV = NewTaskDialog.findViewById(R.id.tVSendToHead);
		if (v.getId() == R.id.rBSendAsMail)
			TV.setText(getString(R.string.sendToMail));
		else
			TV.setText(getString(R.string.sendTo));


		NewTaskDialog.findViewById(R.id.tvBtnSendNewTask).setEnabled(true);
		NewTaskDialog.findViewById(R.id.tvBtnSendNewTask).setAlpha(1f);

		if (price > 0)
		{
			price = 0;
			((TextView) NewTaskDialog.findViewById(R.id.tvBtnSendNewTask)).setText(getString(R.string.btnGetPrice));
		}
	}

	/**
	 * Restarts the timer loop after 200 ms, then sends REG for a new user or UPD for a known one,
	 * or pins noInternet when offline.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		// Removing pending callbacks first keeps two copies of AnimateTimerValue from running at
		// once, which would count down twice per second.
		mHandler.removeCallbacks(AnimateTimerValue);
		mHandler.postDelayed(AnimateTimerValue, 200);

		// Lets Check Internet Connection first...
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (isNetworkAvailable(connectivityManager))
		{
			InternetAvailable = true;
			showWaitMsg = (String)getText(R.string.registering);

			// New user registers, known user requests an update
			if (userId.equals("-")) // NEW USER
			{
				// Screen size and density are only gathered for the device summary sent with REG.
				Display display = getWindowManager().getDefaultDisplay();
				DisplayMetrics outMetrics = new DisplayMetrics();
				display.getMetrics(outMetrics);

				float density = getResources().getDisplayMetrics().density;
				float dpHeight = outMetrics.heightPixels / density;
				float dpWidth = outMetrics.widthPixels / density;

				RegisterTask = new DownloadTask(MainActivity.this, "", onRegisterResponseListener);
				RegisterTask.paramFunction = "REG";
				RegisterTask.showWaitDialog = false;
				RegisterTask.paramVersion = Version;
				RegisterTask.paramLanguage = Language;
				RegisterTask.paramGoogleId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				// REG sends a multi-line device summary (OS release and SDK, brand, model, device,
				// manufacturer, dp and pixel size, density) together with the language.
				RegisterTask.paramText = "Build Version Release: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")" + "\nBrand: " + Build.BRAND + "\nModel: " + Build.MODEL + "\nDevice: " + Build.DEVICE + "\nManufacturer: " + Build.MANUFACTURER + "\nScreensize dpW/ dpH: " + dpWidth + " / " + dpHeight + "\noutMetrics.wP / hP: " + outMetrics.widthPixels + " / " + outMetrics.heightPixels + "\nDensity: " + density; // Device infos


				try
				{

					RegisterTask.execute(new String[]{WWWprotocol + "://"+ WWWserver + "/" + WWWurl});
				} catch (Exception e)
				{
					if (DebugMode)
						Log.v(DebugTag, "ERROR: Exception: " + e.getMessage());
				}
			}
			else // REQUEST USER INFOS TO RECALC TIMER VALUE
			{
				if (DebugMode)
					Log.v(DebugTag, "Userid: " + userId);
				RegisterTask = new DownloadTask(MainActivity.this, "", onRegisterResponseListener);
				// UPD returns the timer, coins, task counts and task list that receiveRegData
				// applies.
				RegisterTask.paramFunction = "UPD";
				RegisterTask.showWaitDialog = false;
				RegisterTask.paramVersion = Version;
				RegisterTask.paramGoogleId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				RegisterTask.paramUserId = userId;

				try
				{

					RegisterTask.execute(new String[]{WWWprotocol + "://"+ WWWserver + "/" + WWWurl});
				} catch (Exception e)
				{
					if (DebugMode)
						Log.v(DebugTag, "ERROR: Exception: " + e.getMessage());
				}
			}
		}
		else
		{
			InternetAvailable = false;
			// Without a network no request is sent. The loop just shows the noInternet text,
			// pinned, since a known user would otherwise see the countdown's tap message.
			showWaitMsg = (String)getText(R.string.noInternet);
			WaitCount = -1;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stops the timer loop while the activity is not in the foreground. onResume starts it
		// again.
		mHandler.removeCallbacks(AnimateTimerValue);
	}




	//APPLICATION Routines -- DIALOG
	private void receiveGetSettings(String result)
	{
		// A reply without RESULT is ignored, and parse errors are swallowed. Only RESULT "OK"
		// activates and fills the settings fields, and any other value shows serverError.
		try
		{
			JSONObject json = new JSONObject(result);
			if (json.has("RESULT"))
			{
				if (json.getString("RESULT").equals("OK"))
				{
					SettingsDialog.findViewById(R.id.llSendTo).setAlpha(1f);
					SettingsDialog.findViewById(R.id.llReminders).setAlpha(1f);
					final TextView tvBtnSave = SettingsDialog.findViewById(R.id.tvBtnSave);
					tvBtnSave.setAlpha(1f);

					final EditText eTEMail = SettingsDialog.findViewById(R.id.eTEMail);
					final EditText eTPassword = SettingsDialog.findViewById(R.id.eTPassword);

					// The stored email is shown only when the key is present, and the field stays
					// empty otherwise.
					if (json.has("email"))
						eTEMail.setText(json.getString("email"));

					// When the server reports a stored password, the password field is hidden
					// behind a change button. Saving with it hidden sends an empty password.
					if (json.has("pass"))
					{
						eTPassword.setVisibility(View.GONE);
						TextView tvBtnChangePass = SettingsDialog.findViewById(R.id.tvBtnChangePass);
						tvBtnChangePass.setVisibility(View.VISIBLE);
						tvBtnChangePass.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								playPunch(v);
								EditText eTPassword = SettingsDialog.findViewById(R.id.eTPassword);
								eTPassword.setVisibility(View.VISIBLE);
								SettingsDialog.findViewById(R.id.tvBtnChangePass).setVisibility(View.GONE);
							}
						});
					}


					final CheckBox cBNotifciations = SettingsDialog.findViewById(R.id.cBNotifciations);
					// Both flags depend only on the key being present. Any value of sendNotifs or
					// sendMails ticks its box.
					if (json.has("sendNotifs"))
						cBNotifciations.setChecked(true);
					else
						cBNotifciations.setChecked(false);

					final CheckBox cBEMails = SettingsDialog.findViewById(R.id.cBEMails);
					if (json.has("sendMails"))
						cBEMails.setChecked(true);
					else
						cBEMails.setChecked(false);


					// Checks the inputs, then sends SAVESETTINGS with email, password and both
					// flags. receiveSetSettings shows the outcome.
					tvBtnSave.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v)
						{
							playPunch(v);

							String eMailVal = eTEMail.getText().toString();
							String passwordVal = eTPassword.getText().toString();


							// The email is checked only when longer than one character, so an
							// empty field passes. Otherwise it needs at least 6 characters with
							// "@" and ".".
							if (eMailVal.length() > 1 && (eMailVal.length() < 6 || eMailVal.indexOf("@") == -1 || eMailVal.indexOf(".") == -1))
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
								builder.setMessage(getString(R.string.EmailError)).setCancelable(true).setPositiveButton(getString(R.string.DialogOkBtn),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
										}
									});
								AlertDialog alert = builder.create();
								alert.show();
								eTEMail.requestFocus();
								return;
							}

							// An empty password passes. One of 1 to 5 characters is rejected.
							if (passwordVal.length() > 0 && passwordVal.length() < 6)
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
								builder.setMessage(getString(R.string.passwordToShort)).setCancelable(true).setPositiveButton(getString(R.string.DialogOkBtn),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
										}
									});
								AlertDialog alert = builder.create();
								alert.show();
								eTPassword.requestFocus();
								return;
							}

							SignTask = new DownloadTask(MainActivity.this, "", onSettingsResponseListener);
							SignTask.paramFunction = "SAVESETTINGS";
							SignTask.showWaitDialog = true;
							SignTask.paramVersion = Version;
							SignTask.paramGoogleId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
							SignTask.paramUserId = userId;
							SignTask.paramMsgTarget = eTEMail.getText().toString();
							// The password travels in paramMsgContent and the email in
							// paramMsgTarget, the same fields used by LOGIN.
							SignTask.paramMsgContent = eTPassword.getText().toString(); // Password

							// Each flag is sent as "1" or "0".
							if (cBEMails.isChecked()) SignTask.notifyEMail = "1";
							else SignTask.notifyEMail = "0";

							if (cBNotifciations.isChecked()) SignTask.notifyNotif = "1";
							else SignTask.notifyNotif = "0";


							try
							{
								SignTask.execute(new String[]{WWWprotocol + "://"+ WWWserver + "/" + WWWurl});
							}
							catch (Exception e)
							{
								if (DebugMode)
									Log.v(DebugTag, "ERROR: Exception: " + e.getMessage());
							}
						}
					});
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage(getString(R.string.serverError)).setCancelable(true).setPositiveButton(getString(R.string.DialogOkBtn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		} catch (Exception e) {
			if (DebugMode)
				Log.v(DebugTag, "ERROR: Exception JSON (1)..." + e.getMessage());
		}
	}

	/**
	 * RESULT "OK" shows saveSuccess, and its button closes the settings popup.
	 * ERROREMAILALREADYINUSE leaves the popup open for correction, and any other result shows
	 * serverError.
	 */
	private void receiveSetSettings(String result)
	{
		try
		{
			JSONObject json = new JSONObject(result);
			if (json.has("RESULT"))
			{
				if (json.getString("RESULT").equals("OK"))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage(getString(R.string.saveSuccess)).setCancelable(true).setPositiveButton(getString(R.string.DialogOkBtn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id)
							{
								SettingsDialog.dismiss();
							}
						});
					AlertDialog alert = builder.create();
					alert.show();
				}
				else if (json.getString("RESULT").equals("ERROREMAILALREADYINUSE"))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage(getString(R.string.emailInUse)).setCancelable(true).setPositiveButton(getString(R.string.DialogOkBtn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id)
							{
							}
						});
					AlertDialog alert = builder.create();
					alert.show();
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage(getString(R.string.serverError)).setCancelable(true).setPositiveButton(getString(R.string.DialogOkBtn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		} catch (Exception e) {
			if (DebugMode)
				Log.v(DebugTag, "ERROR: Exception JSON (1)..." + e.getMessage());
		}
	}

	/**
	 * Applies REG and UPD replies. REG stores the new user id and sends the messaging token. UPD
	 * may request the token again and sets the timer. Both update coins, the length limit, the
	 * task counts and allTasks.
	 */
	private void receiveRegData(String result)
	{
		try
		{
			JSONObject json = new JSONObject(result);
			if (json.has("RESULT"))
			{
				if (json.getString("RESULT").equals("OK"))
				{
					// Sending Finished and finished Sending
					if (json.has("fun"))
					{
						// The new id is saved with commit, which writes synchronously, so the id
						// is stored before the welcome text appears.
						if (json.getString("fun").equals("REG") && json.has("userId"))
						{
							userId = json.getString("userId");
							SharedPreferences.Editor editor = MobileLegacyPrefs.edit();
							editor.putString("AppPrefsUserId", userId);
							editor.commit();

							if (DebugMode)
								Log.v(DebugTag, "New Userid: " + userId);
							// The welcome text is pinned with WaitCount -1. After 10 s the text
							// becomes msgContinue, and WaitCount stays -1 so it remains static.
							showWaitMsg = (String) getText(R.string.welcome);
							WaitCount = -1;

							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									showWaitMsg = (String) getText(R.string.msgContinue);
								}
							}, 10000);

							sendFireBaseToken();
						}

						if (json.getString("fun").equals("UPD"))
						{
							if (json.has("requestFirebaseToken"))
								sendFireBaseToken();

							if (json.has("timer"))
							{
								// A timer of "-" gets the same pinned welcome and the later switch
								// to msgContinue. Any other value must be an integer, otherwise
								// getInt throws and the rest of the reply is skipped.
								if (json.getString("timer").equals("-"))
								{
									showWaitMsg = (String) getText(R.string.welcome);
									WaitCount = -1;

									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											showWaitMsg = (String) getText(R.string.msgContinue);
										}
									}, 10000);
								}
								else
								{
									// The server value is negated before use. For example,
									// "timer": -5400 gives TimerValue 5400, which the countdown
									// shows as 01:30:00.
									TimerValue = (json.getInt("timer") * -1);

									// During the intro, 10 s later, the hint and login text pop up
									// if the logo is tappable, and both are hidden otherwise.
									if (isInIntroMode)
									{
										new Handler().postDelayed(new Runnable()
										{
											@Override
											public void run()
											{
												if (iVLogo.isEnabled() == true)
												{
													findViewById(R.id.tVHint).setVisibility(View.VISIBLE);
													popUpView(findViewById(R.id.tvLogin), 0);
												}
												else
												{
													findViewById(R.id.tVHint).setVisibility(View.GONE);
													findViewById(R.id.tvLogin).setVisibility(View.GONE);
												}
											}
										}, 10000);
									}
								}
							}
						}

						if (json.has("coins"))
						{
							coins = json.getInt("coins");
							// The coin button shows the balance as "+ Coins [n]".
							tVCoinsButton.setText("+ Coins [" + coins + "]");
						}

						if (json.has("maxCharsMail"))
						{
							MaxMailChars = json.getInt("maxCharsMail");
						}

						if (json.has("actTasks"))
							nrActTasks = json.getInt("actTasks");
						else
							nrActTasks = 0;

						if (json.has("offTasks"))
							nrOffTasks = json.getInt("offTasks");
						else
							nrOffTasks = 0;

						// Counts missing from the reply count as 0. The button shows active/off,
						// for example "[3/1]".
						tVActiveTasksButton.setText("+ " + getString(R.string.btnAllSendings) + "[" + nrActTasks + "/" + nrOffTasks + "]");

						// A reply without tasks empties allTasks, so the list popup then shows the
						// "no sendings" text.
						if (json.has("tasks"))
							allTasks = json.getString("tasks");
						else
							allTasks = "";
					}
				}
				else if (json.getString("RESULT").equals("USERANDGOOGLENOTFOUND"))
				{
					// Not cancelable, so the user must choose. "create" clears userId and calls
					// onResume, which sends REG. "login" opens the login popup.
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage(getString(R.string.userNotFound)).setCancelable(false).setPositiveButton(getString(R.string.create),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id)
							{
								userId = "-";
								onResume(); // Setting Userid to "-" and create it new!
							}
						}
					).setNegativeButton(getString(R.string.login),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								requestLoginInfos();
							}
						});
					AlertDialog alert = builder.create();
					alert.show();
				}
				else
				{
					// Any other result pins serverError as static text.
					showWaitMsg = (String) getText(R.string.serverError);
					WaitCount = -1;
				}
			}
		} catch (Exception e) {
			if (DebugMode)
				Log.v(DebugTag, "ERROR: Exception JSON (1)..." + e.getMessage());
		}
	}

	/**
	 * Builds the login popup. After local checks, LOGIN is sent through MsgTask, and
	 * onMsgResponseListener routes the reply to receiveLogin.
	 */
	private void requestLoginInfos() // Login dialog for an existing account
	{
		LoginDialog = new Dialog(MainActivity.this);

		LoginDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		LoginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LoginDialog.setContentView(R.layout.popup_login);
		LoginDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		LoginDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		LoginDialog.setCancelable(true);


		final EditText eTEMail = LoginDialog.findViewById(R.id.eTEMail);
		final EditText eTPassword = LoginDialog.findViewById(R.id.eTPassword);

		TextView tvBtnLogin = LoginDialog.findViewById(R.id.tvBtnLogin);

		tvBtnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				playPunch(v);

				String eMailVal = eTEMail.getText().toString();    // get input from mail field
				String passwordVal = eTPassword.getText().toString();    // get input from password field

				// Uses the same email rule as the task form: at least 6 characters with "@" and
				// ".".
				if (eMailVal.length() < 6 || eMailVal.indexOf("@") == -1 || eMailVal.indexOf(".") == -1)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage(getString(R.string.EmailError)).setCancelable(true).setPositiveButton(getString(R.string.DialogOkBtn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
					AlertDialog alert = builder.create();
					alert.show();
					eTEMail.requestFocus();
					return;
				}
				// Login accepts passwords from 3 characters, while saving settings requires at
				// least 6.
				if (passwordVal.length() < 3)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage(getString(R.string.passwordToShort)).setCancelable(true).setPositiveButton(getString(R.string.DialogOkBtn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
					AlertDialog alert = builder.create();
					alert.show();
					eTPassword.requestFocus();
					return;
				}

				MsgTask = new DownloadTask(MainActivity.this, getString(R.string.pleaseWait), onMsgResponseListener);
				MsgTask.paramFunction = "LOGIN";
				MsgTask.showWaitDialog = true;
				MsgTask.paramVersion = Version;
				MsgTask.paramUserId = userId;
				MsgTask.paramMsgTarget = eTEMail.getText().toString(); 	// Mail
				MsgTask.paramMsgContent = eTPassword.getText().toString(); 	// Password


				try
				{
					MsgTask.execute(new String[]{WWWprotocol + "://"+ WWWserver + "/" + WWWurl});
				}
				catch (Exception e)
				{
					if (DebugMode)
						Log.v(DebugTag, "ERROR: Exception: " + e.getMessage());
				}
			}
		});

		// Create Dialog on Screen
		LoginDialog.show();
	}

	/**
	 * Stores the quoted price and balance. When the price fits the balance, the quote panel pops
	 * in and the button changes to start the task. A positive payBack adds a refund note above the
	 * quote.
	 */
	private void receiveCalcMsgPrice(String result)
	{
		try
		{
			JSONObject json = new JSONObject(result);
			if (json.has("RESULT"))
			{
				if (json.getString("RESULT").equals("OK"))
				{
					// Both keys are required. Without either one a serverError alert appears and
					// price stays 0, so the next tap asks for a quote again.
					if (!json.has("price") || !json.has("coins"))
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setMessage(getString(R.string.serverError)).setCancelable(true).setPositiveButton(getString(R.string.DialogOkBtn),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
						AlertDialog alert = builder.create();
						alert.show();
						return;
					}

					price = json.getInt("price");
					coins = json.getInt("coins");
					TextView tVPriceMsg = NewTaskDialog.findViewById(R.id.tVPriceMsg);

					// Only here is the quote shown and the button relabelled. When price exceeds
					// coins, price is still stored, so the next tap sends NEWMSG without showing a
					// quote.
					if (price <= coins)
					{
						tVPriceMsg.setText(getString(R.string.priceMsgOk, json.getString("price"), json.getString("coins")));

						popUpView(NewTaskDialog.findViewById(R.id.llPriceMsg), 0);
						((TextView) NewTaskDialog.findViewById(R.id.tvBtnSendNewTask)).setText(getString(R.string.btnStartTask));

					}
					if (json.has("payBack"))
					{
						// The refund note is placed in front of the text already in tVPriceMsg.
						payBack = json.getInt("payBack"); // When > 0 a refund will be get!
						if (payBack > 0)
						{
							String tmpText = tVPriceMsg.getText().toString();
							tVPriceMsg.setText(getString(R.string.changeDialogInfo, json.getString("payBack")) + "\n\n" + tmpText);
						}
					}
				}
				else if (json.getString("RESULT").equals("ERRORUSERNOTFOUND"))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage(getString(R.string.serverError)).setCancelable(true).setPositiveButton(getString(R.string.DialogOkBtn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
					AlertDialog alert = builder.create();
					alert.show();
					return;
				}
			}
		}
		catch (Exception e) {
			if (DebugMode)
				Log.v(DebugTag, "ERROR: Exception JSON (1)..." + e.getMessage());
		}
	}

	/**
	 * On success the coin counter updates and a message is built from the reminder keys:
	 * emailreminder and passreminder together add one combined line, and each alone adds its own
	 * line. Closing the alert closes the task dialog, which sends UPD.
	 */
	private void receiveNewMsg(String result)
	{
		try
		{
			JSONObject json = new JSONObject(result);
			if (json.has("RESULT"))
			{
				if (json.getString("RESULT").equals("OK"))
				{
					if (json.has("coins")) {
						coins = json.getInt("coins");
						tVCoinsButton.setText("+ Coins [" + coins + "]");
					}


					String ShowMsg = getString(R.string.newTaskSuccess);
					if (json.has("emailreminder") && json.has("passreminder"))
						ShowMsg = ShowMsg + "\n" + getString(R.string.pleaseEnterContact);
					else
					{
						if (json.has("emailreminder"))
							ShowMsg = ShowMsg + "\n" + getString(R.string.pleaseEnterMail);

						if (json.has("passreminder"))
							ShowMsg = ShowMsg + "\n" + getString(R.string.pleaseEnterPass);
					}

					// Only when both reminders are present does the alert offer a button that
					// closes the task dialog and opens the settings.
					if (json.has("emailreminder") && json.has("passreminder"))
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setMessage(ShowMsg).setCancelable(true).setPositiveButton(getString(R.string.DialogOkBtn),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									NewTaskDialog.dismiss();
								}
							}
						).setNegativeButton(getString(R.string.toSettings),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									NewTaskDialog.dismiss();
									openSettings();
								}
							});
						AlertDialog alert = builder.create();
						alert.show();
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setMessage(ShowMsg).setCancelable(true).setPositiveButton(getString(R.string.DialogOkBtn),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									NewTaskDialog.dismiss();
								}
							});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
				else if (json.getString("RESULT").equals("ERRORTOLOWCOINS"))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage(getString(R.string.errorNotEnoughCoins)).setCancelable(true).setPositiveButton(getString(R.string.DialogOkBtn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
					AlertDialog alert = builder.create();
					alert.show();
					return;
				}
			}
		}
		catch (Exception e) {
			if (DebugMode)
				Log.v(DebugTag, "ERROR: Exception JSON (1)..." + e.getMessage());
		}
	}

	/**
	 * Success closes the task dialog from the alert's button, which triggers the UPD refresh.
	 * Failure keeps the dialog open and appends the raw RESULT code to the message.
	 */
	private void receiveDelMsg(String result)
	{
		try
		{
			JSONObject json = new JSONObject(result);
			if (json.has("RESULT"))
			{
				if (json.getString("RESULT").equals("OK"))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage(getString(R.string.delTaskSuccess)).setCancelable(true).setPositiveButton(getString(R.string.DialogOkBtn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								NewTaskDialog.dismiss();
							}
						});
					AlertDialog alert = builder.create();
					alert.show();
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage(getString(R.string.delTaskNoSuccess) + " " + json.getString("RESULT")).setCancelable(true).setPositiveButton(getString(R.string.DialogOkBtn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
					AlertDialog alert = builder.create();
					alert.show();
					return;
				}
			}
		}
		catch (Exception e) {
			if (DebugMode)
				Log.v(DebugTag, "ERROR: Exception JSON (1)..." + e.getMessage());
		}
	}

	/**
	 * On OK the returned user id replaces the current one in the field and in preferences. The
	 * alert's button closes the login popup and calls onResume, which then sends UPD for that
	 * account.
	 */
	private void receiveLogin(String result)
	{
		try
		{
			JSONObject json = new JSONObject(result);
			if (json.has("RESULT"))
			{
				if (json.getString("RESULT").equals("OK"))
				{
					userId = json.getString("userId");
					SharedPreferences.Editor editor = MobileLegacyPrefs.edit();
					editor.putString("AppPrefsUserId", userId);
					editor.commit();


					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage(getString(R.string.loginSuccess)).setCancelable(true).setPositiveButton(getString(R.string.DialogOkBtn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								LoginDialog.dismiss();
								onResume(); // Setting Userid to gathered Userid from Server!
							}
						});
					AlertDialog alert = builder.create();
					alert.show();
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage(getString(R.string.loginNotSuccess)).setCancelable(true).setPositiveButton(getString(R.string.DialogOkBtn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
					AlertDialog alert = builder.create();
					alert.show();
					return;
				}
			}
		}
		catch (Exception e) {
			if (DebugMode)
				Log.v(DebugTag, "ERROR: Exception JSON (1)..." + e.getMessage());
		}
	}



	//APPLICATION Routines -- RUN
	private void receiveSignResult(String result)
	{
		// Handles the SENDSIGN reply. It shows the saved text, plays the move-to-main-view
		// sequence on the first success, reads the raw timer into NewTimerValue, updates the task
		// counts, and restarts the countdown when already in the main view.
		try
		{
			JSONObject json = new JSONObject(result);
			if (json.has("RESULT"))
			{
				if (json.getString("RESULT").equals("OK"))
				{
					// Lifesign Finished and finished Sending
					if (json.has("fun") && json.getString("fun").equals("SENDSIGN"))
					{
						// Now we can display the right except in main show the message
						tvTimerLastSet.setText(getString(R.string.savedLifesign));

						// Fade Show and Hide: The Message
						if (isInMainView == false)
						{
							// The first success hides the text after 500 ms, swaps and moves the
							// logo up at the same moment, and calls startMoveLogo at 900 ms, after
							// the move has begun.
							new Handler().postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									tvTimerLastSet.setVisibility(View.GONE);
								}
							}, 500);

							new Handler().postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_up);
									iVLogo.startAnimation(a);
									iVLogo.setImageResource(R.drawable.logo_02);
								}
							}, 500);

							new Handler().postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									startMoveLogo();
								}
							}, 900);
						}

						// Unlike receiveRegData, this timer is used as sent, without negation. "-"
						// gives 0, which makes startMoveLogo skip the countdown.
						if (json.has("timer"))
						{
							if (json.getString("timer").equals("-"))
							{
								showWaitMsg = (String) getText(R.string.welcome);
								NewTimerValue = 0;
							}
							else
								NewTimerValue = json.getInt("timer");
						}

						if (json.has("actTasks"))
							nrActTasks = json.getInt("actTasks");
						else
							nrActTasks = 0;

						if (json.has("offTasks"))
							nrOffTasks = json.getInt("offTasks");
						else
							nrOffTasks = 0;

						tVActiveTasksButton.setText("+ " + getString(R.string.btnAllSendings) + " [" + nrActTasks + "/"+ nrOffTasks + "]");

						// From the main view the countdown restarts at once. For example,
						// NewTimerValue 86400 sets TimerValue 86399, and the first tick after 1 s
						// shows 23:59:58.
						if (isInMainView == true)
						{
							WaitCount = 1; // Start right weavel moving!
							TimerValue = NewTimerValue - 1;
							NewTimerValue = 0;

							mHandler.postDelayed(AnimateTimerValue, 1000); // Common Timer Animation!

							iVLogo.setEnabled(true);
						}
					}
				}
				else
				{
					// A non-OK result pins serverError, and the logo stays disabled since the
					// reply never reaches the enabling step.
					showWaitMsg = (String) getText(R.string.serverError);
					WaitCount = -1;
				}
			}
		} catch (Exception e) {
			if (DebugMode)
				Log.v(DebugTag, "ERROR: Exception JSON (1)..." + e.getMessage());
		}
	}




	// GOOGLE BILLING ITEM BUY: Treat all things
	public void getPurchases(View view)
	{
		billingClient.queryPurchases(BillingClient.SkuType.INAPP);

		// Query the purchases
		Purchase.PurchasesResult queryPurchase = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
		// Consumes every in-app purchase the client still reports as owned, so a coin pack can be
		// bought again. The consume results go to consumeResponseListener.
		if (queryPurchase != null && queryPurchase.getPurchasesList() != null)
		{
			for (Purchase purchase : queryPurchase.getPurchasesList())
			{
				if (purchase != null)
				{
					ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
					billingClient.consumeAsync(params, consumeResponseListener);
					if (DebugMode)
						Log.v(DebugTag, "Consuming: " + purchase.getPurchaseToken());
				}
			}
		}

		// A ready client queries prices at once. Otherwise a new client is built and connected,
		// and prices are queried only after setup reports OK, with a toast on any other setup
		// result.
		if (billingClient.isReady())
		{
			initiatePurchase();
		}
		else
		{
			// start the connection after initializing the billing client
			billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
			billingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult)
				{
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
					{
						initiatePurchase();
					}
					else
						Toast.makeText(getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onBillingServiceDisconnected()
				{
					if (DebugMode)
						Log.v(DebugTag, "!!!!! DISCONNECTING BillingClient !!!!!");
				}
			});
		}
	}
	/**
	 * Queries the four coin SKUs. For each one returned, its shop button gets the store price and
	 * becomes visible. The list is also kept for the buy buttons.
	 */
	private void initiatePurchase()
	{
		List<String> skuList = new ArrayList<>();

		skuList.add("coins0051");
		skuList.add("coins0200");
		skuList.add("coins0500");
		skuList.add("coins1300");

		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

		billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener()
		{
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
			{
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
				{
					// An OK result with an empty or null list shows an error toast and leaves
					// skuDetailsListGlobal unchanged.
					if (skuDetailsList != null && skuDetailsList.size() > 0)
					{
						skuDetailsListGlobal = skuDetailsList;

						if (DebugMode)
							Log.v(DebugTag, "SKULIST: " + skuDetailsList.toString());

						for (SkuDetails skuDetails : skuDetailsList)
						{
							String sku = skuDetails.getSku();
							TextView PriceBtn51 = ShopDialog.findViewById(R.id.tvBtnBuyCoins51);
							TextView PriceBtn200 = ShopDialog.findViewById(R.id.tvBtnBuyCoins200);
							TextView PriceBtn500 = ShopDialog.findViewById(R.id.tvBtnBuyCoins500);
							TextView PriceBtn1300 = ShopDialog.findViewById(R.id.tvBtnBuyCoins1300);

							// Each SKU maps to a fixed button and label. SKUs the store does not
							// return leave their buttons untouched.
							if (sku.equals("coins0051"))
							{
								PriceBtn51.setText("51 Coins: " + skuDetails.getPrice());
								PriceBtn51.setVisibility(View.VISIBLE);
							}

							if (sku.equals("coins0200"))
							{
								PriceBtn200.setText("200 Coins: " + skuDetails.getPrice());
								PriceBtn200.setVisibility(View.VISIBLE);
							}

							if (sku.equals("coins0500"))
							{
								PriceBtn500.setText("500 Coins: " + skuDetails.getPrice());
								PriceBtn500.setVisibility(View.VISIBLE);
							}

							if (sku.equals("coins1300"))
							{
								PriceBtn1300.setText("1.300 Coins: " + skuDetails.getPrice());
								PriceBtn1300.setVisibility(View.VISIBLE);
							}
						}
					}
					else
						Toast.makeText(getApplicationContext(), "Error loading in app purchases", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(getApplicationContext(), " Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	/**
	 * The consume result is read but never acted on, so a failed consume shows no message.
	 */
	private ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {		// For Consuming the Items Once again
		@Override
		public void onConsumeResponse(BillingResult billingResult, String s)
		{
			billingResult.getResponseCode();
		}
	};
	/**
	 * OK results go to handlePurchases. ITEM_ALREADY_OWNED re-queries owned purchases and handles
	 * those instead. User cancel and every other code show a toast.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list)
	{
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null)
			handlePurchases(list);
		else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
		{
			Purchase.PurchasesResult queryAlreadyPurchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
			List<Purchase> alreadyPurchases = queryAlreadyPurchasesResult.getPurchasesList();
			if (alreadyPurchases != null)
				handlePurchases(alreadyPurchases);
		}
		else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
			Toast.makeText(getApplicationContext(), "Purchase Canceled", Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
	}
	/**
	 * For each purchase of the current PRODUCT_ID: a purchased one is consumed, stored in
	 * purchaseGlobal, and acknowledged if not already, which leads to BOUGHTITEM in ackPurchase.
	 * Pending and unspecified states only show a toast, and other SKUs are ignored.
	 */
	void handlePurchases(List<Purchase> purchases)
	{
		for (Purchase purchase : purchases)
		{
			if (PRODUCT_ID.equals(purchase.getSku()) && purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED)
			{
				ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(); 		// Consume the purchase so the item can be bought again
				billingClient.consumeAsync(params, consumeResponseListener);

				purchaseGlobal = purchase;

				// An already acknowledged purchase is consumed but gets no acknowledgement call,
				// so ackPurchase does not run and no BOUGHTITEM is sent for it.
				if (!purchase.isAcknowledged())		// Acknowledge purchase and update the status of the item
				{
					AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
					billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase);
				}
			}
			else if (PRODUCT_ID.equals(purchase.getSku()) && purchase.getPurchaseState()==Purchase.PurchaseState.PENDING)
				Toast.makeText(getApplicationContext(), "Purchase is Pending. Please complete Transaction", Toast.LENGTH_SHORT).show();
			else if (PRODUCT_ID.equals(purchase.getSku()) && purchase.getPurchaseState()==Purchase.PurchaseState.UNSPECIFIED_STATE)
				Toast.makeText(getApplicationContext(), "Purchase Status Unknown", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Subscribes to the topic "appInfo" + Language, for example "appInfode". It then fetches the
	 * instance token and sends SETFIREBASETOKEN with the token in paramText and, for example,
	 * "appInfode | success" in paramValue.
	 */
	protected void sendFireBaseToken()
	{
		if (DebugMode)
			Log.v(DebugTag, "FireBase Token is about to send!");

		subscribeFirebase = "appInfo" + Language;

		FirebaseMessaging.getInstance().subscribeToTopic(subscribeFirebase).addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task)
			{
				// The token is fetched and sent whether or not the subscription succeeded. Only
				// the appended status differs.
				if (task.isSuccessful())
					subscribeFirebase += " | success";
				else
					subscribeFirebase += " | fail";

				FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(MainActivity.this, new OnSuccessListener<InstanceIdResult>()
				{
					@Override
					public void onSuccess(InstanceIdResult instanceIdResult)
					{
						String newToken = instanceIdResult.getToken();

						DownloadTask SyncFireBaseTask = new DownloadTask(MainActivity.this, "", onFireBaseTokenResponseListener);
						SyncFireBaseTask.paramFunction = "SETFIREBASETOKEN";
						SyncFireBaseTask.showWaitDialog = false;
						SyncFireBaseTask.paramVersion = Version;
						SyncFireBaseTask.paramGoogleId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
						SyncFireBaseTask.paramUserId = userId;
						SyncFireBaseTask.paramValue = subscribeFirebase;
						SyncFireBaseTask.paramText = newToken;


						try
						{
							SyncFireBaseTask.execute(new String[]{WWWprotocol + "://"+ WWWserver + "/" + WWWurl});
						} catch (Exception e)
						{
							if (DebugMode)
								Log.v(DebugTag, "ERROR: Exception: " + e.getMessage());
						}
					}
				});
			}
		});
	}




	// Animation - Routines
	protected void startAnimationRotateLogo()
	{
		// First step of the intro chain: the logo rotates and becomes visible, and after 1.2 s the
		// second logo fades in.
		Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
		iVLogo.startAnimation(a);
		iVLogo.setVisibility(View.VISIBLE);

		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				startAnimationFadeLogo2();
			}
		}, 1200);
	}
	/**
	 * Fades iVLogo2 in over one second, then after 2 s starts the frame swaps.
	 */
	protected void startAnimationFadeLogo2()
	{
		Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade);
		a.setDuration(1000);
		iVLogo2.startAnimation(a);
		iVLogo2.setVisibility(View.VISIBLE);

		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				startAnimationFadeLogo2_2();
			}
		}, 2000);
	}
	/**
	 * Each frame step copies the previous frame onto iVLogo and fades the next frame in on
	 * iVLogo2, then calls the next step 100 ms later. Frames run through logo_02 to logo_07 and
	 * end on logo_10.
	 */
	protected void startAnimationFadeLogo2_2()
	{
		iVLogo.setImageResource(R.drawable.logo_02);

		iVLogo2.setVisibility(View.INVISIBLE);
		iVLogo2.setImageResource(R.drawable.logo_03);
		Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade);
		iVLogo2.startAnimation(a);
		iVLogo2.setVisibility(View.VISIBLE);

		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				startAnimationFadeLogo2_3();
			}
		}, 100);
	}
	protected void startAnimationFadeLogo2_3()
	{
		iVLogo.setImageResource(R.drawable.logo_03);

		iVLogo2.setVisibility(View.INVISIBLE);
		iVLogo2.setImageResource(R.drawable.logo_04);
		Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade);
		iVLogo2.startAnimation(a);
		iVLogo2.setVisibility(View.VISIBLE);

		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				startAnimationFadeLogo2_4();
			}
		}, 100);
	}
	protected void startAnimationFadeLogo2_4()
	{
		iVLogo.setImageResource(R.drawable.logo_04);

		iVLogo2.setVisibility(View.INVISIBLE);
		iVLogo2.setImageResource(R.drawable.logo_05);
		Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade);
		iVLogo2.startAnimation(a);
		iVLogo2.setVisibility(View.VISIBLE);

		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				startAnimationFadeLogo2_5();
			}
		}, 100);
	}
	protected void startAnimationFadeLogo2_5()
	{
		iVLogo.setImageResource(R.drawable.logo_05);

		iVLogo2.setVisibility(View.INVISIBLE);
		iVLogo2.setImageResource(R.drawable.logo_06);
		Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade);
		iVLogo2.startAnimation(a);
		iVLogo2.setVisibility(View.VISIBLE);

		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				startAnimationFadeLogo2_6();
			}
		}, 100);
	}
	protected void startAnimationFadeLogo2_6()
	{
		iVLogo.setImageResource(R.drawable.logo_06);

		iVLogo2.setVisibility(View.INVISIBLE);
		iVLogo2.setImageResource(R.drawable.logo_07);
		Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade);
		iVLogo2.startAnimation(a);
		iVLogo2.setVisibility(View.VISIBLE);

		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				startAnimationFadeLogo2_7();
			}
		}, 100);
	}
	protected void startAnimationFadeLogo2_7()
	{
		iVLogo.setImageResource(R.drawable.logo_07);

		iVLogo2.setVisibility(View.INVISIBLE);
		iVLogo2.setImageResource(R.drawable.logo_10);
		Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade);
		iVLogo2.startAnimation(a);
		iVLogo2.setVisibility(View.VISIBLE);



		// 1.2 s after the last frame, both logos show logo_10, the second is removed, and the
		// timer text pops in on top. The logo becomes tappable only for a user with a stored id.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// FADE Back "Wait Message" Textview after last image of Logo
				iVLogo.setImageResource(R.drawable.logo_10);
				iVLogo2.setVisibility(View.GONE);

				popUpView(tvTimerLastSet, 0);

				tvTimerLastSet.bringToFront();

				  if (userId.equals("-") == false)
						iVLogo.setEnabled(true);
			}
		}, 1200);

		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// After 1.6 s the timer text is set slightly transparent.
				tvTimerLastSet.setAlpha(0.92f);
			}
		}, 1600);


	}
	/**
	 * Sets isInMainView first, so later SENDSIGN replies restart the countdown directly. It then
	 * shrinks the logo to the top and, when the zoom ends, brings in the menu buttons and starts
	 * the countdown when NewTimerValue is positive.
	 */
	protected void startMoveLogo()
	{
		// Smooth and nice animation with CHANGING VISIBILITY (isInMainView = true) of the timer textview
		isInMainView = true;

		RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		newParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		newParams.setMargins(0, dpToPx(0),0,0);
		iVLogo.setLayoutParams(newParams);

		Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out);
		iVLogo.startAnimation(a);

		// for Sequential Animation
		a.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// After the zoom the logo is capped at 200 dp wide and placed 24 dp from the top,
				// centred.
				iVLogo.setMaxWidth(dpToPx(200));


				RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				newParams.setMargins(0, dpToPx(24),0,0);
				newParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				newParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

				iVLogo.setLayoutParams(newParams);


				// Buttons pop in staggered by 100 ms, from 300 to 700 ms.
				popUpView(findViewById(R.id.tvInfoButton), 300);
				popUpView(findViewById(R.id.tVActiveTasksButton), 400);
				popUpView(findViewById(R.id.tVNewTaskButton), 500);
				popUpView(findViewById(R.id.tVCoinsButton), 600);
				popUpView(findViewById(R.id.tVSettings), 700);


				// Creating TextViewAnimation for text lower and white in the middle next to weavel
				// Textview sequencial appear above Weavel - without visibilty to see it!

				RelativeLayout.LayoutParams tvRLParams = new RelativeLayout.LayoutParams(dpToPx(200), dpToPx(16));
				// The timer text becomes a 200 x 16 dp strip at the same 24 dp top offset as the
				// logo, with 12 dp text and a partly transparent background.
				tvRLParams.setMargins(0, dpToPx(24), 0,0);
				tvRLParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				tvRLParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				tvTimerLastSet.setLayoutParams(tvRLParams);
				tvTimerLastSet.setMaxWidth(dpToPx(200));
				tvTimerLastSet.getBackground().setAlpha(200);
				tvTimerLastSet.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);


				// Starts two seconds lower with no delay. For example, NewTimerValue 3600 gives
				// TimerValue 3598, and the first run shows 00:59:57. The text stays hidden for 10
				// s, then shows and the logo becomes tappable again.
				if (NewTimerValue > 0)
				{
					WaitCount = 1; // Start right weavel moving!
					TimerValue = NewTimerValue - 2;
					NewTimerValue = 0;

					//Animate Timer Message

					mHandler.postDelayed(AnimateTimerValue, 0);


					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							tvTimerLastSet.setVisibility((View.VISIBLE));
							iVLogo.setEnabled(true);
							findViewById(R.id.tvLogin).setVisibility(View.GONE);
						}
					}, 10000);
				}
				findViewById(R.id.tvLogin).setVisibility(View.GONE);
			}
		});
	}
	public  void playPunch(View v)
	{
		// Plays the punch animation on the tapped view as touch feedback.
		v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.punch));
	}
	/**
	 * Pops a view in with a scale from 0 to 1.2 about its centre over 300 ms after the given
	 * offset, then back to 1.0 over 100 ms. For example, a 200 x 80 px view scales about (100,
	 * 40).
	 */
	public void popUpView(final View fiv, int offsetMilli)
	{
		int fivWidth = fiv.getWidth();
		int fivHeight = fiv.getHeight();


		// A view that has not been laid out yet reports width 0, so it is only made visible,
		// without animation.
		if (fivWidth == 0)
		{
			fiv.setVisibility(View.VISIBLE);
			return;
		}

		// Animate View by hope offset is enough to show the not visible object.
		// Margins cutting the size of the view! ATTENTION!

		ScaleAnimation s = new ScaleAnimation(0,1.2f, 0,1.2f, Math.round(fivWidth/2), Math.round(fivHeight/2));

		s.setDuration(300);
		s.setStartOffset(offsetMilli);
		s.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				int fivWidth = fiv.getWidth();
				int fivHeight = fiv.getHeight();

				ScaleAnimation s = new ScaleAnimation(1.2f,1f, 1.2f,1f, Math.round(fivWidth/2), Math.round(fivHeight/2));

				s.setDuration(100);
				s.setFillAfter(false);
				fiv.startAnimation(s);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		// Clears any running animation first, because the same view can be popped again before an
		// earlier pop has finished.
		fiv.clearAnimation(); // Kill animation call! Because it is used sometimes on a view too quickly!
		fiv.startAnimation(s);
		s.setFillAfter(true);
		fiv.setVisibility(View.VISIBLE);// show it here!
	}


	// Application Routines
	static boolean isNetworkAvailable(ConnectivityManager connectivityManager)
	{
		// getActiveNetworkInfo returns null when no network is active, which is treated as offline
		// like a network that is not connected.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if ((networkInfo != null) && (networkInfo.isConnected()))
			return true;
		return false;
	}

	public int dpToPx(int dp)
	{
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);

		// The scale factor is densityDpi / 160, floored after multiplying. For example, 480 dpi
		// gives 3.0 and 24 dp becomes 72 px, while 420 dpi gives 2.625 and 24 dp becomes 63 px.
		float density  = getResources().getDisplayMetrics().densityDpi / 160f;
		return (int) Math.floor((dp * density));
	}

	/**
	 * Returns the activity stored in onCreate. The field is static, so it holds the most recently
	 * created instance.
	 */
	protected static Context getContext() {
		return mContext;
	}

}
