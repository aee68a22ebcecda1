/*
 * Runs as the long-lived Android service behind the phone client, backed by a native library. Java
 * passes events to that library through enqueueEvent, and the library calls back into the forms_*
 * and on* methods, whose effects are passed on to PhoneAndroidActivity when one exists. onCreate
 * prepares start and crash logs, notification channels, ringtone lists and receivers, then
 * registers itself with setThis and becomes reachable through instance(). Most native settings
 * arrive as name/value pairs in forms_set_forms_property, which fills shared fields (dialing
 * rules, local notifications, badge counts, cameras) that other methods read later. Device state
 * (connectivity, Wi-Fi, battery, headsets, screen, cellular calls) comes in through receivers,
 * listeners and a one-second poll on mHandler, and goes back to the library as events.
 */
package com.pridebex.clientandroid;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.DropBoxManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.content.FileProvider;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.format.Time;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pridebex.phoneandroid.ActiveCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Only one instance is expected per process: the static instance field is set near the end of
 * onCreate and cleared first thing in onDestroy. Most callbacks run on the main thread through
 * mHandler, except the two log threads and whatever thread the native side calls in on.
 */
public class PhoneAndroidService extends Service {

	/**
	 * The static initializer passes this name to System.loadLibrary. onCreate matches native crash
	 * lines against a separate literal built from the same name, so renaming the library means
	 * changing both places.
	 */
	public static final String JNI_LIB_FILE_NAME = "client_android-jni";

	public static final String CONFIG_FILE_NAME = "config.json";
	public static final String EXCEPTIONS_FILE_NAME = "phone_exceptions.txt";
	public static final String STARTLOG_FILE_NAME = "phone_startlog.txt";

	/**
	 * Crash logs rotate through four numbered files, template plus 0..3 plus extension; file 0 is
	 * always the newest.
	 */
	public static final String CRASHLOG_FILE_TEMPLATE = "phone_crashlog";
	public static final String CRASHLOG_FILE_EXT = ".txt";
	public static final int CRASHLOG_FILE_COUNT = 4;
	/**
	 * Continuous logcat capture uses the same four-file rotation scheme as the crash logs, with
	 * its own template.
	 */
	public static final String LOGCAT_FILE_TEMPLATE = "phone_logcat";
	public static final String LOGCAT_FILE_EXT = ".txt";
	public static final int LOGCAT_FILE_COUNT = 4;

	public static final String FIRMWARE_FILE_NAME = "client.apk";
	/**
	 * onCreate writes the current package code path to this tag and onDestroy deletes it. If the
	 * tag survives with the same path at the next onCreate, the previous run ended without
	 * onDestroy, and the start log is saved as a crash log.
	 */
	public static final String CODEPATH_FILE_NAME = "phone_codepath.tag";

	/**
	 * Call-log cursor held across calls to forms_phonelist_import so it can be read in chunks. It
	 * stays open between chunks and is closed once the last row has been sent, or in onDestroy.
	 */
	Cursor phonelist_cursor;
	/**
	 * Column indices into phonelist_cursor, looked up once when the query is opened and reused for
	 * every row.
	 */
	int phonelist_number_column;
	int phonelist_date_column;
	int phonelist_duration_column;
	int phonelist_type_column;
	int phonelist_is_read_column;
	int phonelist_is_new_column;
	int phonelist_cached_name_column;

	/**
	 * Stays null when external storage is not mounted at onCreate. Every mirror-to-external path
	 * checks for null before use, except email_logs and initFromExternal, which only build path
	 * strings from it.
	 */
	public File appExternalDirectory;
	public Context appContext;

	/**
	 * One-shot capture made at service start: dumps the current logcat buffer plus recent
	 * tombstone DropBox entries into either the start log or a new rotated crash log. It writes a
	 * copy to external storage when that is available.
	 */
	private class StartlogThread extends Thread {
		@Override public void run() {
			try {
				byte[] buffer = new byte[1024];
				// With "-d", logcat dumps what it has and exits, so the read loop below reaches
				// end of stream.
				String[] logcatArgs = { "logcat", "-d", "-v", "time" };
				Process logcatProc = Runtime.getRuntime().exec(logcatArgs);
				File file, fileExt;
				FileOutputStream outStream, outStreamExt;
				// appCodepath holds what the tag file contained before onCreate overwrote it. A
				// match means the previous run ended without onDestroy, so this capture is kept as
				// crash log 0, and older crash logs shift up.
				if (appCodepath != null && appCodepath.equals(getPackageCodePath())) {
					// Renames go from the oldest slot down: 2→3, 1→2, 0→1. This frees slot 0
					// without overwriting a file that is still needed, and the old slot 3 is
					// replaced.
					for (int i = CRASHLOG_FILE_COUNT - 1; i > 0; i--) {
						File f1 = new File(getFilesDir() + "/" + CRASHLOG_FILE_TEMPLATE + String.valueOf(i - 1) + CRASHLOG_FILE_EXT);
						File f2 = new File(getFilesDir() + "/" + CRASHLOG_FILE_TEMPLATE + String.valueOf(i) + CRASHLOG_FILE_EXT);
						f1.renameTo(f2);
						scanFile(f2.getPath());
					}
					file = new File(getFilesDir() + "/" + CRASHLOG_FILE_TEMPLATE + "0" + CRASHLOG_FILE_EXT);
				}
				else {
					file = new File(getFilesDir() + "/" + STARTLOG_FILE_NAME);
				}
				InputStream in = logcatProc.getInputStream();
				outStream = new FileOutputStream(file);
				fileExt = null;
				outStreamExt = null;
				// The external copy gets the same content as the internal file, byte for byte, so
				// both streams are written in lockstep below.
				if (appExternalDirectory != null) {
					if (appCodepath != null && appCodepath.equals(getPackageCodePath())) {
						for (int i = CRASHLOG_FILE_COUNT - 1; i > 0; i--) {
							File f1 = new File(appExternalDirectory.getPath() + "/" + CRASHLOG_FILE_TEMPLATE + String.valueOf(i - 1) + CRASHLOG_FILE_EXT);
							File f2 = new File(appExternalDirectory.getPath() + "/" + CRASHLOG_FILE_TEMPLATE + String.valueOf(i) + CRASHLOG_FILE_EXT);
							f1.renameTo(f2);
							scanFile(f2.getPath());
						}
						fileExt = new File(appExternalDirectory.getPath() + "/" + CRASHLOG_FILE_TEMPLATE + "0" + CRASHLOG_FILE_EXT);
					}
					else {
						fileExt = new File(appExternalDirectory.getPath() + "/" + STARTLOG_FILE_NAME);
					}
					outStreamExt = new FileOutputStream(fileExt);
				}
				writeVersionName(appContext, outStream);
				if (outStreamExt != null)
					writeVersionName(appContext, outStreamExt);
				// Each pass drains the process output to end of stream, then sleeps 10 ms. With t
				// counting to 1000, that makes 100 passes, about one second of waiting before the
				// dump is considered complete.
				int sleep_time = 10, t = 0;
				while (t < 1000) {
					int len = in.read(buffer);
					while (len >= 0) {
						outStream.write(buffer, 0, len);
						if (outStreamExt != null)
							outStreamExt.write(buffer, 0, len);
						len = in.read(buffer);
					}
					try {
						sleep(sleep_time);
						t += sleep_time;
					}
					catch (InterruptedException e) {
						throw new RuntimeException("startlog thread sleep() has been interrupted");
					}
				}
				// Appends recent tombstone entries. History 0 selects the default window of ten
				// minutes before now.
				readDropBox(appContext, outStream, 0, DROPBOX_READ_TAGS, 0);
				outStream.flush();
				outStream.close();
				// setReadable/setWritable with ownerOnly=false make the file accessible to all
				// users. They exist only from Gingerbread on, hence the SDK check.
				if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.GINGERBREAD) {
					file.setReadable(true, false);
					file.setWritable(true, false);
				}
				if (outStreamExt != null) {
					readDropBox(appContext, outStreamExt, 0, DROPBOX_READ_TAGS, 0);
					outStreamExt.flush();
					outStreamExt.close();
					if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.GINGERBREAD) {
						fileExt.setReadable(true, false);
						fileExt.setWritable(true, false);
					}
					scanFile(fileExt.getPath());
				}
			}
			catch (FileNotFoundException e) {}
			catch (IOException e) {}
		}
	}

	/**
	 * Long-running logcat capture started and stopped by save_log. It appends to log file 0 and
	 * rotates once the file reaches 4 MiB. Both fields are volatile because save_log writes them
	 * from another thread.
	 */
	private class LogcatThread extends Thread {
		/**
		 * Set by save_log to end the loop. The loop checks it only between reads, so save_log also
		 * destroys the process to unblock a pending read.
		 */
		volatile boolean save_log_exit = false;
		volatile Process logcatProc;

		@Override public void run() {
			try {
				byte[] buffer = new byte[1024];
				// Without "-d", logcat keeps streaming, so the loop runs until save_log_exit is
				// set or the process is destroyed.
				String[] logcatArgs = { "logcat", "-v", "time" };
				logcatProc = Runtime.getRuntime().exec(logcatArgs);
				File file, fileExt;
				FileOutputStream outStream, outStreamExt;
				file = new File(getFilesDir() + "/" + LOGCAT_FILE_TEMPLATE + "0" + LOGCAT_FILE_EXT);
				InputStream in = logcatProc.getInputStream();
				// Opened in append mode, so a restart of logging continues the existing file 0
				// instead of truncating it.
				outStream = new FileOutputStream(file, true);
				fileExt = null;
				outStreamExt = null;
				if (appExternalDirectory != null) {
					fileExt = new File(appExternalDirectory.getPath() + "/" + LOGCAT_FILE_TEMPLATE + "0" + LOGCAT_FILE_EXT);
					outStreamExt = new FileOutputStream(fileExt, true);
				}
				writeVersionName(appContext, outStream);
				if (outStreamExt != null)
					writeVersionName(appContext, outStreamExt);
				// size starts at the current length of the appended file, so rotation accounts for
				// data already written in earlier sessions.
				int sleep_time = 10, len, size = (int)outStream.getChannel().position();
				while (!save_log_exit) {
					len = in.read(buffer);
					// A read of zero or end of stream (for example after logcatProc.destroy())
					// falls to a 10 ms sleep, and the loop then re-checks save_log_exit.
					if (len > 0) {
						outStream.write(buffer, 0, len);
						if (outStreamExt != null)
							outStreamExt.write(buffer, 0, len);
						size += len;
					}
					else {
						try {
							sleep(sleep_time);
						}
						catch (InterruptedException e) {
							throw new RuntimeException("startlog thread sleep() has been interrupted");
						}
					}
					// Rotates at 4096*1024 = 4,194,304 bytes. The check runs after each write, so
					// file 0 can exceed that by up to one 1024-byte buffer before the switch.
					if (size >= (4096*1024)) {
						size = 0;
						outStream.flush();
						outStream.close();
						for (int i = LOGCAT_FILE_COUNT - 1; i > 0; i--) {
							File f1 = new File(getFilesDir() + "/" + LOGCAT_FILE_TEMPLATE + String.valueOf(i - 1) + LOGCAT_FILE_EXT);
							File f2 = new File(getFilesDir() + "/" + LOGCAT_FILE_TEMPLATE + String.valueOf(i) + LOGCAT_FILE_EXT);
							f1.renameTo(f2);
							scanFile(f2.getPath());
						}
						file = new File(getFilesDir() + "/" + LOGCAT_FILE_TEMPLATE + "0" + LOGCAT_FILE_EXT);
						// The fresh file 0 is opened without append, since its old content has
						// just been renamed to file 1.
						outStream = new FileOutputStream(file);
						writeVersionName(appContext, outStream);
						if (outStreamExt != null) {
							outStreamExt.flush();
							outStreamExt.close();
							for (int i = LOGCAT_FILE_COUNT - 1; i > 0; i--) {
								File f1 = new File(appExternalDirectory.getPath() + "/" + LOGCAT_FILE_TEMPLATE + String.valueOf(i - 1) + LOGCAT_FILE_EXT);
								File f2 = new File(appExternalDirectory.getPath() + "/" + LOGCAT_FILE_TEMPLATE + String.valueOf(i) + LOGCAT_FILE_EXT);
								f1.renameTo(f2);
								scanFile(f2.getPath());
							}
							fileExt = new File(appExternalDirectory.getPath() + "/" + LOGCAT_FILE_TEMPLATE + "0" + LOGCAT_FILE_EXT);
							outStreamExt = new FileOutputStream(fileExt);
							writeVersionName(appContext, outStreamExt);
						}
					}
				}
				// Reached when save_log sets save_log_exit. Destroying the process here also
				// covers the case where save_log ran before logcatProc was assigned.
				logcatProc.destroy();
				outStream.flush();
				outStream.close();
				if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.GINGERBREAD) {
					file.setReadable(true, false);
					file.setWritable(true, false);
				}
				if (outStreamExt != null) {
					outStreamExt.flush();
					outStreamExt.close();
					if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.GINGERBREAD) {
						fileExt.setReadable(true, false);
						fileExt.setWritable(true, false);
					}
					scanFile(fileExt.getPath());
				}
			}
			catch (FileNotFoundException e) {}
			catch (IOException e) {}
		}
	}

	private LogcatThread logcatThread;

	/**
	 * IC_LEVEL_* values are indices into status_icons, so each constant must match its array
	 * position.
	 */
	private static final int IC_LEVEL_NO_REG = 1;
	private static final int IC_LEVEL_REGISTERED = 2;
	private static final int IC_LEVEL_UPLOAD_PENDING = 3;
	private static final int IC_LEVEL_MISSED_1 = 4;
	private static final int IC_LEVEL_MISSED_2 = 5;
	private static final int IC_LEVEL_MISSED_3 = 6;
	private static final int IC_LEVEL_MISSED_4 = 7;
	private static final int IC_LEVEL_MISSED_5 = 8;
	private static final int IC_LEVEL_MISSED_5PLUS = 9;
	private static final int IC_LEVEL_COMMUNICATION = 10;
	private static final int IC_LEVEL_NO_CONNECTIVITY = 11;
	private static final int IC_LEVEL_WAIT_REG = 0;

	/**
	 * Notification ids: 1 is the ongoing status notification and 2 an in-call id cancelled at
	 * startup. Local notifications start at 4 and use only even ids, leaving id|1 free as a second
	 * request code.
	 */
	private static final int NOTIF_ID = 1;
	private static final int INCALL_NOTIF_ID = 2;
	private static final int CUSTOM_NOTIF_ID = 4;

	/**
	 * Upload status flags read by PhoneAndroidActivity through onUploadChange. resetUploadPending
	 * comes from onResetNotify and decides whether forms_event_shutdown stops at once.
	 */
	public boolean uploadStart;
	public boolean uploadComplete;
	public boolean resetUploadPending;

	public String new_contact_e164;
	public String new_contact_h323;
	public String new_contact_name;

	/**
	 * Chooses whether dialNumber transfers or dials. transferToContact and dialContact set it
	 * before calling dialNormalizedNumber.
	 */
	private boolean transferToNormalizedNumber;

	public boolean disclaimerAgreed = false;
	/**
	 * Activity brought to the front for call presentation, communication, power changes and
	 * resets. The notification content intent is rebuilt when it changes.
	 */
	private Class<? extends Activity> callPresentationActivity = PhoneAndroidActivity.class;

	/**
	 * callPresentation is true while a call is being presented. callPresentationExtended stays
	 * true for one more second after the presentation ends, so a late Bluetooth audio drop counts
	 * as a hangup.
	 */
	public boolean callPresentation;
	public boolean callPresentationExtended;
	public String ExternalCallNumber;
	public int ExternalCallState;
	private boolean headsetConnected = false;
	public boolean hideDialKeypad = false;
	public boolean showDialKeypadForMessages = false;

	public boolean dtmfActive = false;

	public boolean headsetPresent;
	public boolean headsetEnabled;
	public boolean hookstateOffhook;

	public boolean handsetMode;
	public boolean speakerphoneMode;
	public boolean headsetMode;

	public boolean headsetSwitched;
	public boolean speakerphoneEnabled;
	public boolean speakerphoneSwitched;

	/**
	 * Integer settings received through forms_set_forms_property; an empty value maps to 0.
	 * dialer_claim and gsm_use feed enable_dial_intent and the GSM dialing decisions below.
	 */
	public int dialer_claim;
	public int gsm_use;
	public int gsm_call_method;
	public int cpu_autostart;
	public boolean cpu_shutdown;
	public boolean outgoingCallIntentChecked;
	public boolean dirDialMode;
	public boolean dirDialModeSoftKeyboard;
	public int dirDomain = 0;
	public boolean initDirDomain = false;
	public int dirDomainInit;
	public Editable dirSearchText = new SpannableStringBuilder();
	public boolean microphoneDisabled;
	public boolean microphoneMuted;
	public boolean connectivityUp;
	public boolean registrationStateUp;
	public boolean communicationUp;
	/**
	 * Updated from screen on/off broadcasts. It is used as a fallback where
	 * PowerManager.isScreenOn() is unavailable (before Eclair MR1).
	 */
	public boolean screenIsOn;

	private String notificationTitle;
	private String notificationText;
	public boolean shown_locked;
	public boolean videoUp;
	private Notification notif;
	private Notification.Builder notifBuilder;
	private NotificationManager notificationManager;
	private PendingIntent notifContentIntent;
	/**
	 * Last text, icon and number passed to the notification manager; notifyWrapper compares
	 * against them to skip identical updates.
	 */
	private int lastNotificationIcon;
	private String lastNotificationText;
	private int lastNotificationNumber;
	/**
	 * Bright screen wake lock held for the duration of video (onVideoStart to onVideoEnd).
	 */
	private PowerManager.WakeLock videoWakeLock;

	public boolean orientation_adaptation_off;
	public int display_on_if_charging;

	public boolean log_browser;

	/**
	 * isShutdown marks a shutdown requested through forms_event_shutdown, and isIdleShutdown an
	 * idle timeout. onDestroy uses them to decide on the restart alarm and on System.exit.
	 */
	private boolean isShutdown;
	private boolean isIdleShutdown;

	/**
	 * newPlugged is written by pollBattery, and prevPlugged is the value last handled on the
	 * handler thread. powerPlugged is the state the power callbacks have acted on.
	 */
	private boolean newPlugged;
	private boolean prevPlugged;
	public boolean powerPlugged;
	public boolean expect_touches;
	public boolean screenWasOnState;
	public boolean activityStarted;
	public boolean screenWasOn() { return screenWasOnState; }
	private AlarmManager alarmManager;
	private PendingIntent timerPendingIntent;
	private Intent timerIntent;
	/**
	 * Broadcast actions for the one-shot restart alarm (scheduleResetAlarm) and the native timer
	 * alarm (setTimer).
	 */
	private static final String resetAlarmIntent = "com.pridebex.phoneandroid.RESET_ALARM";
	private static final String timerAlarmIntent = "com.pridebex.clientandroid.TIMER_ALARM";
	/**
	 * Indexed directly by IC_LEVEL_* constants, so entry order must match their values.
	 * IC_LEVEL_WAIT_REG (0) reuses the registered icon.
	 */
	private static final int[] status_icons = {
		R.drawable.status_registered,            // IC_LEVEL_WAIT_REG
		R.drawable.status_no_reg,                // IC_LEVEL_NO_REG,
		R.drawable.status_registered,            // IC_LEVEL_REGISTERED
		R.drawable.status_upload_pending,        // IC_LEVEL_UPLOAD_PENDING
		R.drawable.status_missed_1,              // IC_LEVEL_MISSED_1
		R.drawable.status_missed_2,              // IC_LEVEL_MISSED_2
		R.drawable.status_missed_3,              // IC_LEVEL_MISSED_3
		R.drawable.status_missed_4,              // IC_LEVEL_MISSED_4
		R.drawable.status_missed_5,              // IC_LEVEL_MISSED_5
		R.drawable.status_missed_5plus,          // IC_LEVEL_MISSED_5PLUS
		R.drawable.status_communication,         // IC_LEVEL_COMMUNICATION
		R.drawable.status_no_connectivity,       // IC_LEVEL_NO_CONNECTIVITY
	};

	/**
	 * True only if the optional OpenSL ES library loaded. onCreate then passes getDynOpenSLES() to
	 * setThis instead of null.
	 */
	static private boolean android_opensles_loaded;
	static {
		// Build.VERSION.SDK is a string, so it is parsed; the optional library is tried only on
		// Gingerbread and later. A missing library is tolerated.
		if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			try {
				System.loadLibrary("client_android_opensles");
				android_opensles_loaded = true;
			}
			catch (UnsatisfiedLinkError e) {}
		}
		// The main native library is loaded without a catch, so a missing library fails class
		// initialization.
		System.loadLibrary(JNI_LIB_FILE_NAME);
	}

	/**
	 * Set at the end of onCreate after setThis and cleared in onDestroy. isReady() and
	 * notifyWrapper check it.
	 */
	private static PhoneAndroidService instance;

	/**
	 * Installs the custom default uncaught exception handler once per process. The instanceof
	 * check stops it being wrapped again when the service is recreated.
	 */
	public PhoneAndroidService() {
		Thread.UncaughtExceptionHandler prev_exception_handler = Thread.getDefaultUncaughtExceptionHandler();
		if (!(prev_exception_handler instanceof MyUncaughtExceptionHandler))
			Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
	}

	/**
	 * Alarms are used only when push notifications are off; timerTimeout is an absolute
	 * elapsed-realtime value that wakes the device.
	 */
	public void setTimer(long timerTimeout) {
		if (!push_notifications)
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timerTimeout, timerPendingIntent);
	}

	private WifiManager wifiManager;
	private AudioManager audioManager;
	private BluetoothHeadset bluetoothHeadsetProxy;
	private BluetoothA2dp bluetoothA2dpProxy;
	public boolean bluetoothHeadsetHangup;
	/**
	 * Cached Wi-Fi snapshot; pollWifiInfo reports to native code only when one of these values
	 * changes.
	 */
	private int wifiRssiLevel = 0;
	private int wifiIpAddress = 0;
	private SupplicantState wifiSupplicantState = SupplicantState.UNINITIALIZED;
	private String wifiSSID = "";
	public int bluetooth_headset_mode;
	private boolean bluetooth_audio_toggling;
	public String dial_location;
	public String dial_location_country_code;
	public String dial_location_area_code;
	public String dial_location_international_prefix;
	public String dial_location_national_prefix;
	public String dial_location_subscriber_numbers;
	/**
	 * Minimum length of internal extensions from the "len" dial-location argument; values below 3
	 * are raised to 3. dialContact treats numbers no longer than this as internal.
	 */
	public int dial_location_internal_length = 3;
	public String cert_string = "";
	public String start_fix_cert_url = "";
	public String user_agent = "";
	private boolean prevHeadset = false;
	/**
	 * RSSI maps onto 11 levels of 3 dBm starting at -81 dBm. Level 0 is anything below -81, and
	 * level 10 is -48 dBm (−81+33) or stronger.
	 */
	private static final int RSSI_STEP = 3;
	private static final int RSSI_BASE = -81;
	private static final int IC_LEVEL_RSSI_0 = 0;
	private static final int IC_LEVEL_RSSI_COUNT = 11;
	public List<String> localized_texts;

	private int change_localized_texts_index;

	/**
	 * usedCameras lists ids the native side asked to start, and it survives pauseCameras.
	 * activeCameras holds the running instances and is emptied when paused.
	 */
	private ArrayList<ActiveCamera> activeCameras;
	private ArrayList<Integer> usedCameras;
	public ArrayList<RingtoneData> ringtone_data;
	public ArrayList<RingtoneData> tone_data;
	private boolean camerasPaused;

	/**
	 * Call references that should be shown over the lock screen. Entries are matched by prefix in
	 * forms_set_forms_property, and a non-empty list makes calls_to_display() true.
	 */
	public ArrayList<String> pendingShowIfLocked;
	/**
	 * pendingLocalNotifications and pendingBadgeCounts are keyed by ref strings that are matched
	 * by prefix. Badge entries feed the icon and text of the status notification.
	 */
	private ArrayList<PendingLocalNotification> pendingLocalNotifications;
	private ArrayList<BadgeCount> pendingBadgeCounts;
	/**
	 * Staging fields for the next local notification. Separate FORMS/LOCAL-NOTIFICATION-*
	 * properties fill them, and ADD-LOCAL-NOTIFICATION consumes and resets them.
	 */
	private int local_notification_type;
	private String local_notification_title;
	private String local_notification_text;
	private String local_notification_small_icon;
	private String local_notification_large_icon;
	private String local_notification_sound_url;
	private String local_notification_button_title;
	private String local_notification_accept_title;
	private String local_notification_reject_title;
	/**
	 * Next id for a local notification. It steps by 2 from CUSTOM_NOTIF_ID, so ids stay even.
	 */
	public static int next_notif_id;
	/**
	 * Staging pair for the next badge entry, consumed and reset by FORMS/SET-BADGE-COUNT.
	 */
	private String badge_count_text;
	private int badge_count_number;

	public String mobility_device_id;
	public String mobility_phone_number;
	public boolean dialingGSM;
	public boolean choosingDialer;
	public int registrationStateValue;

	/**
	 * Ring volume from before onCommunicationStart lowered it, restored by onCommunicationEnd.
	 */
	public int savedRingVolume;

	public boolean docking_switches_hook;
	private ComponentName dial_intent_activity_component;

	/**
	 * Local notifications currently posted to the notification manager. removeLocalNotification
	 * cancels and drops these by ref prefix.
	 */
	private ArrayList<PendingLocalNotification> presentedLocalNotifications;

	/**
	 * With push notifications on, local alarms in setTimer are skipped and the service stops
	 * itself after 10 idle seconds (update_forms_state_runnable).
	 */
	public boolean push_notifications = true;
	public boolean webserver_started = false;
	public String url_to_load = "";
	public String browse_uri;
	/**
	 * Token and last message from Firebase messaging. The token is resent on each forms state
	 * update; a message is forwarded once and then cleared.
	 */
	public String gcmToken;
	public String gcmMessage;

	public int last_key_code;
	public int last_key_flag;

	public AutostartSettingsApp autostartSettingsApp;
	public String appCodepath;

	/**
	 * Filter for the sticky battery broadcast. Registering a null receiver with it returns the
	 * latest battery intent without subscribing.
	 */
	private IntentFilter batteryChangedFilter;

	/**
	 * Throws until onCreate has assigned instance. Callers that can run earlier should test
	 * isReady() first.
	 */
	public static PhoneAndroidService instance() {
		if (!isReady())
			throw new RuntimeException("PhoneAndroidService not created yet");
		return instance;
	}

	public static boolean isReady() {
		return instance != null;
	}

	/**
	 * True when media for calls should not go over the network: always for gsm_use 3, and for
	 * gsm_use 4 when there is no active network or it is not Wi-Fi, WiMAX, Bluetooth or Ethernet.
	 */
	public boolean no_media_call_mode() {
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return gsm_use == 3 ||
			   gsm_use == 4 && (networkInfo == null || (networkInfo.getType() != ConnectivityManager.TYPE_WIFI && networkInfo.getType() != ConnectivityManager.TYPE_WIMAX && networkInfo.getType() != ConnectivityManager.TYPE_BLUETOOTH && networkInfo.getType() != ConnectivityManager.TYPE_ETHERNET));
	}

	/**
	 * Tells the native side about the current no-media mode as a small XML element with an "on"
	 * boolean attribute. It is sent only while registered, and registrationState calls this again
	 * on each change.
	 */
	public void update_no_media_call() {
		if (registrationStateUp) {
			StringBuilder sb = new StringBuilder(1024);
			XmlIo xml_io = new XmlIo();
			int tagId = xml_io.add_tag(XmlIo.NO_PARENT, "no-media-call");
			xml_io.add_attrib_bool(tagId, "on", no_media_call_mode());
			xml_io.encode_to_string(0, sb);
			forms_event_pbx_pridebex_data_mobility(sb.toString());
		}
	}

	/**
	 * Linear search by id. Nothing happens if the id is not running or cameras are paused, since
	 * pauseCameras already stopped them all.
	 */
	private void stopCamera(int id) {
		if (!camerasPaused) {
			int i = 0;
			while (i < activeCameras.size() && activeCameras.get(i).id != id)
				i = i + 1;
			if (i < activeCameras.size()) {
				ActiveCamera ac = activeCameras.get(i);
				ac.stop();
				activeCameras.remove(ac);
			}
		}
	}

	/**
	 * Adds the camera before starting it, so stopCamera can find it even if start fails to produce
	 * frames.
	 */
	private void startCamera(int id) {
		if (!camerasPaused) {
			ActiveCamera ac = new ActiveCamera();
			ac.id = id;
			activeCameras.add(ac);
			ac.start(mHandler, false);
		}
	}

	/**
	 * Stops every running camera but keeps usedCameras, so resumeCameras can bring the same set
	 * back. Removing the pending resume avoids a restart racing this pause.
	 */
	public void pauseCameras() {
		if (!camerasPaused) {
			while (activeCameras.size() != 0)
				stopCamera(activeCameras.get(0).id);
			camerasPaused = true;
			mHandler.removeCallbacks(resumeCamerasRunnable);
		}
	}

	/**
	 * Restarts every camera that was requested before the pause; startCamera is a no-op if cameras
	 * are paused again in the meantime.
	 */
	private Runnable resumeCamerasRunnable = new Runnable() { public void run() {
		for (int i = 0; i < usedCameras.size(); i++)
			startCamera(usedCameras.get(i));
	}};

	/**
	 * Clears the paused flag at once but delays the restart by 2 seconds. A pause within that
	 * window cancels the delayed run.
	 */
	public void resumeCameras() {
		if (camerasPaused) {
			camerasPaused = false;
			mHandler.postDelayed(resumeCamerasRunnable, 2000);
		}
	}

	/**
	 * Main-thread handler created in onCreate. All runnables below run on it, which serializes
	 * access to the shared fields they touch.
	 */
	private Handler mHandler;
	/**
	 * Passed to native code through setThis, so the library can have dequeueAsync run on the main
	 * thread.
	 */
	private Runnable async_signal_runnable = new Runnable() { public void run() {
		dequeueAsync();
	}};
	/**
	 * Posted only when push notifications are on and nothing is active. Setting isIdleShutdown
	 * first makes onDestroy skip both the restart alarm and System.exit.
	 */
	private Runnable idle_shutdown_runnable = new Runnable() { public void run() {
		trc("idle_shutdown");
		isIdleShutdown = true;
		stopSelf();
	}};
	/**
	 * Recomputes whether the activity is visibly active and re-reports connectivity when it
	 * becomes active. It also arms or cancels the idle shutdown and pushes any Firebase token or
	 * message to the native side.
	 */
	private Runnable update_forms_state_runnable = new Runnable() { public void run() {
		boolean screen_on = screenIsOn;
		// isScreenOn() exists only from Eclair MR1; earlier releases fall back to the screenIsOn
		// value kept by the broadcast receiver.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			screen_on = pm.isScreenOn();
		}
		if (screen_on && PhoneAndroidActivity.instance() != null && PhoneAndroidActivity.instance().activityStateActive) {
			// Only on the transition from inactive to active with a network up is connectivity
			// re-sent. "fast" means Wi-Fi, WiMAX, Bluetooth or Ethernet.
			if (!activityStateActive && connectivityUp) {
				ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				if (networkInfo != null)
					connectivity(true, networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
									   networkInfo.getType() == ConnectivityManager.TYPE_WIMAX ||
									   networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH ||
									   networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET);
			}
			activityStateActive = true;
		}
		else {
			activityStateActive = false;
		}
		// A visible activity with the screen on, a presented call or an ongoing communication
		// keeps the service alive. Otherwise a shutdown is scheduled 10 seconds out.
		if (push_notifications) {
			boolean active = callPresentation || communicationUp || (screen_on && PhoneAndroidActivity.instance() != null);
			if (active)
				mHandler.removeCallbacks(idle_shutdown_runnable);
			else
				mHandler.postDelayed(idle_shutdown_runnable, 10000);
		}
		// The token may not exist yet at startup, so each state update retries fetching it until
		// it is non-null.
		if (gcmToken == null) {
			gcmToken = FirebaseInstanceId.getInstance().getToken();
		}
		if (gcmToken != null) {
			trc("handleCommand GcmToken");
			forms_event_push_token(gcmToken);
		}
		// Clearing after forwarding ensures a message reaches the native side only once, whether
		// it arrives here or in handleCommand.
		if (gcmMessage != null) {
			trc("handleCommand GcmMessage \"" + gcmMessage + "\"");
			forms_event_push_notification(gcmMessage);
			gcmMessage = null;
		}
	}};
	/**
	 * True while the activity is resumed and the screen is on, as last computed by
	 * update_forms_state_runnable.
	 */
	private boolean activityStateActive;
	/**
	 * Fallback when the native side does not answer a shutdown with onResetNotify within 2
	 * seconds. onResetNotify removes this callback.
	 */
	private Runnable shutdown_no_response_runnable = new Runnable() { public void run() {
		if (PhoneAndroidActivity.instance() != null) {
			PhoneAndroidActivity.instance().finish();
		}
		stopSelf();
	}};
	/**
	 * Posts rather than runs directly, so callers on any thread get the recomputation on the main
	 * thread.
	 */
	public void update_forms_state() {
		mHandler.post(update_forms_state_runnable);
	}

	public String autostartSettingsAppName() {
		return autostartSettingsApp.name();
	}

	/**
	 * Called once the native forms layer is up (see FORMS/WEBSERVER-STARTED). It starts the
	 * one-second poll, replays current connectivity, headset and lock state, begins listening to
	 * cellular call state, and delivers any commands that arrived before forms was ready.
	 */
	public void forms_create(int obj_id) {
		mHandler.postDelayed(poll_thread_runnable, 1000);
		if (connectivityUp) {
			ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null)
				connectivity(true, networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
								   networkInfo.getType() == ConnectivityManager.TYPE_WIMAX ||
								   networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH ||
								   networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET);
		}
		// forms_event_headset_plugged is sent only on API 11+, matching onHeadsetChange, which
		// uses the API 11 Bluetooth proxies there.
		if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
			forms_event_headset_plugged(headsetPresent);
		}
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		notificationText = "";
		notifSetLatestEventInfo(this, notificationTitle, notificationText, notifContentIntent);
		// Touches are expected only when the device is on battery and the screen was off. For
		// example, unplugged with the screen off gives true.
		expect_touches = !powerPlugged && !screenWasOnState;
		forms_event_expect_touches(expect_touches);
		KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		shown_locked = keyguardManager.inKeyguardRestrictedInputMode();
		forms_event_shown_locked(shown_locked);
		update_forms_state();
		notifyWrapper(NOTIF_ID, notif);
		// handleCommand stores commands here when forms was not yet up; they are delivered once
		// and cleared.
		if (commands != null) {
			forms_event_commands(commands);
			commands = null;
		}
	}

	/**
	 * Reports whether connectivity should later restart the app, then asks native code to shut
	 * down. If a reset upload is pending, the service stops at once; otherwise it waits up to 2
	 * seconds for onResetNotify.
	 */
	public void forms_event_shutdown(boolean user_shutdown) {
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// True only for a user shutdown while connected, and then either for any network
		// (cpu_autostart 1) or for Wi-Fi, WiMAX, Bluetooth or Ethernet (cpu_autostart 0).
		boolean no_connectivity_autostart = user_shutdown && networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED && (cpu_autostart == 1 || cpu_autostart == 0 && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_WIMAX || networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET));
		enqueueEvent(1, new Object[]{"CPU/NO-CONNECTIVITY-AUTOSTART", no_connectivity_autostart ? "1" : "0"});
		isShutdown = true;
		enqueueEvent(1, new Object[]{"CPU/SHUTDOWN", ""});
		// resetUploadPending is set by onResetNotify. When it is already true,
		// PhoneAndroidActivity.instance() is assumed non-null here.
		if (resetUploadPending) {
			PhoneAndroidActivity.instance().finish();
			stopSelf();
		}
		else {
			mHandler.postDelayed(shutdown_no_response_runnable, 2000);
		}
	}

	/**
	 * Headset and proximity events are dropped until forms is true, since the native forms layer
	 * is not ready to take them.
	 */
	public void forms_event_headset_plugged(boolean plugged) {
		if (forms) {
			enqueueEvent(1, new Object[]{"DSP/HEADSET-PLUGGED", plugged ? "1":"0"});
		}
	}

	public void forms_event_headset_hook() {
		enqueueEvent(1, new Object[]{"DSP/HEADSET-HOOK", ""});
	}

	public void forms_event_earpiece_proximity(boolean nearby) {
		if (forms) {
			enqueueEvent(1, new Object[]{"DSP/EARPIECE-PROXIMITY", nearby ? "1":"0"});
		}
	}

	public void forms_event_dial_number(String number) {
		enqueueEvent(1, new Object[]{"PHONE/DIAL-NUMBER", number});
	}

	public void forms_event_dial_sip(String sip) {
		enqueueEvent(1, new Object[]{"PHONE/DIAL-SIP", sip});
	}

	public void forms_event_start_chat(String sip) {
		enqueueEvent(1, new Object[]{"PHONE/START-CHAT", sip});
	}

	public void forms_event_transfer_to_number(String number) {
		enqueueEvent(1, new Object[]{"PHONE/TRANSFER-TO-NUMBER", number});
	}

	/**
	 * Carries XML built with XmlIo (no-media-call, callback, callthru) to the native mobility
	 * handler as one string argument.
	 */
	public void forms_event_pbx_pridebex_data_mobility(String xml) {
		enqueueEvent(1, new Object[]{"PHONE/PBX-PRIDEBEX-DATA-MOBILITY", xml});
	}

	public void forms_event_pause_subscriptions(boolean pause) {
		if (forms) {
			enqueueEvent(1, new Object[]{"PHONE/PAUSE-SUBSCRIPTIONS", pause ? "1":"0"});
		}
	}

	public void forms_event_commands(String cmds) {
		enqueueEvent(1, new Object[]{"PHONE/COMMANDS", cmds});
	}

	/**
	 * Sent only once forms is up; the token goes out with a fixed four-character prefix ahead of
	 * it.
	 */
	public void forms_event_push_token(String token) {
		if (forms) {
			enqueueEvent(1, new Object[]{"PHONE/PUSH-TOKEN", "0005" + token});
		}
	}

	public void forms_event_push_notification(String message) {
		enqueueEvent(1, new Object[]{"PHONE/PUSH-NOTIFICATION", message});
	}

	public void forms_event_expect_touches(boolean expect_touches) {
		enqueueEvent(1, new Object[]{"PHONE/EXPECT-TOUCHES", expect_touches ? "1":"0"});
	}

	public void forms_event_shown_locked(boolean shown_locked) {
		enqueueEvent(1, new Object[]{"PHONE/SHOWN-LOCKED", shown_locked ? "1":"0"});
	}

	/**
	 * Packs camera data into one comma-separated argument: id, front flag, orientation, context
	 * and a display name. For example, id 1, front, 270 and context "q" give "1,1,270,q,Webcam1
	 * (front)".
	 */
	public void forms_event_webcam_added(int id, boolean facing_front, int orientation, String context) {
		enqueueEvent(1, new Object[]{"PHONE/WEBCAM-ADDED", String.valueOf(id) + "," + (facing_front ? "1" : "0") + "," + String.valueOf(orientation) + "," + context + "," + "Webcam" + String.valueOf(id) + (facing_front ? " (front)" : " (back)")});
	}

	public void forms_event_webcam_query_result(String context) {
		enqueueEvent(1, new Object[]{"PHONE/WEBCAM-QUERY-RESULT", context});
	}

	/**
	 * Trace text goes to the native side as command 0 with a single argument, and only after forms
	 * is up.
	 */
	public void trc(String text) {
		if (forms) {
			enqueueEvent(0, new Object[]{text});
		}
	}

	/**
	 * True while any show-if-locked reference is pending; used on screen on and user present to
	 * bring the call activity forward.
	 */
	public boolean calls_to_display() {
		return pendingShowIfLocked.size() != 0;
	}

	/**
	 * Rebuilds the status notification from communication state and badge counts. It picks the
	 * icon from the total count and joins the non-empty badge texts with ", ".
	 */
	public void update_notif() {
		notif.when = System.currentTimeMillis();
		notif.flags &= Notification.FLAG_ONGOING_EVENT;
		notif.defaults = 0;
		notif.audioStreamType = -1;
		int i, notif_number = 0;
		// Sums every badge count. Entries with only text add 0 but still contribute text below.
		for (i = 0; i < pendingBadgeCounts.size(); i++)
			notif_number = notif_number + pendingBadgeCounts.get(i).count;
		// An ongoing communication overrides counts. Otherwise totals map to icons: 0→registered,
		// 1..4→missed_1..missed_4, exactly 5→missed_5, 6 or more→missed_5plus.
		if (communicationUp)
			notif.icon = status_icons[IC_LEVEL_COMMUNICATION];
		else if (notif_number > 5)
			notif.icon = status_icons[IC_LEVEL_MISSED_5PLUS];
		else if (notif_number >= 5)
			notif.icon = status_icons[IC_LEVEL_MISSED_5];
		else if (notif_number >= 4)
			notif.icon = status_icons[IC_LEVEL_MISSED_4];
		else if (notif_number >= 3)
			notif.icon = status_icons[IC_LEVEL_MISSED_3];
		else if (notif_number >= 2)
			notif.icon = status_icons[IC_LEVEL_MISSED_2];
		else if (notif_number >= 1)
			notif.icon = status_icons[IC_LEVEL_MISSED_1];
		else
			notif.icon = status_icons[IC_LEVEL_REGISTERED];
		notificationText = "";
		// Finds the first entry with non-empty text, then appends each later non-empty text after
		// ", ". For example, texts "a", "", "b" give "a, b".
		for (i = 0; i < pendingBadgeCounts.size(); i++)
			if (pendingBadgeCounts.get(i).text != null && pendingBadgeCounts.get(i).text.length() != 0)
				break;
		if (i < pendingBadgeCounts.size()) {
			notificationText = notificationText + pendingBadgeCounts.get(i).text;
			for (i++; i < pendingBadgeCounts.size(); i++) {
				if (pendingBadgeCounts.get(i).text != null && pendingBadgeCounts.get(i).text.length() != 0) {
					notificationText = notificationText + ", ";
					notificationText = notificationText + pendingBadgeCounts.get(i).text;
				}
			}
		}
		// notifSetLatestEventInfo reads notif.icon, so the icon must be set before this call to
		// take effect.
		notifSetLatestEventInfo(this, notificationTitle, notificationText, notifContentIntent);
		i = 0;
		if (!communicationUp)
			while (i < pendingBadgeCounts.size() && pendingBadgeCounts.get(i).count == 0 && (pendingBadgeCounts.get(i).text == null || pendingBadgeCounts.get(i).text.length() == 0))
				i++;
		if (i < pendingBadgeCounts.size())
			notifyWrapper(NOTIF_ID, notif);
		else
			notifyWrapper(NOTIF_ID, notif);
	}

	/**
	 * ref is a prefix: every pending or presented notification whose ref starts with it is
	 * removed. The index advances only when nothing was removed, so consecutive matches are not
	 * skipped.
	 */
	private void removeLocalNotification(String ref) {
		for (int i = 0; i < pendingLocalNotifications.size();)
			if (pendingLocalNotifications.get(i).ref.startsWith(ref))
				pendingLocalNotifications.remove(i);
			else
				i++;
		for (int i = 0; i < presentedLocalNotifications.size();) {
			if (presentedLocalNotifications.get(i).ref.startsWith(ref)) {
				presentedLocalNotifications.get(i).cancelNotify();
				notificationManager.cancel(presentedLocalNotifications.get(i).id);
				presentedLocalNotifications.remove(i);
			}
			else
				i++;
		}
	}

	/**
	 * Dropping foreground status and cancelling everything also removes the status notification,
	 * so it is re-posted at once through notifyWrapper.
	 */
	private void cancelAllLocalNotifications() {
		stopForegroundCompat(NOTIF_ID);
		notificationManager.cancelAll();
		notifyWrapper(NOTIF_ID, notif);
	}

	/**
	 * Clears both lists before cancelling, then restores foreground status with the status
	 * notification.
	 */
	public void removeAllLocalNotifications() {
		pendingLocalNotifications.clear();
		presentedLocalNotifications.clear();
		cancelAllLocalNotifications();
		startForegroundCompat(NOTIF_ID, notif);
	}

	public void forms_video_transcode(int obj_id, int sessionID, int timestamp, int duration, byte[] frame, int offset, int length) {
	}

	/**
	 * Fills a builder for a local notification from the staging fields. It resolves the sound
	 * (falling back to system defaults when the given sound cannot be played), wires tap, dismiss
	 * and action intents back to this service by ref, and sets the channel, category and
	 * visibility by API level.
	 */
	private void PrepareLocalNotification(Notification.Builder notificationBuilder, PendingLocalNotification pending) {
		Uri soundUri = null;
		if (local_notification_sound_url != null && !local_notification_sound_url.equals("")) {
			soundUri = Uri.parse(local_notification_sound_url);
			// A sound URL that RingtoneManager cannot open falls back to the default ringtone for
			// type 1 and to the default notification sound otherwise.
			if (RingtoneManager.getRingtone(this, soundUri) == null) {
				if (local_notification_type == 1) {
					soundUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
					if (soundUri == null) {
						soundUri = RingtoneManager.getValidRingtoneUri(this);
						if (soundUri == null)
							soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
					}
				}
				else {
					soundUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
					if (soundUri == null) {
						soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					}
				}
			}
		}
		Intent notifIntent = new Intent(this, PhoneAndroidActivity.class);
		notifIntent.putExtra("NotificationRef", pending.ref);
		// Each notification uses its own id as the request code, so the PendingIntents of
		// different notifications do not replace each other.
		PendingIntent notifPendingIntent = PendingIntent.getActivity(this, pending.id, notifIntent, 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Must match the "events" channel created in onCreate, or the notification is not
			// shown on Android O and later.
			String channelId = getString(R.string.app_name) + " events";
			notificationBuilder.setChannelId(channelId);
		}
		notificationBuilder.setContentIntent(notifPendingIntent);
		// With an accept title, swiping the notification away counts as a reject. The service
		// receives it through handleCommand.
		if (local_notification_accept_title != null) {
			Intent deleteIntent = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
			deleteIntent.putExtra("NotificationRef", pending.ref);
			deleteIntent.putExtra("NotificationAction", "PHONE/LOCAL-NOTIFICATION-REJECT");
			// The data URI makes each intent distinct; intents that differ only in extras would
			// otherwise be merged by PendingIntent.
			deleteIntent.setData(Uri.parse(notifIntent.toUri(Intent.URI_INTENT_SCHEME)));
			PendingIntent deletePendingIntent = PendingIntent.getService(this, pending.id, deleteIntent, 0);
			notificationBuilder.setDeleteIntent(deletePendingIntent);
		}
		notificationBuilder.setSmallIcon(R.drawable.status_registered);
		notificationBuilder.setContentTitle(local_notification_title);
		notificationBuilder.setContentText(local_notification_text);
		// An empty, null or "*" sound URL uses the system default sound. Any other URL keeps
		// vibration and lights only and sets the sound explicitly below.
		notificationBuilder.setDefaults((local_notification_sound_url == null || local_notification_sound_url.equals("")) || local_notification_sound_url.equals("*") ? (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS) : (Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS));
		if (soundUri != null)
			notificationBuilder.setSound(soundUri);
		notificationBuilder.setOngoing(false);
		notificationBuilder.setAutoCancel(false);
		// Action buttons need Jelly Bean. Accept/reject pairs take precedence over a single
		// button, and type 1 uses call-style icons.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			if (local_notification_accept_title != null) {
				Intent acceptIntent = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
				acceptIntent.putExtra("NotificationRef", pending.ref);
				acceptIntent.putExtra("NotificationAction", "PHONE/LOCAL-NOTIFICATION-ACCEPT");
				acceptIntent.setData(Uri.parse(notifIntent.toUri(Intent.URI_INTENT_SCHEME)));
				Intent rejectIntent = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
				rejectIntent.putExtra("NotificationRef", pending.ref);
				rejectIntent.putExtra("NotificationAction", "PHONE/LOCAL-NOTIFICATION-REJECT");
				rejectIntent.setData(Uri.parse(notifIntent.toUri(Intent.URI_INTENT_SCHEME)));
				notificationBuilder.addAction(local_notification_type == 1 ? R.drawable.ic_hangup : R.drawable.ic_close, local_notification_reject_title, PendingIntent.getService(this, pending.id, rejectIntent, PendingIntent.FLAG_ONE_SHOT));
				// Accept uses request code id|1. Ids are even, so id 4 gives 4 for reject and 5
				// for accept, and the two one-shot intents never collide.
				notificationBuilder.addAction(local_notification_type == 1 ? R.drawable.ic_hookoff : R.drawable.ic_check, local_notification_accept_title, PendingIntent.getService(this, pending.id | 1, acceptIntent, PendingIntent.FLAG_ONE_SHOT));
			}
			else if (local_notification_button_title != null) {
				Intent buttonIntent = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
				buttonIntent.putExtra("NotificationRef", pending.ref);
				buttonIntent.putExtra("NotificationAction", "PHONE/LOCAL-NOTIFICATION-CLICKED");
				buttonIntent.setData(Uri.parse(notifIntent.toUri(Intent.URI_INTENT_SCHEME)));
				notificationBuilder.addAction(local_notification_type == 1 ? R.drawable.ic_hangup : local_notification_type == 2 ? R.drawable.ic_message : R.drawable.ic_check, local_notification_button_title, PendingIntent.getService(this, pending.id, buttonIntent, PendingIntent.FLAG_ONE_SHOT));
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			notificationBuilder.setCategory(local_notification_type == 1 ? Notification.CATEGORY_CALL : local_notification_type == 2 ? Notification.CATEGORY_MESSAGE : Notification.CATEGORY_EVENT);
			notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
		}
	}

	/**
	 * Dispatches one native setting by name. Flags treat "" and "0" as false, and numeric settings
	 * map "" to 0. Several entries also notify PhoneAndroidActivity, and several others start side
	 * effects such as dialing, notifications or cameras.
	 */
	public void forms_set_forms_property(int obj_id, String name, String value) {
		if (name.equals("FORMS/ORIENTATION-ADAPTATION-OFF")) {
			// Boolean parse used throughout: "" is false, "0" is false, and any other value is
			// true.
			orientation_adaptation_off = value.equals("") ? false : !value.equals("0");
			if (PhoneAndroidActivity.instance() != null) {
				PhoneAndroidActivity.instance().on_orientation_adaptation();
			}
		}
		else if (name.equals("FORMS/DISPLAY-ON-IF-CHARGING")) {
			display_on_if_charging = value.equals("") ? 0 : Integer.parseInt(value);
			if (PhoneAndroidActivity.instance() != null) {
				PhoneAndroidActivity.instance().on_display_on_if_charging();
			}
		}
		else if (name.equals("FORMS/NEW-CONTACT-NAME")) {
			new_contact_name = value;
		}
		else if (name.equals("FORMS/NEW-CONTACT-H323")) {
			new_contact_h323 = value;
		}
		else if (name.equals("FORMS/NEW-CONTACT-E164")) {
			new_contact_e164 = value;
			if (PhoneAndroidActivity.instance() != null) {
				PhoneAndroidActivity.instance().on_new_contact();
			}
		}
		else if (name.equals("CPU/LOG-BROWSER")) {
			log_browser = value.equals("") ? false : !value.equals("0");
			if (Build.VERSION.SDK_INT >= 19)
				WebView.setWebContentsDebuggingEnabled(log_browser);
			if (PhoneAndroidActivity.instance() != null) {
				PhoneAndroidActivity.instance().log_browser = log_browser;
			}
		}
		else if (name.equals("CPU/SAVE-LOG")) {
			boolean new_save_log = value.equals("") ? false : !value.equals("0");
			save_log(new_save_log);
		}
		else if (name.equals("CPU/EMAIL-LOGS")) {
			email_logs();
		}
		else if (name.equals("CPU/AUTOSTART")) {
			cpu_autostart = value.equals("") ? 0 : Integer.valueOf(value);
		}
		else if (name.equals("ANDROID/DIALER-CLAIM")) {
			// The dial intent activity's enabled state is touched only when enable_dial_intent()
			// changes. Claim 0 also clears this package's preferred-activity defaults, where
			// permitted.
			boolean prev_enable_dial_intent = enable_dial_intent();
			dialer_claim = value.equals("") ? 0 : Integer.valueOf(value);
			if (enable_dial_intent() ^ prev_enable_dial_intent)
				update_dial_intent_enabled();
			if (dialer_claim == 0) {
					try {
						getPackageManager().clearPackagePreferredActivities(getPackageName());
					}
					catch (java.lang.SecurityException e) {}
			}
		} else if (name.equals("ANDROID/GSM-USE")) {
			gsm_use = value.equals("") ? 0 : Integer.valueOf(value);
			update_no_media_call();
		} else if (name.equals("FORMS/GSM-CALL-METHOD")) {
			gsm_call_method = value.equals("") ? 0 : Integer.valueOf(value);
		}
		else if (name.equals("FORMS/MOBILITY-DEVICE-ID")) {
			mobility_device_id = value;
		}
		else if (name.equals("FORMS/MOBILITY-PHONE-NUMBER")) {
			mobility_phone_number = value;
		}
		else if (name.equals("ANDROID/DOCKING-SWITCHES-HOOK")) {
			docking_switches_hook = value.equals("") ? false : !value.equals("0");
		}
		else if (name.equals("ANDROID/BLUETOOTH-HEADSET-MODE")) {
			bluetooth_headset_mode = value.equals("") ? 0 : Integer.parseInt(value);
		}
		else if (name.equals("CPU/SHUTDOWN")) {
			cpu_shutdown = !value.equals("0");
			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().on_cpu_shutdown();
		}
		else if (name.equals("CPU/PUSH-NOTIFICATIONS")) {
			// Only values 1 and 3 turn push notifications on.
			int push_notifications_value = value.equals("") ? 0 : Integer.valueOf(value);
			push_notifications = push_notifications_value == 1 || push_notifications_value == 3;
		}
		else if (name.equals("PHONE/DIAL-LOCATION")) {
			// Parses space-separated name/value pairs, with names case-insensitive. For example,
			// "cc 49 ac 30 ntp 0 itp 00 pbx 1234 len 4" sets country 49, area 30, national prefix
			// 0, international prefix 00, subscriber numbers 1234 and internal length 4.
			dial_location = value;
			// All parts are reset first, so names missing from the new value do not keep old
			// values.
			dial_location_country_code = "";
			dial_location_area_code = "";
			dial_location_national_prefix = "";
			dial_location_international_prefix = "";
			dial_location_subscriber_numbers = "";
			dial_location_internal_length = 3;
			int i = 0, start, dial_location_len = dial_location.length();
			while (i < dial_location_len && dial_location.charAt(i) == ' ')
				i++;
			while (i < dial_location_len) {
				start = i;
				i++;
				while (i < dial_location_len && dial_location.charAt(i) != ' ')
					i++;
				String arg_name = dial_location.substring(start, i);
				while (i < dial_location_len && dial_location.charAt(i) == ' ')
					i++;
				// A trailing name with no value is ignored. Unknown names consume their value and
				// are skipped.
				if (i < dial_location_len) {
					start = i;
					i++;
					while (i < dial_location_len && dial_location.charAt(i) != ' ')
						i++;
					String arg_value = dial_location.substring(start, i);
					if (arg_name.equalsIgnoreCase("cc"))
						dial_location_country_code = arg_value;
					else if (arg_name.equalsIgnoreCase("ac"))
						dial_location_area_code = arg_value;
					else if (arg_name.equalsIgnoreCase("ntp"))
						dial_location_national_prefix = arg_value;
					else if (arg_name.equalsIgnoreCase("itp"))
						dial_location_international_prefix = arg_value;
					else if (arg_name.equalsIgnoreCase("pbx"))
						dial_location_subscriber_numbers = arg_value;
					else if (arg_name.equalsIgnoreCase("len")) {
						// "len" must be numeric, since Integer.parseInt is not guarded here;
						// results below 3 are raised to 3.
						dial_location_internal_length = Integer.parseInt(arg_value);
						if (dial_location_internal_length < 3)
							dial_location_internal_length = 3;
					}
					while (i < dial_location_len && dial_location.charAt(i) == ' ')
						i++;
				}
			}
		}
		else if (name.equals("PHONE/ACTIVE-USER-REGSTATE")) {
			// The value is parsed as an integer; registrationState treats 1 as registered and
			// anything else as not registered.
			registrationStateValue = Integer.valueOf(value);
			registrationState(registrationStateValue);
			update_notif();
		}
		else if (name.equals("PHONE/DIAL-GSM")) {
			// The value must be "number;pbxnumber", split at the first ';'. The first part is the
			// dialed number and the rest the number form sent to the PBX.
			int i = 0;
			while (value.charAt(i) != ';')
				i++;
			dialGSM(value.substring(0, i), value.substring(i + 1, value.length()));
		}
		else if (name.equals("PHONE/DIAL-DIRECT-GSM")) {
			dialDirectGSM(value);
		}
		else if (name.equals("FORMS/CERTIFICATE")) {
			cert_string = value;
		}
		else if (name.equals("FORMS/START-FIX-CERT-URL")) {
			start_fix_cert_url = value;
		}
		else if (name.equals("FORMS/USER-AGENT")) {
			user_agent = value;
		}
		else if (name.equals("FORMS/WEBSERVER-STARTED")) {
			// The first webserver start also marks forms as up and runs forms_create. Later starts
			// only refresh the token and URL.
			if (!forms) {
				forms = true;
				forms_create(0);
			}
			webserver_started = true;
			if (gcmToken == null) {
				gcmToken = FirebaseInstanceId.getInstance().getToken();
			}
			if (gcmToken != null) {
				trc("handleCommand GcmToken");
				forms_event_push_token(gcmToken);
			}
			url_to_load = value;
			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().on_webserver_started();
		}
		else if (name.equals("FORMS/SHOW-IF-LOCKED") || name.equals("FORMS/HIDE-IF-LOCKED")) {
			// SHOW-IF-LOCKED replaces the first entry with the value as prefix (or appends one),
			// then the loop below removes later entries with that prefix. HIDE-IF-LOCKED starts at
			// 0 and removes every match. For example, showing "c1" over ["c1x","d","c1y"] gives
			// ["c1","d"].
			int i = 0;
			if (name.equals("FORMS/SHOW-IF-LOCKED")) {
				while (i < pendingShowIfLocked.size()) {
					String r = pendingShowIfLocked.get(i);
					if (r != null && r.startsWith(value))
						break;
					i++;
				}
				if (i < pendingShowIfLocked.size()) {
					pendingShowIfLocked.set(i, value);
				}
				else {
					pendingShowIfLocked.add(value);
				}
				// Step past the kept or appended entry so the cleanup loop does not remove it.
				i++;
			}
			while (i < pendingShowIfLocked.size()) {
				String r = pendingShowIfLocked.get(i);
				if (r != null && r.startsWith(value))
					pendingShowIfLocked.remove(i);
				else
					i++;
			}
			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().update_calls_to_display();
		}
		else if (name.equals("FORMS/SHOW-UNLOCK")) {
			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().check_restricted_use();
		}
		else if (name.equals("FORMS/LOCAL-NOTIFICATION-TYPE")) {
			local_notification_type = Integer.valueOf(value);
		}
		else if (name.equals("FORMS/LOCAL-NOTIFICATION-TITLE")) {
			local_notification_title = value;
		}
		else if (name.equals("FORMS/LOCAL-NOTIFICATION-TEXT")) {
			local_notification_text = value;
		}
		else if (name.equals("FORMS/LOCAL-NOTIFICATION-SMALL-ICON")) {
			local_notification_small_icon = value;
		}
		else if (name.equals("FORMS/LOCAL-NOTIFICATION-LARGE-ICON")) {
			local_notification_large_icon = value;
		}
		else if (name.equals("FORMS/LOCAL-NOTIFICATION-SOUND-URL")) {
			local_notification_sound_url = value;
		}
		else if (name.equals("FORMS/LOCAL-NOTIFICATION-BUTTON-TITLE")) {
			local_notification_button_title = value;
		}
		else if (name.equals("FORMS/LOCAL-NOTIFICATION-ACCEPT-TITLE")) {
			local_notification_accept_title = value;
		}
		else if (name.equals("FORMS/LOCAL-NOTIFICATION-REJECT-TITLE")) {
			local_notification_reject_title = value;
		}
		else if (name.equals("FORMS/ADD-LOCAL-NOTIFICATION")) {
			// A notification is created only if no pending ref starts with the value. Otherwise
			// the staging fields are just reset below.
			int i = 0;
			while (i < pendingLocalNotifications.size() && !pendingLocalNotifications.get(i).ref.startsWith(value))
				i++;
			if (i == pendingLocalNotifications.size()) {
				PendingLocalNotification pending = new PendingLocalNotification();
				pending.id = next_notif_id;
				// If the counter ever overflows below CUSTOM_NOTIF_ID, it wraps back to 4, keeping
				// ids even and clear of the fixed ids 1 and 2.
				next_notif_id = next_notif_id + 2;
				if (next_notif_id < CUSTOM_NOTIF_ID)
					next_notif_id = CUSTOM_NOTIF_ID;
				pending.ref = value;
				pendingLocalNotifications.add(pending);
				presentedLocalNotifications.add(pending);
				Notification.Builder notificationBuilder = new Notification.Builder(this);
				PrepareLocalNotification(notificationBuilder, pending);
				// With a large icon, PendingLocalNotification loads it and posts the notification
				// itself; without one, it is posted here.
				if (local_notification_large_icon != null && !local_notification_large_icon.equals("")) {
					pending.loadIconNotify(notificationManager, notificationBuilder, local_notification_large_icon);
				}
				else {
					notificationManager.notify(pending.id, notificationBuilder.getNotification());
				}
			}
			// Reset after each add, so values set for one notification never leak into the next.
			local_notification_type = 0;
			local_notification_title = null;
			local_notification_text = null;
			local_notification_small_icon = null;
			local_notification_large_icon = null;
			local_notification_sound_url = null;
			local_notification_button_title = null;
			local_notification_accept_title = null;
			local_notification_reject_title = null;
		}
		else if (name.equals("FORMS/REMOVE-LOCAL-NOTIFICATION")) {
			// Once no local notification remains, everything is cancelled and foreground status is
			// re-established with the status notification.
			removeLocalNotification(value);
			if (pendingLocalNotifications.size() == 0) {
				cancelAllLocalNotifications();
				startForegroundCompat(NOTIF_ID, notif);
			}
		}
		else if (name.equals("FORMS/BADGE-COUNT-NUMBER")) {
			badge_count_number = Integer.valueOf(value);
		}
		else if (name.equals("FORMS/BADGE-COUNT-TEXT")) {
			badge_count_text = value;
		}
		else if (name.equals("FORMS/SET-BADGE-COUNT")) {
			// Same prefix scheme as SHOW-IF-LOCKED. A non-zero count or any text updates or adds
			// the entry for the ref, and the loop removes other matches. A zero count with null
			// text removes every entry with that prefix.
			int i = 0;
			if (badge_count_number != 0 || badge_count_text != null) {
				while (i < pendingBadgeCounts.size()) {
					String r = pendingBadgeCounts.get(i).ref;
					if (r != null && r.startsWith(value))
						break;
					i++;
				}
				if (i < pendingBadgeCounts.size()) {
					pendingBadgeCounts.get(i).ref = value;
					pendingBadgeCounts.get(i).count = badge_count_number;
					pendingBadgeCounts.get(i).text = badge_count_text;
				}
				else {
					BadgeCount b = new BadgeCount();
					b.ref = value;
					b.count = badge_count_number;
					b.text = badge_count_text;
					pendingBadgeCounts.add(b);
				}
				// Skip the entry just written so the cleanup loop keeps it.
				i = i + 1;
			}
			while (i < pendingBadgeCounts.size()) {
				String r = pendingBadgeCounts.get(i).ref;
				if (r != null && r.startsWith(value))
					pendingBadgeCounts.remove(i);
				else
					i++;
			}
			// The staging pair is reset after each use; update_notif then shows the new totals.
			badge_count_number = 0;
			badge_count_text = null;
			update_notif();
		} else if (name.equals("FORMS/DETECT-WEBCAMS")) {
			// Front-facing cameras are reported before the others. Both sets end with a
			// query-result event carrying the same context.
			if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				int i;
				for (i = 0; i < Camera.getNumberOfCameras(); i++) {
					Camera.getCameraInfo(i, cameraInfo);
					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
						forms_event_webcam_added(i, true, cameraInfo.orientation, value);
				}
				for (i = 0; i < Camera.getNumberOfCameras(); i++) {
					Camera.getCameraInfo(i, cameraInfo);
					if (cameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_FRONT)
						forms_event_webcam_added(i, false, cameraInfo.orientation, value);
				}
			}
			else {
				// Before Gingerbread there is no camera enumeration, so two cameras are assumed:
				// id 1 front and id 0 back, both with orientation 0.
				forms_event_webcam_added(1, true, 0, value);
				forms_event_webcam_added(0, false, 0, value);
			}
			forms_event_webcam_query_result(value);
		} else if (name.equals("FORMS/START-WEBCAM")) {
			// Records the id in usedCameras once, then stop-then-start restarts it, so
			// activeCameras never holds two instances for one id.
			int id = value.equals("") ? 0 : Integer.valueOf(value);
			int i = 0;
			while (i < usedCameras.size() && usedCameras.get(i) != id)
				i++;
			if (i == usedCameras.size())
				usedCameras.add(id);
			stopCamera(id);
			startCamera(id);
		} else if (name.equals("FORMS/STOP-WEBCAM")) {
			// Removes the id from usedCameras so resumeCameras will not restart it, then stops it
			// if running.
			int id = value.equals( "") ? 0 : Integer.valueOf(value);
			int i = 0;
			while (i < usedCameras.size() && usedCameras.get(i) != id)
				i++;
			if (i < usedCameras.size())
				usedCameras.remove(i);
			stopCamera(id);
		} else if (name.equals("FORMS/WEBCAM-FULL-INTRA-REQUEST")) {
			// Forwards a full intra-frame request to the matching running camera; unknown ids are
			// ignored.
			int id = value.equals("") ? 0 : Integer.valueOf(value);
			int i = 0;
			while (i < activeCameras.size() && activeCameras.get(i).id != id)
				i++;
			if (i < activeCameras.size()) {
				ActiveCamera ac = activeCameras.get(i);
				ac.requestFullIntra();
			}
		} else if (name.equals("FORMS/START-AUTOSTART-SETTINGS-APP")) {
			autostartSettingsApp.start();
		} else if (name.equals("FORMS/STATUS-BAR-APPEARANCE")) {
			if (PhoneAndroidActivity.instance() != null)  {
				int status_bar_appearance_value = value.equals("") ? 0 : Integer.valueOf(value);
				// Bit 24 and bit 25 of the value are two flags, and the full value ORed with
				// 0xff000000 is the color with opaque alpha. For example, 0x01336699 gives true,
				// false and color 0xff336699.
				PhoneAndroidActivity.instance().setStatusBarAppearance((status_bar_appearance_value & 0x01000000) != 0, (status_bar_appearance_value & 0x02000000) != 0, 0xff000000 | status_bar_appearance_value);
			}
		}
	}

	/**
	 * Reports connect and disconnect of the active network to native code, with a fast flag for
	 * Wi-Fi, WiMAX, Bluetooth or Ethernet. Intermediate states leave connectivityUp unchanged. It
	 * runs only once forms is up and a network exists.
	 */
	public void connectivityChanged() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null && forms) {
			boolean prevConnectivityUp = connectivityUp;
			if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
				connectivityUp = true;
				connectivity(true, networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
								   networkInfo.getType() == ConnectivityManager.TYPE_WIMAX ||
								   networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH ||
								   networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET);
			}
			else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
				connectivityUp = false;
				connectivity(false, networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
									networkInfo.getType() == ConnectivityManager.TYPE_WIMAX ||
									networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH ||
									networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET);
			}
			// The notification is refreshed only on an actual up/down change, but the no-media
			// mode is re-sent on every call, since the network type may have changed.
			if (connectivityUp != prevConnectivityUp && forms)
				update_notif();
			update_no_media_call();
		}
	}

	/**
	 * Implemented in the native library; up and fast are the values computed above.
	 */
	public static native void connectivity(boolean up, boolean fast);
	public static native void wifiInfoChange(String ssid, String supplicantState, int rssiLevel, int ipAddress);

	/**
	 * Maps RSSI to a 0..10 level with hysteresis and reports only when the SSID, supplicant state,
	 * level or IP address changed. The raw RSSI, not the level, is what is passed on.
	 */
	private void pollWifiInfo() {
		WifiInfo wifiInfo = null;
		try {
			wifiInfo = wifiManager.getConnectionInfo();
		}
		catch (RuntimeException e) {}
		if (wifiInfo != null) {
			int rssiReal = wifiInfo.getRssi();
			int rssiLevelNeu;
			// Outside the hysteresis band, level = (rssi+81)/3. For example, -70 dBm gives 11/3 =
			// 3, and -40 dBm clamps to 10.
			if (rssiReal < RSSI_BASE)
				rssiLevelNeu = IC_LEVEL_RSSI_0;
			else if (rssiReal >= RSSI_BASE + IC_LEVEL_RSSI_COUNT * RSSI_STEP)
				rssiLevelNeu = IC_LEVEL_RSSI_COUNT - 1;
			else
				rssiLevelNeu = (rssiReal - RSSI_BASE) / RSSI_STEP + IC_LEVEL_RSSI_0;
			// The band around the current level spans [center-3, center+3) with center = -81 +
			// level*3 + 1. Holding level 4 (center -68), a reading of -70 stays 4 instead of
			// dropping to 3.
			int rssiLevelMinusHysteresis = RSSI_BASE + wifiRssiLevel * RSSI_STEP + 1;
			if (rssiReal >= rssiLevelMinusHysteresis - RSSI_STEP && rssiReal < rssiLevelMinusHysteresis + RSSI_STEP)
				rssiLevelNeu = wifiRssiLevel;
			String ssid = wifiInfo.getSSID();
			if (ssid == null)
				ssid = "";
			if (!ssid.equals(wifiSSID) || wifiInfo.getSupplicantState() != wifiSupplicantState || rssiLevelNeu != wifiRssiLevel || wifiInfo.getIpAddress() != wifiIpAddress) {
				wifiSSID = ssid;
				wifiSupplicantState = wifiInfo.getSupplicantState();
				wifiRssiLevel = rssiLevelNeu;
				wifiIpAddress = wifiInfo.getIpAddress();
				wifiInfoChange(wifiSSID, wifiSupplicantState.toString(), rssiReal, wifiIpAddress);
			}
		}
	}

	/**
	 * Registered, dialer claim not 1, claim 4 only on a Wi-Fi-like network, and no GSM dial in
	 * progress; all four must hold. It decides whether the dial intent activity is enabled.
	 */
	public boolean enable_dial_intent() {
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return registrationStateUp && dialer_claim != 1 && (dialer_claim != 4 || (networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_WIMAX || networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET))) && !dialingGSM;
	}

	/**
	 * DONT_KILL_APP keeps the process alive while the component state changes.
	 */
	public void update_dial_intent_enabled() {
		getPackageManager().setComponentEnabledSetting(dial_intent_activity_component, enable_dial_intent() ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	/**
	 * Only state 1 counts as registered. The before/after comparison keeps component enabling to
	 * real changes, and the activity and no-media mode are updated on each call.
	 */
	public void registrationState(int state) {
		boolean prev_enable_dial_intent = enable_dial_intent();
		switch (state) {
		case 0:
			registrationStateUp = false;
			break;
		case 1:
			registrationStateUp = true;
			break;
		default:
			registrationStateUp = false;
			break;
		}
		if (enable_dial_intent() ^ prev_enable_dial_intent)
			update_dial_intent_enabled();
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().registrationState();
		update_no_media_call();
	}

	/**
	 * Kept current by ringerChangedReceiver; used by updateVibrator.
	 */
	int ringerMode = AudioManager.RINGER_MODE_NORMAL;
	/**
	 * Vibrates only while a call is presented. Vibrate mode uses a 500 ms on/off loop, normal mode
	 * 1 s on and 3 s off. Repeat index 2 loops from the pattern's third element, after the initial
	 * 0 delay and first pulse.
	 */
	private void updateVibrator() {
		Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		if (callPresentation && ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
			long[] pattern = {0,500,500,500};
			vibrator.vibrate(pattern, 2);
		}
		else if (callPresentation && ringerMode == AudioManager.RINGER_MODE_NORMAL) {
			long[] pattern = {0,1000,3000,1000};
			vibrator.vibrate(pattern, 2);
		}
		else {
			vibrator.cancel();
		}
	}

	/**
	 * The notification tap target follows the new activity, so the content intent is rebuilt and
	 * reapplied.
	 */
	public void setCallPresentationActivity(Class<? extends Activity> activity) {
		callPresentationActivity = activity;
		Intent notifIntent = new Intent(this, callPresentationActivity);
		notifContentIntent = PendingIntent.getActivity(this, 0, notifIntent, 0);
		notifSetLatestEventInfo(this, notificationTitle, notificationText, notifContentIntent);
	}

	/**
	 * Records whether the screen was on before the call and recomputes touch expectation. It
	 * clears other phone modes, starts vibration and brings the call activity forward. A pending
	 * end callback is removed so callPresentationExtended stays true.
	 */
	public void onCallPresentationStart() {
		updateScreenWasOn();
		update_expect_touches(!powerPlugged && !screenWasOnState);
		clearPhoneModes();
		callPresentation = true;
		callPresentationExtended = true;
		update_forms_state();
		updateVibrator();
		startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onCallPresentationStart();
		mHandler.removeCallbacks(call_presentation_end_runnable);
	}

	/**
	 * callPresentationExtended is cleared 1 second later by call_presentation_end_runnable, so a
	 * Bluetooth audio drop just after the presentation ends counts as a hangup.
	 */
	public void onCallPresentationEnd() {
		callPresentation = false;
		update_forms_state();
		updateVibrator();
		startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onCallPresentationEnd();
		mHandler.postDelayed(call_presentation_end_runnable, 1000);
	}

	/**
	 * Ends the extended window and delivers a hangup that onBluetoothAudioChange deferred during
	 * it.
	 */
	private Runnable call_presentation_end_runnable = new Runnable() { public void run() {
		callPresentationExtended = false;
		if (bluetoothHeadsetHangup) {
			bluetoothHeadsetHangup = false;
			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().onHeadsetHangup();
		}
	}};

	/**
	 * Lowers the ring volume to a quarter of its maximum (integer division) if it was higher. With
	 * a maximum of 7, that gives 1, so a second call rings quietly.
	 */
	public void onCommunicationStart() {
		updateScreenWasOn();
		update_expect_touches(!powerPlugged && !screenWasOnState);
		communicationUp = true;
		savedRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		int low_ring_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING) / 4;
		if (savedRingVolume > low_ring_volume)
			audioManager.setStreamVolume(AudioManager.STREAM_RING, low_ring_volume, 0);
		startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onCommunicationStart();
		update_forms_state();
		update_notif();
	}

	/**
	 * Restores the saved volume only if the ring volume still equals the lowered value, so a
	 * change the user made during the call is kept.
	 */
	public void onCommunicationEnd() {
		communicationUp = false;
		int ring_volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		int low_ring_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING) / 4;
		if (ring_volume == low_ring_volume)
			audioManager.setStreamVolume(AudioManager.STREAM_RING, savedRingVolume, 0);
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onCommunicationEnd();
		update_forms_state();
		update_notif();
	}

	/**
	 * Handset, speakerphone and headset modes are exclusive: each start clears the others first
	 * through clearPhoneModes.
	 */
	public void onHandsetStart() {
		clearPhoneModes();
		handsetMode = true;
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onHandsetStart();
	}

	public void onHandsetEnd() {
		handsetMode = false;
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onHandsetEnd();
	}

	public void onSpeakerphoneStart() {
		clearPhoneModes();
		speakerphoneMode = true;
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onSpeakerphoneStart();
	}

	public void onSpeakerphoneEnd() {
		speakerphoneMode = false;
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onSpeakerphoneEnd();
	}

	public void onHeadsetStart() {
		clearPhoneModes();
		headsetMode = true;
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onHeadsetStart();
	}

	public void onHeadsetEnd() {
		headsetMode = false;
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onHeadsetEnd();
	}

	/**
	 * Also ends a running call presentation and schedules the end of the extended window, as
	 * onCallPresentationEnd does.
	 */
	private void clearPhoneModes() {
		if (callPresentation) {
			callPresentation = false;
			mHandler.postDelayed(call_presentation_end_runnable, 1000);
		}
		handsetMode = false;
		speakerphoneMode = false;
		headsetMode = false;
		update_forms_state();
		updateVibrator();
	}

	/**
	 * Guarded by videoUp so the wake lock is acquired once per video session and released once.
	 */
	public void onVideoStart() {
		if (!videoUp) {
			videoUp = true;
			videoWakeLock.acquire();
		}
	}

	public void onVideoEnd() {
		if (videoUp) {
			videoUp = false;
			if (videoWakeLock.isHeld())
				videoWakeLock.release();
		}
	}

	public void onUploadStart() {
		uploadStart = true;
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onUploadChange();
	}

	/**
	 * A completed upload refreshes the notification only once forms is up.
	 */
	public void onUploadComplete(boolean complete) {
		uploadStart = false;
		uploadComplete = complete;
		if (complete && forms)
			update_notif();
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onUploadChange();
	}

	/**
	 * Synchronized and deduplicated: the manager is called only after onCreate set instance and
	 * when text, icon or number differ from the last values sent. The comparison uses the current
	 * notif fields even when a different Notification object is passed.
	 */
	synchronized private void notifyWrapper(int id, Notification notification) {
		if (instance != null && (!notificationText.equals(lastNotificationText) || notif.icon != lastNotificationIcon || notif.number != lastNotificationNumber)) {
			lastNotificationText = notificationText;
			lastNotificationIcon = notif.icon;
			lastNotificationNumber = notif.number;
			notificationManager.notify(id, notification);
		}
	}

	/**
	 * Cancels the 2-second shutdown fallback. With an upload pending, it shows the no-registration
	 * icon with default alerts and keeps running; otherwise it stops the service.
	 */
	public void onResetNotify(boolean uploadPending) {
		mHandler.removeCallbacks(shutdown_no_response_runnable);
		resetUploadPending = uploadPending;
		if (uploadPending) {
			startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().onResetNotify();
			notif.when = System.currentTimeMillis();
			notif.flags &= Notification.FLAG_ONGOING_EVENT;
			notif.defaults = Notification.DEFAULT_ALL;
			notif.audioStreamType = -1;
			notif.icon = status_icons[IC_LEVEL_NO_REG];
			notif.number = 0;
			notificationText = "";
			notifSetLatestEventInfo(this, notificationTitle, notificationText, notifContentIntent);
			notifyWrapper(NOTIF_ID, notif);
		}
		else {
			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().onResetNotify();
			stopSelf();
		}
	}

	public void onResetCompleted() {
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onResetCompleted();
	}

	/**
	 * Repeated plug events are ignored through powerPlugged. With display-on-if-charging or dock
	 * hook switching enabled, the call activity is brought forward.
	 */
	public void onPowerConnected() {
		if (!powerPlugged) {
			powerPlugged = true;
			update_expect_touches(false);
			if (display_on_if_charging != 0 || docking_switches_hook)
				startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().onPowerConnected();
		}
	}

	// Polls the "plugged" state from the sticky battery broadcast and reports changes
	// through onPowerConnectedRunnable.
	private void pollBattery() {
		boolean plugged;
		Intent batteryStatus = registerReceiver(null, batteryChangedFilter);
		plugged = batteryStatus != null && batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) != 0;
		// Only changes are posted, so the handler runnable sees each transition of the plugged
		// state.
		if (newPlugged ^ plugged) {
			newPlugged = plugged;
			mHandler.post(onPowerConnectedRunnable);
		}
	}

	/**
	 * prevPlugged follows newPlugged one flip at a time on the main thread, routing to the
	 * connected or disconnected handler.
	 */
	private Runnable onPowerConnectedRunnable = new Runnable() { public void run() {
		if (newPlugged ^ prevPlugged) {
			prevPlugged = !prevPlugged;
			trc("onPowerConnected " + String.valueOf(powerPlugged) + " " + String.valueOf(prevPlugged));
			if (prevPlugged)
				onPowerConnected();
			else
				onPowerDisconnected();
		}
	}};

	/**
	 * Mirror of onPowerConnected. On battery, touches are expected only if the screen was off.
	 */
	public void onPowerDisconnected() {
		trc("onPowerDisconnected " + String.valueOf(powerPlugged));
		if (powerPlugged) {
			powerPlugged = false;
			update_expect_touches(!screenWasOnState);
			if (display_on_if_charging != 0 || docking_switches_hook)
				startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().onPowerDisconnected();
		}
	}

	/**
	 * Posted rather than called, so Bluetooth proxy access runs on the main thread.
	 */
	private void pollHeadset() {
		mHandler.post(onHeadsetChangeRunnable);
	}

	/**
	 * Starts from the state reported by the headset broadcasts or the A2DP route. On API 11+,
	 * connected devices of the profile proxies replace that value, unless a SecurityException
	 * leaves it unchanged.
	 */
	public void onHeadsetChange() {
		headsetPresent = headsetConnected || audioManager.isBluetoothA2dpOn();
		if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
			try {
				headsetPresent = (bluetoothHeadsetProxy != null && !bluetoothHeadsetProxy.getConnectedDevices().isEmpty()) || (bluetoothA2dpProxy != null && !bluetoothA2dpProxy.getConnectedDevices().isEmpty());
			}
			catch(SecurityException e) {}
		}
		// Reported only on change: to the activity if one exists, otherwise directly to native
		// code on API 11+.
		if (headsetPresent ^ prevHeadset) {
			prevHeadset = headsetPresent;
			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().onHeadsetChange();
			else if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
				forms_event_headset_plugged(headsetPresent);
			}
		}
	}

	private Runnable onHeadsetChangeRunnable = new Runnable() { public void run() {
		onHeadsetChange();
	}};

	public void onBluetoothStateChange(int new_state) {
		// CONNECTING already counts as connected, so headset presence is reported before the link
		// completes.
		headsetConnected = new_state == BluetoothHeadset.STATE_CONNECTING || new_state == BluetoothHeadset.STATE_CONNECTED;
		onHeadsetChange();
	}

	public void onBluetoothConnectionChange(Parcelable device, int new_state, int old_state) {
		headsetConnected = new_state == BluetoothHeadset.STATE_CONNECTING || new_state == BluetoothHeadset.STATE_CONNECTED;
		onHeadsetChange();
	}

	/**
	 * Handles Bluetooth audio (SCO) changes. A drop from connected to disconnected becomes a
	 * pickup during call presentation, a deferred hangup during the extended window, or a hangup
	 * otherwise.
	 */
	public void onBluetoothAudioChange(Parcelable device, int new_state, int old_state) {
		bluetoothHeadsetHangup = false;
		// In mode 1, drops during the 2-second toggling window after audio connected are not
		// treated as hook events.
		if (new_state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED && old_state == BluetoothHeadset.STATE_AUDIO_CONNECTED && (bluetooth_headset_mode == 0 || (bluetooth_headset_mode == 1 && !bluetooth_audio_toggling)) && PhoneAndroidActivity.instance() != null) {
			if (callPresentation)
				PhoneAndroidActivity.instance().onHeadsetPickup();
			else if (callPresentationExtended)
				bluetoothHeadsetHangup = true;
			else
				PhoneAndroidActivity.instance().onHeadsetHangup();
		}
		if (bluetooth_headset_mode == 1) {
			// Audio just came up: for 2 seconds, a disconnect counts as a toggle rather than a
			// hangup.
			if (new_state == BluetoothHeadset.STATE_AUDIO_CONNECTED && old_state == BluetoothHeadset.STATE_AUDIO_CONNECTING) {
				bluetooth_audio_toggling = true;
				mHandler.postDelayed(bluetooth_audio_runnable, 2000);
			} else if (new_state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED && bluetooth_audio_toggling) {
				bluetooth_audio_toggling = false;
				mHandler.removeCallbacks(bluetooth_audio_runnable);
				trc("restartBluetoothSco");
				audioManager.stopBluetoothSco();
				audioManager.startBluetoothSco();
			}
		}
	}

	public void onBluetoothPlayingChange(Parcelable device, int new_state, int old_state) {
		if (new_state == BluetoothA2dp.STATE_PLAYING && old_state == BluetoothA2dp.STATE_NOT_PLAYING && PhoneAndroidActivity.instance() != null) {
		}
	}

	/**
	 * Ends the 2-second toggling window opened in onBluetoothAudioChange.
	 */
	private Runnable bluetooth_audio_runnable = new Runnable() { public void run() {
		bluetooth_audio_toggling = false;
	}};

	/**
	 * Vendor-specific headset commands are passed to the activity by command name; they are
	 * dropped when no activity exists.
	 */
	public void onBluetoothVendorEvent(Parcelable device, String command, int type, Parcelable arg) {
		if (PhoneAndroidActivity.instance() != null) {
			PhoneAndroidActivity.instance().onHeadsetVendorEvent(command);
		}
	}

	/**
	 * Screen off with no pending locked calls records the screen state and expects touches unless
	 * on power. Screen on with pending calls brings the call activity forward. Either case ends
	 * with a forms state update.
	 */
	BroadcastReceiver screenOnOffReceiver = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			screenIsOn = false;
			if (pendingShowIfLocked.size() == 0) {
				updateScreenWasOn();
				update_expect_touches(powerPlugged ? false : true);
			}
		}
		else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			screenIsOn = true;
			if (calls_to_display()) {
				startActivity(new Intent().setClass(instance(), instance().callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				if (PhoneAndroidActivity.instance() != null)
					PhoneAndroidActivity.instance().onScreenOnOff();
			}
		}
		update_forms_state();
	}};

	/**
	 * Sends the event only on change; the locked state is checked on every call regardless.
	 */
	public void update_expect_touches(boolean new_expect_touches) {
		if (expect_touches ^ new_expect_touches) {
			expect_touches = new_expect_touches;
			forms_event_expect_touches(expect_touches);
		}
		update_shown_locked();
	}

	/**
	 * The keyguard state is compared against the last reported value and sent only when it flips.
	 */
	public void update_shown_locked() {
		KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		if (keyguardManager.inKeyguardRestrictedInputMode() ^ shown_locked) {
			shown_locked = !shown_locked;
			forms_event_shown_locked(shown_locked);
		}
	}

	/**
	 * After unlock, touches are no longer expected, and pending locked calls are brought forward.
	 */
	public void onUserPresent() {
		update_expect_touches(false);
		if (calls_to_display()) {
			startActivity(new Intent().setClass(instance(), instance().callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().onUserPresent();
		}
	}

	private void updateScreenWasOn() {
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			screenWasOnState = pm.isScreenOn();
		}
		else {
			screenWasOnState = screenIsOn;
		}
	}

	private PhonelistContentObserver phonelist_content_observer;
	private TelephonyManager telephonyManager;
	/**
	 * Forwards every cellular call state to native code as an external-call event with the number
	 * or "". Ringing or off-hook ends a GSM dial in progress early.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() { @Override public void onCallStateChanged(int state, String incomingNumber) {
		enqueueEvent(1, new Object[]{state == TelephonyManager.CALL_STATE_RINGING ? "PHONE/EXTERNAL-CALL-RINGING" : state == TelephonyManager.CALL_STATE_OFFHOOK ? "PHONE/EXTERNAL-CALL-OFFHOOK" : "PHONE/EXTERNAL-CALL-IDLE", incomingNumber != null ? incomingNumber : ""});
		// The cellular call started, so the 10-second dialing timer is cancelled and the dial
		// intent can be re-enabled right away.
		if (state != TelephonyManager.CALL_STATE_IDLE) {
			mHandler.removeCallbacks(dialing_gsm_runnable);
			boolean prev_enable_dial_intent = enable_dial_intent();
			dialingGSM = false;
			if (enable_dial_intent() ^ prev_enable_dial_intent)
				update_dial_intent_enabled();
		}
		ExternalCallState = state;
		ExternalCallNumber = incomingNumber;
		if (PhoneAndroidActivity.instance() != null) {
			PhoneAndroidActivity.instance().doCallStateChanged(state, incomingNumber);
		}
	}};

	/**
	 * The profile proxies arrive asynchronously after getProfileProxy in onCreate; each connect or
	 * disconnect re-evaluates headset presence.
	 */
	private BluetoothProfile.ServiceListener bluetoothHeadsetServiceListener = new BluetoothProfile.ServiceListener() { @Override public void onServiceConnected(int profile, BluetoothProfile proxy) {
		bluetoothHeadsetProxy = (BluetoothHeadset)proxy;
		onHeadsetChange();
	}  @Override public void onServiceDisconnected(int profile) {
		bluetoothHeadsetProxy = null;
		onHeadsetChange();
	}};

	private BluetoothProfile.ServiceListener bluetoothA2dpServiceListener = new BluetoothProfile.ServiceListener() { @Override public void onServiceConnected(int profile, BluetoothProfile proxy) {
		bluetoothA2dpProxy = (BluetoothA2dp)proxy;
		onHeadsetChange();
	}  @Override public void onServiceDisconnected(int profile) {
		bluetoothA2dpProxy = null;
		onHeadsetChange();
	}};

	/**
	 * Reads a raw resource by name into memory. It returns null on an I/O error, and resource
	 * lookup errors are not caught here.
	 */
	public byte[] readRawResource(String name) {
		byte[] raw = null;
		try {
			InputStream is = getResources().openRawResource(getResources().getIdentifier(name,"raw", getPackageName()));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int i;
			while (-1 != (i = is.read(buf))) {
				bos.write(buf, 0, i);
			}
			is.close();
			raw = bos.toByteArray();
		}
		catch (IOException e) {}
		return raw;
	}

	/**
	 * Writes a "--------- version <name>" header line so each log segment shows which build
	 * produced it.
	 */
	public void writeVersionName(Context context, FileOutputStream outStream) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e) {}
		byte[] versionName = ("--------- version " + packageInfo.versionName + "\n").getBytes();
		try {outStream.write(versionName, 0, versionName.length);}
		catch (IOException e) {}
	}

	/**
	 * Default tag list used by readDropBox when the caller passes null or an empty array.
	 */
	private static final String[] DROPBOX_READ_SYSTEM_TAGS = {
		"system_app_anr",
		"system_app_wtf",
		"system_app_crash",
		"system_server_anr",
		"system_server_wtf",
		"system_server_crash",
		"BATTERY_DISCHARGE_INFO",
		"SYSTEM_RECOVERY_LOG",
		"SYSTEM_BOOT",
		"SYSTEM_LAST_KMSG",
		"APANIC_CONSOLE",
		"APANIC_THREADS",
		"SYSTEM_RESTART",
		"SYSTEM_TOMBSTONE",
		"data_app_strictmode",
	};
	/**
	 * Tombstone entries only; used for the start log and for the exception files.
	 */
	private static final String[] DROPBOX_READ_TAGS = {
		"SYSTEM_TOMBSTONE",
	};
	/**
	 * Default look-back of 600,000 ms (10 minutes) when history_ms is 0.
	 */
	private static final int DROPBOX_READ_HISTORY_MS = (60 * 10 * 1000);

	// Copies DropBox entries of the given tags into outStream; with max_size != 0 each
	// text entry is cut after the first line end beyond max_size and the text of the last
	// such entry is returned.
	public static String readDropBox(Context context, FileOutputStream outStream, int max_size, String[] tags, long history_ms) {
		String contents = null;
		try {
			byte[] buffer = new byte[1024];
			// DropBoxManager methods are looked up and called by reflection, so any missing method
			// ends the whole read through NoSuchMethodException.
			Object dropbox = context.getSystemService(Context.DROPBOX_SERVICE);
			Method isTagEnabled = dropbox.getClass().getMethod("isTagEnabled", new Class[]{String.class});
			Method getNextEntry = dropbox.getClass().getMethod("getNextEntry", new Class[]{String.class, long.class});
			if (getNextEntry != null) {
				Time timer = new Time();
				timer.setToNow();
				long read_tags_from_ms = timer.toMillis(false);
				// The start time clamps at 0 when now is less than the history. With history
				// 600,000, entries from the last ten minutes are read.
				long history = history_ms != 0 ? history_ms : DROPBOX_READ_HISTORY_MS;
				if (read_tags_from_ms > history)
					read_tags_from_ms = read_tags_from_ms - history;
				else
					read_tags_from_ms = 0;
				List<String> dropbox_tags = new ArrayList<String>();
				if (tags == null || tags.length == 0)
					dropbox_tags.addAll(Arrays.asList(DROPBOX_READ_SYSTEM_TAGS));
				else
					dropbox_tags.addAll(Arrays.asList(tags));
				for (String tag : dropbox_tags) {
					// Disabled tags are skipped without any header.
					if ((Boolean)isTagEnabled.invoke(dropbox, tag)) {
						byte[] dropbox_head = ("--------- beginning of DropBox " + tag + "\n").getBytes();
						outStream.write(dropbox_head, 0, dropbox_head.length);
						// getNextEntry returns the first entry after the given time; the loop
						// below walks the rest by passing each entry's time.
						Object entry = getNextEntry.invoke(dropbox, tag, read_tags_from_ms);
						if (entry == null) {
							byte[] empty = "empty\n".getBytes();
							outStream.write(empty, 0, empty.length);
						}
						else {
							Method getTimeMillis = entry.getClass().getMethod("getTimeMillis", (Class[])null);
							Method getTag = entry.getClass().getMethod("getTag", (Class[])null);
							Method getFlags = entry.getClass().getMethod("getFlags", (Class[])null);
							Method getInputStream = entry.getClass().getMethod("getInputStream", (Class[])null);
							entry.getClass().getMethod("getText", new Class[]{int.class});
							Method close = entry.getClass().getMethod("close", (Class[])null);
							while (entry != null) {
								long entry_ms = (Long)getTimeMillis.invoke(entry, (Object[])null);
								timer.set(entry_ms);
								int flags = (Integer)getFlags.invoke(entry, (Object[])null);
								String entry_tag = (String)getTag.invoke(entry, (Object[])null);
								// Header line: RFC 3339 time, then A for text, Z for gzipped, D
								// for empty, then the tag.
								byte[] entry_head = (timer.format3339(false) + ((flags & DropBoxManager.IS_TEXT) != 0 ? "A" : "") + ((flags & DropBoxManager.IS_GZIPPED) != 0 ? "Z" : "") + ((flags & DropBoxManager.IS_EMPTY) != 0 ? "D" : "") + (entry_tag != null ? " " + entry_tag : "") + "\n").getBytes();
								outStream.write(entry_head, 0, entry_head.length);
								if ((flags & DropBoxManager.IS_TEXT) != 0 && (flags & DropBoxManager.IS_EMPTY) == 0) {
									InputStream inStream = (InputStream)getInputStream.invoke(entry, (Object[])null);
									if (inStream != null) {
										int bytesWritten = 0;
										boolean newlineRead = false;
										int len = inStream.read(buffer);
										// max_size 0 copies the whole text; otherwise, output is
										// cut after the first line end beyond max_size bytes of
										// this entry.
										if (max_size == 0) {
											while (len >= 0) {
												outStream.write(buffer, 0, len);
												len = inStream.read(buffer);
											}
										}
										else {
											// contents is reset per entry, so only the last text
											// entry read survives in it.
											contents = null;
											while (len >= 0 && !newlineRead) {
												// Example with max_size 8192: with 8000 written and
												// a 1024-byte read, the scan for a newline starts at
												// index 192. A newline at 250 writes 251 bytes and
												// stops; with none, the whole buffer is written and
												// the scan continues from index 0 of later reads.
												if (len > (max_size - bytesWritten)) {
													int len2 = max_size - bytesWritten;
													while (len2 < len) {
														if (buffer[len2] == '\n')
															break;
														len2++;
													}
													if (len2 < len) {
														len = len2 + 1;
														newlineRead = true;
													}
													bytesWritten = max_size;
												}
												else
													bytesWritten += len;
												outStream.write(buffer, 0, len);
												if (contents == null) {
													contents = new String(buffer, 0, len);
												} else {
													contents = contents + new String(buffer, 0, len);
												}
												if (!newlineRead)
													len = inStream.read(buffer);
											}
										}
									}
								}
								close.invoke(entry, (Object[])null);
								// Each entry is closed before the next is fetched, so its stream
								// is released.
								entry = getNextEntry.invoke(dropbox, tag, entry_ms);
							}
						}
					}
				}
			}
		}
		catch (SecurityException e) {}
		catch (NoSuchMethodException e) {}
		catch (IllegalArgumentException e) {}
		catch (IllegalAccessException e) {}
		catch (InvocationTargetException e) {
			// A reflected call that threw, such as a denied permission, is noted in the output
			// instead of being dropped silently.
			try {
				byte[] boxHead = "access denied\n".getBytes();
				outStream.write(boxHead, 0, boxHead.length);
			}
			catch (IOException e2) {}
		}
		catch (IOException e) {}
		return contents;
	}

	/**
	 * Mirrors a file from internal storage to the same name in the external directory and makes it
	 * world-readable. It is skipped when there is no external directory or no source file.
	 */
	public void copyToExternal(String file) {
		if (appExternalDirectory != null) {
			File inFile = new File(getFilesDir() + "/" + file);
			if (inFile.exists()) {
				try {
					File outFile = new File(appExternalDirectory + "/" + file);
					int len;
					byte[] buffer = new byte[1024];
					FileInputStream inStream = new FileInputStream(inFile);
					FileOutputStream outStream = new FileOutputStream(outFile);
					len = inStream.read(buffer);
					// Stops at the first read of 0 or end of stream.
					while (len > 0) {
						outStream.write(buffer, 0, len);
						len = inStream.read(buffer);
					}
					inStream.close();
					outStream.flush();
					outStream.close();
					if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.GINGERBREAD) {
						outFile.setReadable(true, false);
						outFile.setWritable(true, false);
					}
					scanFile(outFile.getPath());
				}
				catch (FileNotFoundException e) {}
				catch (IOException e) {}
			}
		}
	}

	/**
	 * Reverse of copyToExternal: overwrites the internal copy when the external file exists, so
	 * onCreate can pick up a config or exception file placed in external storage.
	 */
	public void initFromExternal(String file) {
		File inFile = new File(appExternalDirectory + "/" + file);
		File outFile = new File(getFilesDir() + "/" + file);
		if (inFile.exists()) {
			try {
				int len;
				byte[] buffer = new byte[1024];
				FileInputStream inStream = new FileInputStream(inFile);
				FileOutputStream outStream = new FileOutputStream(outFile);
				len = inStream.read(buffer);
				while (len > 0) {
					outStream.write(buffer, 0, len);
					len = inStream.read(buffer);
				}
				inStream.close();
				outStream.flush();
				outStream.close();
				if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.GINGERBREAD) {
					outFile.setReadable(true, false);
					outFile.setWritable(true, false);
				}
			}
			catch (FileNotFoundException e) {}
			catch (IOException e) {}
		}
	}

	/**
	 * Connects to the media scanner, scans one path, then disconnects, so each file written
	 * appears to host and media tools.
	 */
	public class MyMediaConnectorClient implements MediaScannerConnection.MediaScannerConnectionClient {
		String scanPath;
		MediaScannerConnection mediaScanner;
		public MyMediaConnectorClient(String path) {
			scanPath = path;
		}
		public void setScanner(MediaScannerConnection scanner) {
			mediaScanner = scanner;
		}
		@Override public void onMediaScannerConnected() {
			try {mediaScanner.scanFile(scanPath, null);}
			catch (IllegalStateException e) {}
		}
		@Override public void onScanCompleted(String path, Uri uri) {
			mediaScanner.disconnect();
		}
	}

	/**
	 * The client needs the connection to call scanFile and disconnect, so it is handed over before
	 * connect() starts the callbacks.
	 */
	public void scanFile(String path) {
		MyMediaConnectorClient client = new MyMediaConnectorClient(path);
		MediaScannerConnection scanner = new MediaScannerConnection(this, client);
		client.setScanner(scanner);
		scanner.connect();
	}

	/**
	 * Any running logcat thread is stopped first. Then a new one starts when logging is on, so
	 * toggling on while already on also restarts it.
	 */
	public void save_log(boolean new_save_log) {
		if (logcatThread != null) {
			// Setting the flag and destroying the process ends the thread: a blocked read returns,
			// the loop sees the flag and closes the files.
			logcatThread.save_log_exit = true;
			if (logcatThread.logcatProc != null)
				logcatThread.logcatProc.destroy();
			logcatThread = null;
			if (!new_save_log) {
				String msg = String.format("Log saved", (appExternalDirectory != null ? appExternalDirectory : getFilesDir()).getPath() + "/" + LOGCAT_FILE_TEMPLATE + "0" + LOGCAT_FILE_EXT);
				if (PhoneAndroidActivity.instance() != null)
					PhoneAndroidActivity.instance().show_toast(msg);
			}
		}
		if (new_save_log) {
			logcatThread = new LogcatThread();
			logcatThread.start();
		}
	}

	/**
	 * Offers an e-mail with the build version and every readable log, config and exception file
	 * from the external directory, shared through FileProvider content URIs so the receiving app
	 * can read them.
	 */
	public void email_logs() {
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e) {}
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("message/rfc822");
		// Recipient and subject are left empty for the user to fill in the chooser's mail app.
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {""});
		intent.putExtra(Intent.EXTRA_SUBJECT, "");
		intent.putExtra(Intent.EXTRA_TEXT, "Traces for build " + packageInfo.versionName + ". Details of incident: ");
		ArrayList<Uri> uris = new ArrayList<Uri>();
		File file1 = new File(appExternalDirectory + "/" + CONFIG_FILE_NAME);
		if (file1.exists() && file1.canRead())
			uris.add(FileProvider.getUriForFile(this, "com.pridebex.clientandroid.file_provider", file1));
		file1 = new File(appExternalDirectory + "/" + LOGCAT_FILE_TEMPLATE + LOGCAT_FILE_EXT);
		if (file1.exists() && file1.canRead())
			uris.add(FileProvider.getUriForFile(this, "com.pridebex.clientandroid.file_provider", file1));
		for (int i = 0; i < LOGCAT_FILE_COUNT; i++) {
			File file2 = new File(appExternalDirectory + "/" + LOGCAT_FILE_TEMPLATE + String.valueOf(i) + LOGCAT_FILE_EXT);
			if (file2.exists() && file2.canRead())
				uris.add(FileProvider.getUriForFile(this, "com.pridebex.clientandroid.file_provider", file2));
		}
		File file2 = new File(appExternalDirectory + "/" + EXCEPTIONS_FILE_NAME);
		if (file2.exists() && file2.canRead())
			uris.add(FileProvider.getUriForFile(this, "com.pridebex.clientandroid.file_provider", file2));
		file1 = new File(appExternalDirectory + "/" + STARTLOG_FILE_NAME);
		if (file1.exists() && file1.canRead())
			uris.add(FileProvider.getUriForFile(this, "com.pridebex.clientandroid.file_provider", file1));
		for (int i = 0; i < CRASHLOG_FILE_COUNT; i++) {
			File file3 = new File(appExternalDirectory + "/" + CRASHLOG_FILE_TEMPLATE + String.valueOf(i) + CRASHLOG_FILE_EXT);
			if (file3.exists() && file3.canRead())
				uris.add(FileProvider.getUriForFile(this, "com.pridebex.clientandroid.file_provider", file3));
		}
		for (int i = 0; i < 4; i++) {
			File file4 = new File(appExternalDirectory + "/log/LOG0." + String.valueOf(i) + ".txt");
			if (file4.exists() && file4.canRead())
				uris.add(FileProvider.getUriForFile(this, "com.pridebex.clientandroid.file_provider", file4));
		}
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		startActivity(Intent.createChooser(intent, "Send e-mail").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Streams the file and searches for match_string with a precomputed failure table, so the file
	 * is never fully loaded. Bytes are compared to chars, which matches only single-byte text. A
	 * missing file gives false for any non-empty match_string; the string must be non-empty when
	 * the file exists.
	 */
	public static boolean match_in_file(File inFile, String match_string) {
		int match_pos = 0;
		if (inFile.exists()) {
			try {
				int len;
				// mismatch_table[i] is where to resume in the pattern after a mismatch at i; -1
				// means advance the input and restart at 0.
				int[] mismatch_table = new int[match_string.length()];
				mismatch_table[0] = -1;
				int i, j;
				for (i = 1, j = 0; i < match_string.length(); i++) {
					mismatch_table[i] = match_string.charAt(i) == match_string.charAt(j) ? mismatch_table[j] : j;
					while (j != -1 && match_string.charAt(i) != match_string.charAt(j))
						j = mismatch_table[j];
					j++;
				}
				byte[] buffer = new byte[1024];
				FileInputStream inStream = new FileInputStream(inFile);
				// Matching state carries across 1024-byte buffers, so a match split between two
				// reads is still found.
				do {
					len = inStream.read(buffer);
					i = 0;
					while (i < len && match_pos < match_string.length())
						if (buffer[i] == match_string.charAt(match_pos)) {
							match_pos++;
							i++;
						}
						else {
							match_pos = mismatch_table[match_pos];
							if (match_pos == -1) {
								match_pos = 0;
								i++;
							}
						}
				} while (len > 0 && match_pos < match_string.length());
				inStream.close();
			}
			catch (FileNotFoundException e) {}
			catch (IOException e) {}
		}
		return match_pos >= match_string.length();
	}

	/**
	 * Always returns 2, so boot_autostart is always true and connectivity_autostart always false.
	 */
	public static int read_cpu_autostart(Context context) {
		return 2;
	}

	/**
	 * Value 2 starts unconditionally. Value 1 requires any connected network, and value 0 requires
	 * a connected Wi-Fi, WiMAX, Bluetooth or Ethernet network.
	 */
	public static boolean boot_autostart(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		int cpu_autostart = read_cpu_autostart(context);
		return cpu_autostart == 2 || (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED && (cpu_autostart == 1 || (cpu_autostart == 0 && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_WIMAX || networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET))));
	}

	public static boolean connectivity_autostart(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		int cpu_autostart = read_cpu_autostart(context);
		return networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED && (cpu_autostart == 1 || (cpu_autostart == 0 && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_WIMAX || networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)));
	}

	/**
	 * Foreground APIs found by reflection in onCreate: setForeground before Eclair,
	 * startForeground/stopForeground after. A null method selects the fallback path.
	 */
	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * True once the native forms layer reports its web server started. Many events are dropped
	 * until then, and onDestroy clears it.
	 */
	public boolean forms;

	/**
	 * Prepares logs and exception reports from the previous run, notification channels and the
	 * status notification, the ringtone and tone catalogs, and receivers. It then hands everything
	 * to native code through setThis before publishing instance and going foreground.
	 */
	@Override public void onCreate() {
		super.onCreate();
		// The external app directory is created only when storage is mounted; otherwise
		// appExternalDirectory stays null and all external mirroring is skipped.
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			appExternalDirectory = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/files");
			appExternalDirectory.mkdirs();
		}
		String exception_java = null;
		String exception_native = null;
		File exceptions_file, exception_file;
		// Reads the previous run's code path before overwriting it. A single read of at most 1024
		// bytes is assumed to hold the whole path.
		File codepath_file = new File(getFilesDir() + "/" + CODEPATH_FILE_NAME);
		if (codepath_file.exists()) {
			try {
				int len;
				byte[] buffer = new byte[1024];
				FileInputStream inCodePath = new FileInputStream(codepath_file);
				len = inCodePath.read(buffer);
				inCodePath.close();
				if (len < 0)
					len = 0;
				appCodepath = new String(buffer, 0, len);
			}
			catch (FileNotFoundException e) {}
			catch (IOException e) {}
		}
		// The tag is written before the start log thread runs, and onDestroy deletes it, so its
		// presence at the next start signals a run that ended without onDestroy.
		try {
			FileOutputStream outCodePath;
			outCodePath = new FileOutputStream(codepath_file);
			outCodePath.write(getPackageCodePath().getBytes());
			outCodePath.flush();
			outCodePath.close();
			if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				codepath_file.setReadable(true, false);
				codepath_file.setWritable(true, false);
			}
		}
		catch (IOException e) {}
		// appContext must be set before the start log thread runs, since that thread passes it to
		// writeVersionName and readDropBox.
		appContext = this;
		StartlogThread startlogThread = new StartlogThread();
		startlogThread.start();
		// Config and exception files from external storage are copied over the internal ones. The
		// exceptions file is created there when missing, so it can be shared later.
		if (appExternalDirectory != null) {
			initFromExternal(CONFIG_FILE_NAME);
			exceptions_file = new File(appExternalDirectory + "/" + EXCEPTIONS_FILE_NAME);
			if (exceptions_file.exists())
				scanFile(exceptions_file.getPath());
			else {
				try {
					exceptions_file.createNewFile();
					if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.GINGERBREAD) {
						exceptions_file.setReadable(true, false);
						exceptions_file.setWritable(true, false);
					}
					scanFile(exceptions_file.getPath());
				}
				catch (IOException e) {}
			}
			initFromExternal(MyUncaughtExceptionHandler.EXCEPTION_FILE_NAME);
			initFromExternal(EXCEPTIONS_FILE_NAME);
		}
		// Only after a run that ended without onDestroy are pending exception texts and tombstones
		// appended to the exceptions files, both external and internal.
		if (appCodepath != null && appCodepath.equals(getPackageCodePath())) {
			if (appExternalDirectory != null) {
				try {
					byte[] buffer = new byte[1024];
					int len;
					FileInputStream inStream;
					FileOutputStream outStream;
					exceptions_file = new File(appExternalDirectory + "/" + EXCEPTIONS_FILE_NAME);
					outStream = new FileOutputStream(exceptions_file, true);
					exception_file = new File(appExternalDirectory + "/" + MyUncaughtExceptionHandler.EXCEPTION_FILE_NAME);
					writeVersionName(this, outStream);
					if (exception_file.exists()) {
						inStream = new FileInputStream(exception_file);
						len = inStream.read(buffer);
						while (len > 0) {
							outStream.write(buffer, 0, len);
							len = inStream.read(buffer);
						}
						inStream.close();
						exception_file.delete();
					}
					// The external copy cuts each tombstone after about 8192 bytes; its return
					// value is not needed.
					readDropBox(appContext, outStream, 8192, DROPBOX_READ_TAGS, 0);
					outStream.flush();
					outStream.close();
					scanFile(exceptions_file.getPath());
				}
				catch (FileNotFoundException e) {}
				catch (IOException e) {}
			}
			try {
				byte[] buffer = new byte[1024];
				int len;
				FileInputStream inStream;
				FileOutputStream outStream;
				// The internal pass also collects the Java exception text and the tombstone text
				// for the short exception summary built below.
				exceptions_file = new File(getFilesDir() + "/" + EXCEPTIONS_FILE_NAME);
				outStream = new FileOutputStream(exceptions_file, true);
				exception_file = new File(getFilesDir() + "/" + MyUncaughtExceptionHandler.EXCEPTION_FILE_NAME);
				writeVersionName(this, outStream);
				if (exception_file.exists()) {
					inStream = new FileInputStream(exception_file);
					len = inStream.read(buffer);
						while (len > 0) {
							outStream.write(buffer, 0, len);
							if (exception_java == null) {
								exception_java = new String(buffer, 0, len);
							}
							else {
								exception_java = exception_java + new String(buffer, 0, len);
							}
							len = inStream.read(buffer);
						}
					inStream.close();
					exception_file.delete();
				}
				// 10,000-byte cut per tombstone; the text of the last tombstone read becomes
				// exception_native.
				exception_native = readDropBox(appContext, outStream, 10000, DROPBOX_READ_TAGS, 0);
				outStream.flush();
				outStream.close();
				scanFile(exceptions_file.getPath());
			}
			catch (FileNotFoundException e) {}
			catch (IOException e) {}
		}
		activityStarted = false;
		activityStateActive = false;
		// Created on the thread running onCreate (the main thread), so every runnable posted to it
		// runs there.
		mHandler = new Handler();
		alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		timerIntent = new Intent(timerAlarmIntent);
		// Request code 0 with the same intent yields the same PendingIntent each time, so setTimer
		// replaces the previous alarm instead of adding one.
		timerPendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, timerIntent, 0);
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Seeded here so onCommunicationEnd has a value to restore even if no communication start
		// was seen.
		savedRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		dial_intent_activity_component = new ComponentName(this, DialIntentActivity.class);
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when video starts.
		videoWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getString(R.string.app_name));
		autostartSettingsApp = new AutostartSettingsApp(this);
		notificationTitle = getString(R.string.app_name);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// On Android O and later, two channels are created once: a silent "status" channel for the
		// ongoing notification and a high-importance "events" channel for local notifications.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = getString(R.string.app_name) + " status";
			String channelDescription = getString(R.string.app_name) + " status";
			if (notificationManager.getNotificationChannel(channelId) == null) {
				NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, NotificationManager.IMPORTANCE_NONE);
				notificationChannel.enableVibration(false);
				notificationChannel.enableLights(false);
				notificationChannel.setShowBadge(false);
				notificationChannel.setSound(null, null);
				notificationManager.createNotificationChannel(notificationChannel);
			}
			channelId = getString(R.string.app_name) + " events";
			channelDescription = getString(R.string.app_name) + " events";
			if (notificationManager.getNotificationChannel(channelId) == null) {
				NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, NotificationManager.IMPORTANCE_HIGH);
				notificationManager.createNotificationChannel(notificationChannel);
			}
		}
		// Clears an in-call notification that may remain from an earlier process.
		notificationManager.cancel(INCALL_NOTIF_ID);
		// From Honeycomb on, the status notification is always rebuilt from notifBuilder. Earlier
		// releases mutate a plain Notification through reflection in notifSetLatestEventInfo.
		if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			notifBuilder = new Notification.Builder(this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String channelId = getString(R.string.app_name) + " status";
				notifBuilder.setChannelId(channelId);
			}
			notif = notifBuilder.getNotification();
		}
		else
			notif = new Notification();
		// Initial state: ongoing, silent, waiting-for-registration icon, and empty text.
		notif.flags |= Notification.FLAG_ONGOING_EVENT;
		notif.defaults = 0;
		notif.audioStreamType = -1;
		notif.icon = status_icons[IC_LEVEL_WAIT_REG];
		notif.number = 0;
		notificationText = "";
		// The "last sent" values start equal to the current ones, so notifyWrapper skips identical
		// updates.
		lastNotificationText = "";
		lastNotificationIcon = 0;
		lastNotificationNumber = 0;
		Intent notifIntent = new Intent(this, PhoneAndroidActivity.class);
		notifContentIntent = PendingIntent.getActivity(this, 0, notifIntent, 0);
		notifSetLatestEventInfo(this, notificationTitle, notificationText, notifContentIntent);
		localized_texts = new ArrayList<String>();
		ringtone_data = new ArrayList<RingtoneData>();
		tone_data = new ArrayList<RingtoneData>();
		pendingShowIfLocked = new ArrayList<String>();
		local_notification_type = 0;
		local_notification_title = null;
		local_notification_text = null;
		local_notification_small_icon = null;
		local_notification_large_icon = null;
		local_notification_sound_url = null;
		local_notification_button_title = null;
		local_notification_accept_title = null;
		local_notification_reject_title = null;
		// Local notification ids restart at 4 with each service instance.
		next_notif_id = CUSTOM_NOTIF_ID;
		pendingLocalNotifications = new ArrayList<PendingLocalNotification>();
		presentedLocalNotifications = new ArrayList<PendingLocalNotification>();
		badge_count_text = null;
		badge_count_number = 0;
		pendingBadgeCounts = new ArrayList<BadgeCount>();
		// Cameras start paused when no activity exists; resumeCameras runs when the activity shows
		// up.
		camerasPaused = (PhoneAndroidActivity.instance() == null);
		usedCameras = new ArrayList<Integer>();
		activeCameras = new ArrayList<ActiveCamera>();
		String tunes_string = "<tunes>";
		int tunes_string_length = 0;
		// Bundled raw resources named "myapps_ring_*" are listed first, then the system ringtones;
		// "myapps_tone_*" and notification sounds follow the same scheme for tones.
		Field[] fields = R.raw.class.getFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().startsWith("myapps_ring_")) {
				String uri_string = "android.resource://" + getPackageName() + "/raw/" + fields[i].getName();
				RingtoneData r = new RingtoneData();
				// substring(12) drops the 12-character "myapps_ring_" prefix, so
				// "myapps_ring_classic" becomes "myapps_classic".
				r.title = "myapps_" + fields[i].getName().substring(12);
				r.uri_string = uri_string;
				ringtone_data.add(r);
			}
		}
		// RuntimeException from the ringtone provider is caught, so a failing provider still
		// leaves the bundled entries.
		try {
			RingtoneManager ringtone_manager = new RingtoneManager(this);
			ringtone_manager.setType(RingtoneManager.TYPE_RINGTONE);
			ringtone_manager.setIncludeDrm(true);
			Cursor cursor = ringtone_manager.getCursor();
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				RingtoneData r = new RingtoneData();
				r.title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
				r.uri_string = ringtone_manager.getRingtoneUri(cursor.getPosition()).toString();
				ringtone_data.add(r);
			}
		}
		catch (RuntimeException e) {}
		for (int i = 0; i < ringtone_data.size(); i++) {
			String ringXml = "<tune tag='" + ringtone_data.get(i).uri_string + "' title='" + ringtone_data.get(i).title + "'/>";
			byte[] buf = ringXml.getBytes(Charset.forName("UTF-8"));
			// Entries are added while the UTF-8 size stays under 8176 bytes (8192-16). A long
			// entry that does not fit is skipped, but later shorter ones may still be added.
			if (buf.length + tunes_string_length < (8192-16)) {
				tunes_string = tunes_string + ringXml;
				tunes_string_length = tunes_string_length + buf.length;
			}
		}
		tunes_string = tunes_string + "</tunes>";
		String tones_string = "<tones>";
		int tones_string_length = 0;
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().startsWith("myapps_tone_")) {
				String uri_string = "android.resource://" + getPackageName() + "/raw/" + fields[i].getName();
				RingtoneData r = new RingtoneData();
				r.title = "myapps_" + fields[i].getName().substring(12);
				r.uri_string = uri_string;
				tone_data.add(r);
			}
		}
		try {
			RingtoneManager tone_manager = new RingtoneManager(this);
			tone_manager.setType(RingtoneManager.TYPE_NOTIFICATION);
			tone_manager.setIncludeDrm(true);
			Cursor cursor = tone_manager.getCursor();
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				RingtoneData r = new RingtoneData();
				r.title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
				r.uri_string = tone_manager.getRingtoneUri(cursor.getPosition()).toString();
				tone_data.add(r);
			}
		}
		catch (RuntimeException e) {}
		for (int i = 0; i < tone_data.size(); i++) {
			String toneXml = "<tone tag='" + tone_data.get(i).uri_string + "' title='" + tone_data.get(i).title + "'/>";
			byte[] buf = toneXml.getBytes(Charset.forName("UTF-8"));
			if (buf.length + tones_string_length < (8192-16)) {
				tones_string = tones_string + toneXml;
				tones_string_length = tones_string_length + buf.length;
			}
		}
		tones_string = tones_string + "</tones>";
		String exception_short = null;
		// Keeps the text after "<package>." on each line that contains it, giving short class and
		// method references from the Java stack trace.
		if (exception_java != null) {
			String match_str = getPackageName() + ".";
			String[] exception_lines = exception_java.split("\\r?\\n");
			for (int i = 0; i < exception_lines.length; i++) {
				int start, end;
				start = exception_lines[i].indexOf(match_str);
				if (start != -1) {
					end = start + match_str.length();
					if (exception_short == null) {
						exception_short = exception_lines[i].substring(end) + "\n";
					}
					else {
						exception_short = exception_short + exception_lines[i].substring(end) + "\n";
					}
				}
 			}
		}
		// From each native tombstone line naming the JNI library, keeps what follows the library
		// name, without surrounding parentheses. For example, "... client_android-jni.so (foo+12)"
		// gives "foo+12".
		if (exception_native != null) {
			String match_str = "client_android-jni.so ";
			String[] exception_lines = exception_native.split("\\r?\\n");
			for (int i = 0; i < exception_lines.length; i++) {
				int start, end;
				start = exception_lines[i].indexOf(match_str);
				if (start != -1) {
					start = start + match_str.length();
					if (exception_lines[i].length() > start && exception_lines[i].charAt(start) == '(') {
						start = start + 1;
					}
					end = exception_lines[i].length();
					// end-1 is safe here because a matching line contains the library name and so
					// has at least one character.
					if (exception_lines[i].charAt(end - 1) == ')') {
						end = end - 1;
					}
					if (exception_short == null) {
						exception_short = exception_lines[i].substring(start, end) + "\n";
					}
					else {
						exception_short = exception_short + exception_lines[i].substring(start, end) + "\n";
					}
				}
 			}
		}
		String exception_xml = null;
		if (exception_short != null) {
			// Wraps each line in <n> elements with XML escaping, stopping once the text reaches
			// 300 characters. The limit is checked before each character, so the last entity can
			// run a few characters past it.
			final int exception_xml_limit = 300;
			exception_xml = "<n>";
			for (int i = 0; i < exception_short.length() && exception_xml.length() < exception_xml_limit; i++) {
				switch (exception_short.charAt(i)) {
				case '<':
					exception_xml = exception_xml + "&lt;";
					break;
				case '>':
					exception_xml = exception_xml + "&gt;";
					break;
				case '\'':
					exception_xml = exception_xml + "&apos;";
					break;
				case '"':
					exception_xml = exception_xml + "&quot;";
					break;
				case '&':
					exception_xml = exception_xml + "&amp;";
					break;
				case '\n':
					// A line break opens a new element only if text follows and 7 more characters
					// still fit.
					if (i + 1 < exception_short.length() && exception_xml.length() + 7 < exception_xml_limit)
						exception_xml = exception_xml + "</n><n>";
					break;
				case '\r':
					break;
				default:
					exception_xml = exception_xml + exception_short.substring(i, i + 1);
					break;
				}
			}
			exception_xml = exception_xml + "</n>";
		}
		// Native code receives the handler and async runnable here and may call back into this
		// service from then on. instance is set only afterwards.
		setThis(this, appContext, android_opensles_loaded ? getDynOpenSLES() : null, mHandler, async_signal_runnable, tunes_string, tones_string, exception_xml);
		// From here on instance() succeeds and notifyWrapper is allowed to post.
		instance = this;
		batteryChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Sticky broadcast read without a receiver, giving the current plugged state at once.
		Intent batteryStatus = registerReceiver(null, batteryChangedFilter);
		powerPlugged = batteryStatus != null && batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) != 0;
		ringerChangedFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
		registerReceiver(ringerChangedReceiver, ringerChangedFilter);
		packageChangedFilter = new IntentFilter(Intent.ACTION_PACKAGE_CHANGED);
		// ACTION_PACKAGE_CHANGED is delivered only to filters with the "package" data scheme.
		packageChangedFilter.addDataScheme("package");
		registerReceiver(packageChangedReceiver, packageChangedFilter);
		screenOnOffFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenOnOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenOnOffReceiver, screenOnOffFilter);
		bluetoothHeadsetFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		bluetoothHeadsetFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
		registerReceiver(bluetoothHeadsetReceiver, bluetoothHeadsetFilter);
		telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
		onPermissionGranted();
		NetworkInfo networkInfo = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Initial state only. connectivity() is not sent until forms_create, since native forms
		// may not be ready yet.
		connectivityUp = networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
		updateScreenWasOn();
		// Values of BluetoothProfile.HEADSET and BluetoothProfile.A2DP, which only exist from API
		// 11; the constants are spelled out here.
		final int HEADSET = 1;
		final int A2DP = 2;
		if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
			if (BluetoothAdapter.getDefaultAdapter() != null) {
				BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, bluetoothHeadsetServiceListener, HEADSET);
				BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, bluetoothA2dpServiceListener, A2DP);
			}
		}
		// Finds the foreground methods by reflection, so one build runs on releases that have only
		// setForeground.
		if (Integer.parseInt(Build.VERSION.SDK) < android.os.Build.VERSION_CODES.ECLAIR) {
			try {mSetForeground = getClass().getMethod("setForeground", mSetFgSign);}
			catch (NoSuchMethodException e) {}
		}
		else {
			try {
				mStartForeground = getClass().getMethod("startForeground", mStartFgSign);
				mStopForeground = getClass().getMethod("stopForeground", mStopFgSign);
			}
			catch (NoSuchMethodException e) {}
		}
		// Must follow instance = this. On older releases the fallback posts through notifyWrapper,
		// which does nothing while instance is null.
		startForegroundCompat(NOTIF_ID, notif);
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onServiceCreated();
	}

	/**
	 * Parameter signatures for the reflected foreground methods; the argument arrays below are
	 * reused for each call.
	 */
	private static final Class<?>[] mSetFgSign = new Class[] {boolean.class};
	private static final Class<?>[] mStartFgSign = new Class[] {int.class, Notification.class};
	private static final Class<?>[] mStopFgSign = new Class[] {boolean.class};
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	/**
	 * Reflection errors are ignored, so a failed foreground call leaves the service running as
	 * before.
	 */
	void invokeMethod(Method method, Object[] args) {
		try {
			method.invoke(this, args);
		}
		catch (InvocationTargetException e) {}
		catch (IllegalAccessException e) {}
	}

	/**
	 * From Honeycomb on, rebuilds the whole notification from notifBuilder, so fields set on the
	 * old notif object other than the icon do not carry over. Before Honeycomb, it calls the
	 * removed setLatestEventInfo through reflection.
	 */
	private void notifSetLatestEventInfo(Context context, CharSequence contentTitle, CharSequence contentText, PendingIntent contentIntent) {
		if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			notifBuilder.setContentTitle(contentTitle);
			notifBuilder.setContentText(contentText);
			notifBuilder.setContentIntent(contentIntent);
			// The icon comes from notif, so callers set notif.icon first.
			notifBuilder.setSmallIcon(notif.icon);
			notifBuilder.setOngoing(false);
			notifBuilder.setOnlyAlertOnce(true);
			notifBuilder.setSound(null);
			if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				notifBuilder.setPriority(Notification.PRIORITY_MIN);
			}
			if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
				notifBuilder.setLocalOnly(true);
				notifBuilder.setGroup(getString(R.string.app_name) + " status");
				notifBuilder.setGroupSummary(false);
				if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.O) {
					notifBuilder.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				notifBuilder.setCategory(Notification.CATEGORY_STATUS);
				notifBuilder.setVisibility(Notification.VISIBILITY_SECRET);
			}
			// The new object replaces notif, and later notifyWrapper calls compare against it.
			notif = notifBuilder.getNotification();
		}
		else {
			try {
				Method setLatestEventInfo = (notif.getClass()).getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
				setLatestEventInfo.invoke(notif, this, contentTitle, contentText, contentIntent);
			}
			catch (NoSuchMethodException e) {}
			catch (IllegalAccessException e) {}
			catch (IllegalArgumentException e) {}
			catch (InvocationTargetException e) {}
		}
	}

	/**
	 * Prefers startForeground. Otherwise it sets the old foreground flag if available and posts
	 * the notification through notifyWrapper.
	 */
	void startForegroundCompat(int id, Notification notification) {
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			invokeMethod(mStartForeground, mStartForegroundArgs);
		}
		else {
			if (mSetForeground != null) {
				mSetForegroundArgs[0] = Boolean.TRUE;
				invokeMethod(mSetForeground, mSetForegroundArgs);
			}
			notifyWrapper(id, notification);
		}
	}

	/**
	 * Passing true to stopForeground also removes the notification; the fallback cancels it by id.
	 */
	void stopForegroundCompat(int id) {
		if (mStopForeground != null) {
			mStopForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mStopForeground, mStopForegroundArgs);
		}
		else {
			notificationManager.cancel(id);
			if (mSetForeground != null) {
				mSetForegroundArgs[0] = Boolean.FALSE;
				invokeMethod(mSetForeground, mSetForegroundArgs);
			}
		}
	}

	/**
	 * Debounced by 100 ms; the notification is refreshed once forms is up.
	 */
	BroadcastReceiver packageChangedReceiver = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) {
		mHandler.postDelayed(package_changed_runnable, 100);
	}};

	private Runnable package_changed_runnable = new Runnable() { public void run() {
		if (forms)
			update_notif();
	}};

	IntentFilter packageChangedFilter;

	/**
	 * The broadcast carries the new ringer mode; vibration restarts or stops to match.
	 */
	BroadcastReceiver ringerChangedReceiver = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) {
		ringerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
		updateVibrator();
	}};

	IntentFilter ringerChangedFilter;

	IntentFilter screenOnOffFilter;

	/**
	 * Splits headset broadcasts into connection and audio changes; missing state extras come in as
	 * -1.
	 */
	BroadcastReceiver bluetoothHeadsetReceiver = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) {
		Parcelable device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		int new_state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
		int old_state = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
		if (intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED))
			onBluetoothConnectionChange(device, new_state, old_state);
		else if (intent.getAction().equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED))
			onBluetoothAudioChange(device, new_state, old_state);
	}};

	IntentFilter bluetoothHeadsetFilter;

	/**
	 * Binding is not supported; clients interact through start intents and static methods.
	 */
	@Override public IBinder onBind(Intent intent) {
		return null;
	}

	public void onPermissionGranted() {
	}

	/**
	 * Covers releases that call onStart instead of onStartCommand; both route to handleCommand.
	 */
	@Override public void onStart(Intent intent, int startId) {
		handleCommand(intent);
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// Sticky restart redelivers a null intent, which handleCommand ignores.
		return START_STICKY;
	}

	/**
	 * Commands received before forms was up, held for forms_create.
	 */
	private String commands;

	/**
	 * Accepts commands from the custom commands scheme or from an http URL with that host. It also
	 * takes Firebase token and message extras, and notification action intents built by
	 * PrepareLocalNotification.
	 */
	private void handleCommand(Intent intent) {
		if (intent != null) {
			// The scheme-specific part is URL-decoded as UTF-8; malformed input yields an empty
			// command string.
			if (intent.getData() != null && intent.getData().getScheme() != null && intent.getData().getScheme().equals("com.pridebex.commands")) {
				try {
					commands = URLDecoder.decode(intent.getData().getEncodedSchemeSpecificPart().replace('+', ' '), "UTF-8");
				} catch (IllegalArgumentException e) {
					trc("handleCommand IllegalArgumentException");
					commands = null;
				} catch (UnsupportedEncodingException e) {
					trc("handleCommand UnsupportedEncodingException");
					commands = null;
				}
				// A decode failure still produces an empty command, so the native side sees that a
				// command arrived.
				if (commands == null) {
					commands = "";
				}
				// Commands go out at once when forms is up, otherwise they wait in commands for
				// forms_create.
				if (forms) {
					forms_event_commands(commands);
					commands = null;
				}
			}
			else if (intent.getData() != null && intent.getData().getScheme() != null && intent.getData().getScheme().equals("http") && intent.getData().getSchemeSpecificPart().startsWith("//com.pridebex.commands")) {
				try {
					// Drops the "//" host prefix and its colon before decoding, so the http form
					// yields the same command text as the custom scheme.
					commands = URLDecoder.decode(intent.getData().getEncodedSchemeSpecificPart().substring("//com.pridebex.commands:".length()).replace('+', ' '), "UTF-8");
				} catch (IllegalArgumentException e) {
					trc("handleCommand IllegalArgumentException");
					commands = null;
				} catch (UnsupportedEncodingException e) {
					trc("handleCommand UnsupportedEncodingException");
					commands = null;
				}
				if (commands == null) {
					commands = "";
				}
				if (forms) {
					forms_event_commands(commands);
					commands = null;
				}
			}
			else {
				// Firebase result extras: a non-empty result is logged as an error, and token and
				// message are forwarded when present.
				String result = intent.getStringExtra("GcmInstanceIDResult");
				if (result != null) {
					if (!result.equals("")) {
						trc("handleCommand GcmError " + result);
					}
					gcmToken = intent.getStringExtra("GcmInstanceIDToken");
					if (gcmToken != null) {
						trc("handleCommand GcmToken");
						if (webserver_started)
							forms_event_push_token(gcmToken);
					}
					gcmMessage = intent.getStringExtra("GcmMessageReceived");
					if (gcmMessage != null) {
						trc("handleCommand GcmMessage \"" + gcmMessage + "\"");
						forms_event_push_notification(gcmMessage);
						gcmMessage = null;
					}
				}
				// Notification taps and buttons arrive with a ref and an action name, forwarded as
				// one event with the action and the ref.
				String notificationRef = intent.getStringExtra("NotificationRef");
				if (notificationRef != null) {
					String notificationAction = intent.getStringExtra("NotificationAction");
					if (notificationAction != null) {
						enqueueEvent(1, new Object[]{notificationAction, notificationRef});
					}
				}
			}
		}
	}

	/**
	 * Synchronized with notifyWrapper, so no notification is posted after instance is cleared
	 * here. It tears down receivers, listeners, Bluetooth proxies, the call-log observer and
	 * native state, then restarts or ends the process depending on how shutdown was reached.
	 */
	@Override public synchronized void onDestroy() {
		instance = null;
		forms = false;
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onServiceDestroyed();
		cancelAllLocalNotifications();
		unregisterReceiver(ringerChangedReceiver);
		unregisterReceiver(packageChangedReceiver);
		unregisterReceiver(screenOnOffReceiver);
		unregisterReceiver(bluetoothHeadsetReceiver);
		// The dial intent component is enabled only while registered, so it is disabled here when
		// registered.
		if (registrationStateUp)
			getPackageManager().setComponentEnabledSetting(dial_intent_activity_component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		if (bluetoothHeadsetProxy != null) {
			BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadsetProxy);
		}
		if (bluetoothA2dpProxy != null) {
			BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, bluetoothA2dpProxy);
		}
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		if (phonelist_content_observer != null)
			getContentResolver().unregisterContentObserver(phonelist_content_observer);
		if (phonelist_cursor != null) {
			phonelist_cursor.close();
			phonelist_cursor = null;
		}
		mHandler.removeCallbacks(poll_thread_runnable);
		doShutdown();
		alarmManager.cancel(timerPendingIntent);
		// Removing the tag marks this run as having reached onDestroy, so the next start writes a
		// start log rather than a crash log.
		File codepath_file = new File(getFilesDir() + "/" + CODEPATH_FILE_NAME);
		codepath_file.delete();
		super.onDestroy();
		// Neither a requested nor an idle shutdown means the service was destroyed otherwise, so a
		// restart broadcast is scheduled.
		if (!isShutdown && !isIdleShutdown)
			scheduleResetAlarm();
		// An idle shutdown keeps the process; any other destroy ends it, leaving no native state
		// behind.
		if (!isIdleShutdown)
			System.exit(0);
	}

	/**
	 * Sends the reset broadcast one second of elapsed real time from now, waking the device if
	 * needed.
	 */
	public void scheduleResetAlarm() {
		Intent myIntent = new Intent(resetAlarmIntent);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, myIntent, 0);
		long alarmTimeout = SystemClock.elapsedRealtime() + 1000;
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTimeout, pendingIntent);
	}

	/**
	 * One-second poll of Wi-Fi, battery and headset, started by forms_create and removed in
	 * onDestroy.
	 */
	private Runnable poll_thread_runnable = new Runnable() { public void run() {
		pollWifiInfo();
		pollBattery();
		pollHeadset();
		mHandler.postDelayed(poll_thread_runnable, 1000);
	}};

	/**
	 * Holds choosingDialer true for 3 seconds.
	 */
	public void choosingDialerNow() {
		choosingDialer = true;
		mHandler.postDelayed(choosing_dialer_runnable, 3000);
	}

	private Runnable choosing_dialer_runnable = new Runnable() { public void run() {
		choosingDialer = false;
	}};

	/**
	 * Marks a GSM dial in progress, which disables the dial intent component so the call is not
	 * routed back into this app. It then starts the cellular call. The flag clears after 10
	 * seconds or on the first non-idle call state.
	 */
	public void dialDirectGSM(String numberString) {
		boolean prev_enable_dial_intent = enable_dial_intent();
		dialingGSM = true;
		if (enable_dial_intent() ^ prev_enable_dial_intent)
			update_dial_intent_enabled();
		final Uri number = Uri.parse("tel:" + numberString);
		final Intent dial = new Intent(Intent.ACTION_CALL, number).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(dial);
		// Fallback in case no call state change arrives, such as when the dial is cancelled.
		mHandler.postDelayed(dialing_gsm_runnable, 10000);
	}

	private Runnable dialing_gsm_runnable = new Runnable() { public void run() {
		boolean prev_enable_dial_intent = enable_dial_intent();
		dialingGSM = false;
		if (enable_dial_intent() ^ prev_enable_dial_intent)
			update_dial_intent_enabled();
	}};

	/**
	 * Places a cellular call by the configured method. Method 2 asks the PBX to call back when
	 * registered, method 1 calls through the mobility number, and anything else dials directly.
	 * Nothing is done without an activity, with an empty number or while a GSM dial is in
	 * progress.
	 */
	public void dialGSM(String numberString, String numberStringPBX) {
		if (PhoneAndroidActivity.instance() != null) {
			if (!numberString.equals("") && !dialingGSM) {
				// When not registered, both methods dial "mobility,pbxnumber" directly instead of
				// signalling the PBX.
				if (gsm_call_method == 2) {
					if (registrationStateUp) {
						StringBuilder sb = new StringBuilder(1024);
						XmlIo xml_io = new XmlIo();
						int tagId = xml_io.add_tag(XmlIo.NO_PARENT, "callback");
						xml_io.add_attrib(tagId, "num", numberStringPBX);
						if (mobility_device_id != null && !mobility_device_id.equals(""))
							xml_io.add_attrib(tagId, "hw", mobility_device_id);
						xml_io.encode_to_string(0, sb);
						forms_event_pbx_pridebex_data_mobility(sb.toString());
						if (PhoneAndroidActivity.instance() != null) {
						}
					}
					else {
						dialDirectGSM(mobility_phone_number + "," + numberStringPBX);
					}
				}
				else if (gsm_call_method == 1 && mobility_phone_number != null && !mobility_phone_number.equals("")) {
					// Method 1 requires a mobility number: the PBX learns the target first, then
					// the mobility number is dialed.
					if (registrationStateUp) {
						StringBuilder sb = new StringBuilder(1024);
						XmlIo xml_io = new XmlIo();
						int tagId = xml_io.add_tag(XmlIo.NO_PARENT, "callthru");
						xml_io.add_attrib(tagId, "num", numberStringPBX);
						if (mobility_device_id != null && !mobility_device_id.equals(""))
							xml_io.add_attrib(tagId, "hw", mobility_device_id);
						xml_io.encode_to_string(0, sb);
						forms_event_pbx_pridebex_data_mobility(sb.toString());
						dialDirectGSM(mobility_phone_number);
					}
					else {
						dialDirectGSM(mobility_phone_number + "," + numberStringPBX);
					}
				}
				else {
					// Also taken when method 1 has no mobility number configured.
					dialDirectGSM(numberString);
				}
			}
		}
	}

	/**
	 * Normalizes a number to international form using the dial location. With cc 49, ntp 0 and itp
	 * 00, "0044201234" becomes "+44201234" and "0301234" becomes "+49301234". The international
	 * prefix is tried first, since it usually starts with the national one.
	 */
	public String contactNumber(String displayNumber) {
		String number = PhoneNumberUtils.stripSeparators(displayNumber);
		// With an empty national prefix, every number without "+" gets "+cc" prepended. Country
		// code 39 keeps the national prefix digits after the country code.
		if (!number.startsWith("+") && dial_location_country_code != null && dial_location_country_code.length() != 0 && dial_location_national_prefix != null && dial_location_international_prefix != null) {
			if (dial_location_international_prefix.length() != 0 && number.startsWith(dial_location_international_prefix))
				number = "+" + number.substring(dial_location_international_prefix.length());
			else if (number.startsWith(dial_location_national_prefix))
				if (dial_location_country_code.equals("39"))
					number = "+" + dial_location_country_code + number;
				else
					number = "+" + dial_location_country_code + number.substring(dial_location_national_prefix.length());
		}
		return number;
	}

	/**
	 * True if the normalized number starts with any comma-separated subscriber number from the
	 * "pbx" argument, each rewritten to "+" form by the same prefix rules as contactNumber.
	 */
	public boolean callIsInternal(String number) {
		if (dial_location_country_code != null && dial_location_country_code.length() != 0 && dial_location_national_prefix != null && dial_location_international_prefix != null && dial_location_subscriber_numbers != null && dial_location_subscriber_numbers.length() != 0) {
			String[] msns = dial_location_subscriber_numbers.split("\\,");
			for (int msn = 0; msn < msns.length; msn++) {
				// For example, cc 49, ntp 0, area 30 and msn "123": "+4930123..." matches via "+"
				// + cc + area + msn.
				if (dial_location_international_prefix.length() != 0 && msns[msn].startsWith(dial_location_international_prefix)) {
					if (number.startsWith("+" + msns[msn].substring(dial_location_international_prefix.length()))) {
						return true;
					}
				}
				else if (dial_location_national_prefix.length() != 0 && msns[msn].startsWith(dial_location_national_prefix)) {
					if (number.startsWith("+" + dial_location_country_code + msns[msn]) || number.startsWith("+" + dial_location_country_code + msns[msn].substring(dial_location_national_prefix.length()))) {
						return true;
					}
				}
				else if (!msns[msn].startsWith("+") && (dial_location_country_code.length() != 0 || dial_location_area_code.length() != 0)) {
						if (number.startsWith("+" + dial_location_country_code + (dial_location_area_code != null ? dial_location_area_code : "") + msns[msn]) || number.startsWith("+" + dial_location_country_code + dial_location_national_prefix + (dial_location_area_code != null ? dial_location_area_code : "") + msns[msn])) {
							return true;
						}
				}
				else if (number.startsWith(msns[msn])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Routes a dial: emergency or three-digit N11 numbers (NANP locales) go straight to GSM,
	 * "sip:" addresses to SIP, and everything else to GSM or VoIP according to gsm_use and the
	 * current network.
	 */
	public void dialContact(String displayNumber) {
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// For example, "911" in a US locale has length 3 with '1' at both positions 1 and 2, so it
		// is dialed over GSM even if emergency detection misses it.
		if (PhoneNumberUtils.isEmergencyNumber(displayNumber) || (displayNumber.length() == 3 && PhoneNumberUtils.getFormatTypeForLocale(Locale.getDefault()) == PhoneNumberUtils.FORMAT_NANP && displayNumber.charAt(1) == '1' && displayNumber.charAt(2) == '1')) {
			dialDirectGSM(displayNumber);
		}
		else if (displayNumber.startsWith("sip:")) {
			forms_event_dial_sip(displayNumber);
		}
		else {
			String number = contactNumber(displayNumber);
			// With a GSM call method and registration, the VoIP branches below are used, and
			// dialGSM applies the method later.
			boolean gsm_call_with_sip_login = gsm_call_method != 0 && registrationStateUp;
			// GSM is used for gsm_use 3 always, for 2 on external numbers longer than the internal
			// length, for 4 off Wi-Fi-like networks, and for any non-zero gsm_use when not
			// registered.
			if (!gsm_call_with_sip_login && (gsm_use == 3 || (gsm_use == 2 && displayNumber.length() > dial_location_internal_length && !callIsInternal(number)) || (gsm_use == 4 && (networkInfo == null || (networkInfo.getType() != ConnectivityManager.TYPE_WIFI && networkInfo.getType() != ConnectivityManager.TYPE_WIMAX && networkInfo.getType() != ConnectivityManager.TYPE_BLUETOOTH && networkInfo.getType() != ConnectivityManager.TYPE_ETHERNET))) || (gsm_use != 0 && !registrationStateUp))) {
				dialDirectGSM(displayNumber);
			}
			else if (number.startsWith("+")) {
				transferToNormalizedNumber = false;
				dialNormalizedNumber(number);
			}
			else {
				// Numbers still without "+" go to the activity as entered after separator
				// stripping; this branch relies on the activity existing.
				final PhoneAndroidActivity consumer = PhoneAndroidActivity.instance();
				consumer.dialNumber(number);
			}
		}
	}

	/**
	 * Same normalization as dialContact but transfers instead of dialing; the flag tells
	 * dialNumber which to do.
	 */
	public void transferToContact(String displayNumber) {
		String number = contactNumber(displayNumber);
		if (number.startsWith("+")) {
			transferToNormalizedNumber = true;
			dialNormalizedNumber(number);
		}
		else {
			final PhoneAndroidActivity consumer = PhoneAndroidActivity.instance();
			consumer.transferToNumber(number);
		}
	}

	/**
	 * Single hook through which normalized numbers reach dialNumber.
	 */
	public void dialNormalizedNumber(String number) {
		dialNumber(number);
	}

	/**
	 * Transfers or dials through the activity per transferToNormalizedNumber; dropped when no
	 * activity exists.
	 */
	public void dialNumber(String number) {
		final PhoneAndroidActivity consumer = PhoneAndroidActivity.instance();
		if (consumer != null) {
			if (transferToNormalizedNumber)
				consumer.transferToNumber(number);
			else
				consumer.dialNumber(number);
		}
	}

	/**
	 * Native entry points. The library implements them and is handed this service and its handler
	 * through setThis.
	 */
	public static native void timerExpiry();

	public static native void dequeueAsync();
	/**
	 * cmd selects the event kind: 0 carries trace text, 1 a name/value pair, 4..8 call-log import
	 * and change events, as used in this class.
	 */
	public static native void enqueueEvent(int cmd, Object[] args);
	public static native void setThis(PhoneAndroidService instance, Context context, byte[] dynOpenSLES, Handler handler, Runnable runnable, String tunes, String tones, String exceptionXml);
	public static native byte[] getDynOpenSLES();
	public static native void doShutdown();
	public static native int prepareCameraImage(int width, int height, byte[] data, byte[] dst, int previewImageFormat, int encoderColorFormat, int rotation, boolean blankOut);

	/**
	 * Call-log changes made by others trigger event 8 for the native side to re-import, once forms
	 * is up.
	 */
	private class PhonelistContentObserver extends ContentObserver {
		PhonelistContentObserver(Handler handler) {
			super(handler);
		}

		@Override public void onChange(boolean selfChange) {
			if (!selfChange && forms)
				enqueueEvent(8, new Object[]{0});
		}
	}

	/**
	 * Rows sent per import call before control returns to the native side.
	 */
	private static final int phonelist_import_chunk_size = 100;

	/**
	 * Sends up to 100 rows from phonelist_cursor (the cursor parameter is not read), then reports
	 * whether more remain. The cursor must already sit on the first row to send.
	 */
	public void forms_event_phonelist_import(Cursor cursor, boolean moreToRead) {
		int i = 0;
		while (i < phonelist_import_chunk_size && moreToRead) {
			// Type 3 (missed) maps to 2, 1 (incoming) to 1, anything else to 16. The date goes
			// from milliseconds to seconds. The unread flag comes from IS_READ on Ice Cream
			// Sandwich and later, and from NEW before.
			enqueueEvent(4, new Object[]{
				0,
				phonelist_cursor.getInt(phonelist_type_column) == 3 ? 2 : (phonelist_cursor.getInt(phonelist_type_column) == 1 ? 1 : 16),
				(int)(phonelist_cursor.getLong(phonelist_date_column) / 1000),
				phonelist_cursor.getString(phonelist_number_column) != null ? contactNumber(phonelist_cursor.getString(phonelist_number_column)) : "",
				(int)phonelist_cursor.getLong(phonelist_duration_column),
				phonelist_cursor.getString(phonelist_cached_name_column),
				Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? (phonelist_cursor.getInt(phonelist_is_read_column) == 0) : (phonelist_cursor.getInt(phonelist_is_new_column) != 0)
			});
			i ++;
			// The first 99 rows advance the cursor. After the 100th, it only peeks with isLast,
			// leaving the move to the next forms_phonelist_import call.
			moreToRead = i < phonelist_import_chunk_size ? phonelist_cursor.moveToNext() : !phonelist_cursor.isLast();
		}
		// Event 5 with 1 means more rows remain, and 0 means the import is complete and the cursor
		// is closed.
		enqueueEvent(5, new Object[]{0, moreToRead ? 1 : 0});
		if (!moreToRead) {
			phonelist_cursor.close();
			phonelist_cursor = null;
		}
	}

	/**
	 * The first call opens a call-log cursor newest-first and answers with event 5 and -1. Each
	 * later call moves to the next row and sends a chunk, or reports completion if no rows remain.
	 */
	public void forms_phonelist_import(int obj_id, boolean first) {
		if (first) {
			if (phonelist_cursor != null)
				phonelist_cursor.close();
			// Any earlier cursor is closed first, so restarting an import does not leak it.
			phonelist_cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC");
			phonelist_number_column = phonelist_cursor.getColumnIndex(CallLog.Calls.NUMBER);
			phonelist_date_column = phonelist_cursor.getColumnIndex(CallLog.Calls.DATE);
			phonelist_duration_column = phonelist_cursor.getColumnIndex(CallLog.Calls.DURATION);
			phonelist_type_column = phonelist_cursor.getColumnIndex(CallLog.Calls.TYPE);
			phonelist_is_read_column = phonelist_cursor.getColumnIndex(CallLog.Calls.IS_READ);
			phonelist_is_new_column = phonelist_cursor.getColumnIndex(CallLog.Calls.NEW);
			phonelist_cached_name_column = phonelist_cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
			// The observer is registered once per service and kept for later imports; onDestroy
			// unregisters it.
			if (phonelist_content_observer == null) {
				phonelist_content_observer = new PhonelistContentObserver(mHandler);
				getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, phonelist_content_observer);
			}
			enqueueEvent(5, new Object[]{0, -1});
		}
		else {
			if (phonelist_cursor.moveToNext())
				forms_event_phonelist_import(phonelist_cursor, true);
			else
				forms_event_phonelist_import(phonelist_cursor, false);
		}
	}

	/**
	 * Looks up a contact name three ways: the number as given, then its international-prefix form,
	 * then its national form. The last two apply only to "+" numbers when a dial location is set.
	 * It returns null if none match.
	 */
	public String getContactDisplayNameByNumber(String number) {
		String name = null;
		if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ECLAIR) {
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			ContentResolver contentResolver = getContentResolver();
			Cursor contactLookup = null;
			try {
				// An invalid lookup URI throws IllegalArgumentException, which leaves
				// contactLookup null and the name unset.
				contactLookup = contentResolver.query(uri, new String[] {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
			}
			catch (java.lang.IllegalArgumentException e) {}
			try {
				if (contactLookup != null && contactLookup.getCount() > 0) {
					contactLookup.moveToNext();
					name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
				}
			}
			finally {
				if (contactLookup != null) {
					contactLookup.close();
				}
			}
			if (name == null && dial_location_country_code != null && dial_location_country_code.length() != 0 && dial_location_national_prefix != null && dial_location_international_prefix != null && number.startsWith("+")) {
				if (dial_location_international_prefix.length() != 0) {
					// For example, with itp 00, "+49301234" is looked up as "0049301234".
					uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(dial_location_international_prefix + number.substring(1)));
					contactLookup = contentResolver.query(uri, new String[] {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
					try {
						if (contactLookup != null && contactLookup.getCount() > 0) {
							contactLookup.moveToNext();
							name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
						}
					}
					finally {
						if (contactLookup != null) {
							contactLookup.close();
						}
					}
				}
				if (name == null) {
					if (number.startsWith("+" + dial_location_country_code)) {
						// For a number in the home country, the country code is replaced by the
						// national prefix unless the rest already starts with it. With cc 49 and
						// ntp 0, "+49301234" is looked up as "0301234".
						uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode((number.substring(1 + dial_location_country_code.length())).startsWith(dial_location_national_prefix) ? (number.substring(1 + dial_location_country_code.length())) : (dial_location_national_prefix + number.substring(1 + dial_location_country_code.length()))));
						contactLookup = contentResolver.query(uri, new String[] {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
						try {
							if (contactLookup != null && contactLookup.getCount() > 0) {
								contactLookup.moveToNext();
								name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
							}
						}
						finally {
							if (contactLookup != null) {
								contactLookup.close();
							}
						}
					}
				}
			}
		}
		return name;
	}

	public void forms_phonelist_export(int obj_id, int call_type, int call_time, String number, int call_duration, String new_name, boolean is_new) {
	}

	/**
	 * Answers a call-log loop request with event 6 and 0, without touching the call log.
	 */
	public void forms_phonelist_loop(int obj_id) {
		enqueueEvent(6, new Object[]{0});
	}

	public void forms_phonelist_delete(int obj_id, int call_type, int call_time, String number) {
	}

	public void forms_phonelist_delete_list(int obj_id, int call_type, int call_time, String number, int type_mask) {
	}
}
