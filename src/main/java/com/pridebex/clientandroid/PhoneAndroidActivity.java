/*
 * Hosts a WebView front end, loaded from a local web server run by PhoneAndroidService, and
 * mirrors that service's call state onto the phone's screen, keyguard, wake locks, proximity
 * sensor and media-button routing. The service calls the public on* methods, which usually post a
 * Runnable to mHandler so the work runs on the thread that created the activity. Hook, headset,
 * speakerphone and presentation flags live on PhoneAndroidService.instance(), and many methods
 * here both read and change them. Proximity handling is static and shared by every registered
 * activity. Startup runs in a fixed order: onCreate builds the wake locks, starts the service and
 * checks permissions, then onPermissionGranted publishes the static instance and copies the
 * service's current state into the activity.
 */
package com.pridebex.clientandroid;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.security.KeyChain;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PhoneAndroidActivity extends Activity {

	/**
	 * Intent action and extra keys for the contacts app, used only by on_new_contact to open a
	 * "show or create contact" screen with creation forced on.
	 */
	private static final String ACTION_SHOW_OR_CREATE_CONTACT = "com.android.contacts.action.SHOW_OR_CREATE_CONTACT";
	private static final String EXTRA_FORCE_CREATE = "com.android.contacts.action.FORCE_CREATE";
	private static final String EXTRA_CREATE_DESCRIPTION = "com.android.contacts.action.CREATE_DESCRIPTION";
	private static final String INSERT_NAME = "name";

	/**
	 * Request code for file-chooser results; onActivityResult sends it to whichever upload
	 * callback, single or multiple, is pending.
	 */
	private static final int ACTIVITY_RESULT_UPLOAD_FILE = 1;
	/**
	 * Request code for the certificate install screen started from onReceivedSslError; its result
	 * decides whether the stored SslErrorHandler proceeds or cancels.
	 */
	private static final int ACTIVITY_RESULT_INSTALL_LOCALHOST_CA = 2;

	/**
	 * Found by reflection in the static initializer, once per class load; they stay null if the
	 * lookup fails, and registerRemoteControl then registers only the broadcast receiver.
	 */
	private static Method mRegisterMediaButtonEventReceiver;
	private static Method mUnregisterMediaButtonEventReceiver;

    /**
     * Name of a file under getFilesDir() that onCreate rewrites on each launch with the full
     * required-permission list, one name per line, so the next launch can tell which permissions
     * are newly required.
     */
    public static final String PERMISSIONS_FILE_NAME = "phone_permissions.tag";

	/**
	 * Set in onPermissionGranted and cleared in onDestroy, so instance() returns null before
	 * permissions are handled; the sensor listener and key handlers check membership against it.
	 */
	static PhoneAndroidActivity instance;
	/**
	 * True between onPermissionGranted or onResume and onPause or onDestroy.
	 */
	public boolean activityStateActive;
	/**
	 * Copied from KeyguardManager.inKeyguardRestrictedInputMode when a call presentation starts;
	 * cleared once the keyguard is gone or when nothing is left to display.
	 */
	public boolean restrictedUse;
	/**
	 * Cached copy of the service's calls_to_display(); update_calls_to_display refreshes it only
	 * when the value flips, and while it is true the window is kept in front of the keyguard.
	 */
	private boolean callsToDisplay;
	private boolean messagesToDisplay;
	/**
	 * Result of needs_locked_presentation at presentation start; reset to false when the user
	 * unlocks or a handset, speaker or headset path takes over.
	 */
	public boolean lockedPresentation;
	/**
	 * Local guard so the one-time setup in callPresentationStartRunnable (wake lock, media
	 * buttons, keyguard flags) runs once per presentation until callPresentationEndRunnable clears
	 * it.
	 */
	private boolean callPresentation;
	/**
	 * Pairs communicationWakeLock acquire and release, so repeated start or end calls do not stack
	 * or underflow the partial wake lock.
	 */
	private boolean communicationUp;
	/**
	 * DER bytes decoded from the service's Base64 cert_string in on_webserver_started;
	 * serverCertificateAccepted accepts a server certificate equal to this one without further
	 * checks.
	 */
	private byte[] pinnedCertBytes;
	/**
	 * webview_started guards the one-time WebView setup; webview_paused tracks whether
	 * update_pause_webview has paused its timers.
	 */
	private boolean webview_started;
	private boolean webview_paused;
	/**
	 * Both are in seconds: onPauseTimestamp is set in onCreate and onPause, and onResume stores
	 * the gap since then in webviewPauseDuration, which on_webserver_started compares against 299.
	 */
	public Long webviewPauseDuration;
	public Long onPauseTimestamp;
	/**
	 * presentationWakeLock wakes the screen bright for timed holds; communicationWakeLock keeps
	 * the CPU on during communication; dimmed and bright locks are the two choices for
	 * chargingWakeLock.
	 */
	private PowerManager powerManager;
	private PowerManager.WakeLock brightWakeLock;
	private PowerManager.WakeLock dimmedWakeLock;
	private PowerManager.WakeLock presentationWakeLock;
	/**
	 * Points at brightWakeLock, dimmedWakeLock or null according to display_on_if_charging; it is
	 * an alias, so releasing it releases the shared lock object.
	 */
	private PowerManager.WakeLock chargingWakeLock;
	private PowerManager.WakeLock communicationWakeLock;
	/**
	 * Shorter screen side in pixels, computed in onCreate.
	 */
	private int smallestScreenWidthPx;
	/**
	 * Application locale captured in onCreate on Android N and later; fixLocale puts it back
	 * whenever resources drift to another locale.
	 */
	private Locale mBackedUpLocale = null;
	public boolean log_browser;
	/**
	 * Shared by all instances: fullScreenPadding is the top padding applied when FLAG_FULLSCREEN
	 * is set, statusBarHidden records the last setStatusBarAppearance request, isFullScreen
	 * records whether proximity has forced fullscreen.
	 */
	public static int fullScreenPadding;
	public static boolean statusBarHidden;
	public static boolean isFullScreen;

	// Runtime permissions (used since Android 6)
	private static final int REQUEST_PERMISSIONS_CODE = 1;
	/**
	 * Requested all at once when any entry is refused and was not in the saved list from the
	 * previous launch.
	 */
	public static final String[] requiredPermissionsTable = {
			"android.permission.RECORD_AUDIO",
			"android.permission.MODIFY_AUDIO_SETTINGS",
			"android.permission.INTERNET",
			"android.permission.ACCESS_NETWORK_STATE",
			"android.permission.CHANGE_WIFI_MULTICAST_STATE",
			"android.permission.ACCESS_WIFI_STATE",
			"android.permission.WAKE_LOCK",
			"android.permission.RECEIVE_BOOT_COMPLETED",
			"android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.VIBRATE",
			"android.permission.BLUETOOTH",
			"android.permission.BROADCAST_STICKY",
			"android.permission.READ_CONTACTS",
			"android.permission.WRITE_CONTACTS",
			"android.permission.READ_LOGS",
			"android.permission.READ_PHONE_STATE",
			"android.permission.CALL_PHONE",
			"android.permission.FOREGROUND_SERVICE",
			"android.permission.CAMERA",
			"android.permission.READ_CALL_LOG",
	};

	/**
	 * Receives ACTION_MEDIA_BUTTON broadcasts; remoteControlResponder names the same class for the
	 * AudioManager reflection calls, and the boolean keeps register and unregister paired.
	 */
	private RemoteControlReceiver remoteControlReceiver = new RemoteControlReceiver();
	private ComponentName remoteControlResponder;
	private boolean remoteControlReceiverRegistered;
	private AudioManager audioManager;

	/**
	 * Last near or far reading, or a simulated one when the device has no proximity sensor; every
	 * proximity method keys off this flag.
	 */
	public static boolean sLastProximitySensorValueNearby;
	/**
	 * Activities that currently want proximity blanking; the sensor listener is registered when
	 * the first one joins an empty pair of sets.
	 */
	public static Set<Activity> sProximityDependentActivities = new HashSet<Activity>();
	/**
	 * Activities stopped while the reading was near; they keep the blanked window until the next
	 * far reading, then are restored and removed.
	 */
	private static Set<Activity> sProximityStoppedActivities = new HashSet<Activity>();
	private static Sensor sProximitySensor;
	/**
	 * One listener shared by all activities; it turns each valid reading into a near or far flag
	 * and pushes it to the registered activities.
	 */
	private static SensorEventListener sProximitySensorListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Make sure we have a valid sensor event. On some phones this
			// will be called before everything is set up.
			if (event.timestamp != 0l && instance() != null) {
				// Set before proximityNearbyChanged runs, because that method and every window
				// update read the static flag, not the event.
				sLastProximitySensorValueNearby = isProximitySensorNearby(event);
				proximityNearbyChanged();
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	/**
	 * Created in onCreate on the activity's thread; every Runnable below is posted here, so
	 * service callbacks from other threads touch the window and wake locks on that thread.
	 */
	private Handler mHandler;
	/**
	 * Kept so on_webserver_started can restore WebView history instead of loading url_to_load
	 * afresh.
	 */
	private Bundle savedInstanceState;
	private Configuration config;
	/**
	 * At most one pending callback of each kind; onActivityResult answers and clears it, and a new
	 * chooser request replaces an unanswered one.
	 */
	private ValueCallback<Uri> value_callback_upload_file = null;
	private ValueCallback<Uri[]> value_callback_upload_files = null;
	/**
	 * Held while the certificate install screen is open; non-null sslErrorHandler also stops
	 * onReceivedSslError from opening a second install screen.
	 */
	private SslErrorHandler sslErrorHandler = null;
	private SslError sslError = null;

	/**
	 * Watches the navigation bar; mLastSystemUiVisibility holds the previous flags so only a
	 * hidden-to-shown change counts as a touch.
	 */
	View.OnSystemUiVisibilityChangeListener systemUiVisibilityChangeListener;
	int mLastSystemUiVisibility;

	/**
	 * Installs the crash handler once per process; the instanceof check keeps a recreated activity
	 * from wrapping or replacing an already installed one.
	 */
	public PhoneAndroidActivity() {
		Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (!(currentHandler instanceof MyUncaughtExceptionHandler))
			Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
	}

	/**
	 * Forwards a trace line to the service as event type 0; the message is dropped when the
	 * service is not ready.
	 */
	public void trc(String msg) {
		if (PhoneAndroidService.isReady())
			PhoneAndroidService.enqueueEvent(0, new Object[]{msg});
	}

	public static String getLocalIPAddress() {

		if (Build.VERSION.SDK_INT >= 9) {
			try {
				Enumeration<NetworkInterface> nicList = NetworkInterface.getNetworkInterfaces();
				while (nicList.hasMoreElements()) {
					NetworkInterface nic = nicList.nextElement();
					if (nic.isLoopback()
							|| !nic.isUp())
						continue;

					Enumeration<InetAddress> nicAddrList = nic.getInetAddresses();
					while (nicAddrList.hasMoreElements()) {
						InetAddress nicAddr = nicAddrList.nextElement();

						// only IPv4 addresses pass the cast
						try {
							// An IPv6 address throws ClassCastException here, which the empty
							// catch swallows so the loop moves to the next address.
							Inet4Address address = (Inet4Address)nicAddr;
							return nicAddr.getHostAddress();
						}
						catch (Exception e) {
						}
					}					
				}
			}
			catch (SocketException e) {		
			}
		}
		return "127.0.0.1";
	}

	public static PhoneAndroidActivity instance() {
		return PhoneAndroidActivity.instance;
	}

	static {
		// Runs once when the class loads, before any instance can call registerRemoteControl.
		initializeRemoteControlRegistrationMethods();
	}

	private static void initializeRemoteControlRegistrationMethods() {
		try {
			// Null checks keep a successful lookup from being redone; a NoSuchMethodException
			// leaves the remaining fields null.
			if (mRegisterMediaButtonEventReceiver == null) {
				mRegisterMediaButtonEventReceiver = AudioManager.class
						.getMethod("registerMediaButtonEventReceiver", ComponentName.class);
			}
			if (mUnregisterMediaButtonEventReceiver == null) {
				mUnregisterMediaButtonEventReceiver = AudioManager.class
						.getMethod("unregisterMediaButtonEventReceiver", ComponentName.class);
			}
		} catch (NoSuchMethodException nsme) {
			// Silently fail when running on an OS before FROYO.
		}
	}

	/**
	 * Registers the media-button receiver at the highest filter priority and, when the reflected
	 * method exists, also asks AudioManager to route media buttons to remoteControlResponder; the
	 * flag makes repeated calls do nothing.
	 */
	private void registerRemoteControl() {
		if (!remoteControlReceiverRegistered) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
			filter.setPriority(Integer.MAX_VALUE);
			// audioManager is fetched here and reused by unregisterRemoteControl, so unregister
			// only works after a register has stored it.
			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			registerReceiver(remoteControlReceiver, filter);
			remoteControlReceiverRegistered = true;
			try {
				if (mRegisterMediaButtonEventReceiver != null) {
					mRegisterMediaButtonEventReceiver.invoke(
							audioManager,
							remoteControlResponder);
				}
			}
			catch (InvocationTargetException ite) {
				// Unwraps the reflected call's failure so runtime exceptions and errors surface as
				// themselves; a checked cause is wrapped in RuntimeException.
				Throwable cause = ite.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				}
				else if (cause instanceof Error) {
					throw (Error) cause;
				}
				else {
					throw new RuntimeException(ite);
				}
			}
			catch (IllegalAccessException e) {
			}
		}
	}

	/**
	 * Clears the flag before unregistering, so a failure in the reflected call below cannot leave
	 * the flag claiming a registration.
	 */
	private void unregisterRemoteControl() {
		if (remoteControlReceiverRegistered) {
			remoteControlReceiverRegistered = false;
			unregisterReceiver(remoteControlReceiver);
			try {
				if (mUnregisterMediaButtonEventReceiver != null) {
					mUnregisterMediaButtonEventReceiver.invoke(
							audioManager,
							remoteControlResponder);
				}
			} catch (InvocationTargetException ite) {
				Throwable cause = ite.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				}
				else if (cause instanceof Error) {
					throw (Error) cause;
				}
				else {
					throw new RuntimeException(ite);
				}
			}
			catch (IllegalAccessException e) {
			}
		}
	}

	/**
	 * Each media-button press toggles the hook. Off hook to on hook: speakerphone, mute and both
	 * switch flags are cleared. On hook to off hook: headset routing is chosen when a headset is
	 * enabled. dtmfActive always ends equal to the new hook state, and the proximity and receiver
	 * update runs later on mHandler.
	 */
	public void onRemoteControl(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN && PhoneAndroidService.isReady()) {
			if (PhoneAndroidService.instance().hookstateOffhook) {
				PhoneAndroidService.instance().speakerphoneEnabled = false;
				PhoneAndroidService.instance().microphoneMuted = false;
				if (PhoneAndroidService.instance().headsetSwitched)
					PhoneAndroidService.instance().headsetSwitched = false;
				if (PhoneAndroidService.instance().speakerphoneSwitched)
					PhoneAndroidService.instance().speakerphoneSwitched = false;
				trc("onRemoteControl: ONHOOK");
			}
			else {
				trc("onRemoteControl: OFFHOOK");
				if (PhoneAndroidService.instance().headsetEnabled && !PhoneAndroidService.instance().headsetSwitched) {
					PhoneAndroidService.instance().headsetSwitched = true;
				}
			}
			// Toggled after the branch above, so the branch tests the old state; e.g. on hook with
			// headsetEnabled gives off hook, headsetSwitched true, dtmfActive true.
			PhoneAndroidService.instance().hookstateOffhook = !PhoneAndroidService.instance().hookstateOffhook;
			PhoneAndroidService.instance().dtmfActive = PhoneAndroidService.instance().hookstateOffhook;
			mHandler.post(remoteControlRunnable);
		}
	}

	/**
	 * A locked presentation is needed only when a call is being presented, the phone is not
	 * charging, and the service reports the screen was not already on.
	 */
	private boolean needs_locked_presentation() {
		return PhoneAndroidService.isReady() &&
				PhoneAndroidService.instance().callPresentation && !PhoneAndroidService.instance().powerPlugged
				&& !PhoneAndroidService.instance().screenWasOn();
	}

	/**
	 * Shows the window over the keyguard and dismisses it, except when the service is ready and
	 * its ExternalCallState equals 1, where the flags are left unchanged.
	 */
	public void setInfrontofKeyguard () {
		if (!PhoneAndroidService.isReady() || PhoneAndroidService.instance().ExternalCallState != 1)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}

	/**
	 * Puts any off-hook state back on hook, clears the switch flags, then on the first run of a
	 * presentation wakes the screen for 10 s, registers media buttons, goes over the keyguard and
	 * ends proximity blanking at once for this activity.
	 */
	private Runnable callPresentationStartRunnable = new Runnable() {
		@Override
		public void run() {
			KeyguardManager keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
			// Read before lockedPresentation so check_restricted_use later knows whether the
			// keyguard must be watched.
			restrictedUse = keyguardManager.inKeyguardRestrictedInputMode();

			lockedPresentation = needs_locked_presentation();
			if (PhoneAndroidService.instance().hookstateOffhook) {
				PhoneAndroidService.instance().hookstateOffhook = false;
				PhoneAndroidService.instance().speakerphoneEnabled = false;
				PhoneAndroidService.instance().microphoneMuted = false;
				trc("onCallPresentationStart: ONHOOK");
				PhoneAndroidService.instance().dtmfActive = false;
			}
			PhoneAndroidService.instance().speakerphoneSwitched = false;
			PhoneAndroidService.instance().headsetSwitched = false;
			if (!callPresentation) {
				callPresentation = true;
				presentationWakeLock.acquire(10000);
				registerRemoteControl();
				PhoneAndroidService.instance().dtmfActive = false;
				setInfrontofKeyguard();
				// Passing false keeps this activity in the stopped set if the reading is near; it
				// is restored when the next far reading arrives.
				stopProximitySensorForActivity(PhoneAndroidActivity.instance(), false);
			}
		}
	};

	public void setBehindKeyguard () {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}

	/**
	 * Runs the end of a presentation once per start; the keyguard flags are dropped only when no
	 * calls or messages remain to be shown.
	 */
	private Runnable callPresentationEndRunnable = new Runnable() {
		@Override
		public void run() {
			lockedPresentation = false;
			if (callPresentation) {
				callPresentation = false;
				if (PhoneAndroidService.instance().hookstateOffhook) {
					PhoneAndroidService.instance().headsetSwitched = false;
					PhoneAndroidService.instance().speakerphoneSwitched = false;
					PhoneAndroidService.instance().hookstateOffhook = false;
					PhoneAndroidService.instance().speakerphoneEnabled = false;
					PhoneAndroidService.instance().microphoneMuted = false;
					trc("onCallPresentationEnd: ONHOOK");
					PhoneAndroidService.instance().dtmfActive = false;
				}
				if (!callsToDisplay && !messagesToDisplay)	{
					restrictedUse = false;
					mHandler.removeCallbacks(check_restricted_use_runnable);
					setBehindKeyguard();
				}
				// Also unregisters media buttons when the service is neither off hook nor
				// presenting, because updateProximitySensor covers both.
				updateProximitySensor();
			}
		}
	};

	/**
	 * Returns true while the keyguard is still in restricted input mode. In that case the window
	 * goes behind the keyguard and check_restricted_use_runnable is rescheduled 10 s later to
	 * bring it back in front; once the keyguard is gone the flags are cleared and
	 * update_restricted_use runs.
	 */
	public boolean check_restricted_use() {
		if (restrictedUse) {
			KeyguardManager keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
			if (!keyguardManager.inKeyguardRestrictedInputMode()) {
				lockedPresentation = false;
				restrictedUse = false;
				// Removing before re-posting keeps at most one pending callback.
				mHandler.removeCallbacks(check_restricted_use_runnable);
				update_restricted_use();
			}
			if (restrictedUse) {
				setBehindKeyguard();
				mHandler.removeCallbacks(check_restricted_use_runnable);
				mHandler.postDelayed(check_restricted_use_runnable, 10000l);
			}
		}
		return restrictedUse;
	}

	private Runnable check_restricted_use_runnable = new Runnable() {
		@Override
		public void run() {
			setInfrontofKeyguard();
		}
	};

	/**
	 * Each service callback below only posts its Runnable, so it is safe to call from any thread
	 * once mHandler exists.
	 */
	public void onCallPresentationStart() {
		mHandler.post(callPresentationStartRunnable);
	}

	public void onCallPresentationEnd() {
		mHandler.post(callPresentationEndRunnable);
	}

	/**
	 * Holds the CPU awake with no timeout until onCommunicationEnd or onDestroy releases it.
	 */
	public void onCommunicationStart() {
		if (!communicationUp) {
			communicationUp = true;
			communicationWakeLock.acquire();
		}
	}

	public void onCommunicationEnd() {
		if (communicationUp) {
			communicationUp = false;
			if (communicationWakeLock.isHeld())
				communicationWakeLock.release();
		}
	}

	/**
	 * Switches to handset: presentation ends, an on-hook phone goes off hook with a 10 s bright
	 * wake, and proximity blanking starts because the headset is not in use.
	 */
	private Runnable handsetStartRunnable = new Runnable() {
		@Override
		public void run() {
			callPresentation = false;
			lockedPresentation = false;
			if (!PhoneAndroidService.instance().hookstateOffhook) {
				PhoneAndroidService.instance().hookstateOffhook = true;
				presentationWakeLock.acquire(10000);
			}
			setInfrontofKeyguard();
			updateProximitySensor();
		}
	};

	public void onHandsetStart() {
		mHandler.post(handsetStartRunnable);
	}

	private Runnable handsetEndRunnable = new Runnable() {
		@Override
		public void run() {
			// Goes on hook only when neither headset nor speakerphone has taken over the call;
			// otherwise just the keyguard and proximity state is refreshed.
			if (PhoneAndroidService.instance().hookstateOffhook && !PhoneAndroidService.instance().headsetSwitched && !PhoneAndroidService.instance().speakerphoneSwitched) {
				PhoneAndroidService.instance().hookstateOffhook = false;
				PhoneAndroidService.instance().speakerphoneEnabled = false;
				PhoneAndroidService.instance().microphoneMuted = false;
				trc("onHandsetEnd: ONHOOK");
				PhoneAndroidService.instance().dtmfActive = false;
			}
			if (!callsToDisplay && !messagesToDisplay)	{
				restrictedUse = false;
				mHandler.removeCallbacks(check_restricted_use_runnable);
				setBehindKeyguard();
			}
			updateProximitySensor();
		}
	};

	public void onHandsetEnd() {
		mHandler.post(handsetEndRunnable);
	}

	/**
	 * Switches to speakerphone; the inner steps run only on the first start while
	 * speakerphoneSwitched is false, and the headset switch is always cleared first.
	 */
	private Runnable speakerphoneStartRunnable = new Runnable() {
		@Override
		public void run() {
			callPresentation = false;
			lockedPresentation = false;
			PhoneAndroidService.instance().headsetSwitched = false;
			if (!PhoneAndroidService.instance().speakerphoneSwitched) {
				PhoneAndroidService.instance().hookstateOffhook = true;
				PhoneAndroidService.instance().speakerphoneSwitched = true;
				presentationWakeLock.acquire(10000);
				setInfrontofKeyguard();
				updateProximitySensor();
			}
		}
	};

	public void onSpeakerphoneStart() {
		mHandler.post(speakerphoneStartRunnable);
	}

	private Runnable speakerphoneEndRunnable = new Runnable() {
		@Override
		public void run() {
			// Ends the call only when the speakerphone path was the active one and the phone is
			// off hook.
			if (PhoneAndroidService.instance().speakerphoneSwitched && PhoneAndroidService.instance().hookstateOffhook) {
				PhoneAndroidService.instance().hookstateOffhook = false;
				PhoneAndroidService.instance().speakerphoneEnabled = false;
				PhoneAndroidService.instance().microphoneMuted = false;
				PhoneAndroidService.instance().speakerphoneSwitched = false;
				trc("onSpeakerphoneEnd: ONHOOK");
				PhoneAndroidService.instance().dtmfActive = false;
			}
			if (!callsToDisplay && !messagesToDisplay)	{
				restrictedUse = false;
				mHandler.removeCallbacks(check_restricted_use_runnable);
				setBehindKeyguard();
			}
			updateProximitySensor();
		}
	};

	public void onSpeakerphoneEnd() {
		mHandler.post(speakerphoneEndRunnable);
	}

	private Runnable headsetChangeRunnable = new Runnable() {
		@Override
		public void run() {
			// Headset events are handled only on API 11 and later; unplugging an active headset
			// clears its switch, and the new presence is always reported back to the service.
			if (Build.VERSION.SDK_INT >= 11 && PhoneAndroidService.isReady()) {
				if (!PhoneAndroidService.instance().headsetPresent && PhoneAndroidService.instance().headsetSwitched) {
					PhoneAndroidService.instance().headsetSwitched = false;
					trc("onHeadsetChange: ONHOOK/OFFHOOK");
				}
				PhoneAndroidService.instance().forms_event_headset_plugged(PhoneAndroidService.instance().headsetPresent);
			}
			if (PhoneAndroidService.isReady())
				updateProximitySensor();
		}
	};

	public void onHeadsetChange() {
		mHandler.post(headsetChangeRunnable);
	}

	private Runnable headsetHangupRunnable = new Runnable() {
		@Override
		public void run() {
			// Hangs up only a call that is off hook on the headset path; the headset hook event is
			// sent to the service in every case.
			if (PhoneAndroidService.instance().hookstateOffhook && PhoneAndroidService.instance().headsetSwitched) {
				PhoneAndroidService.instance().hookstateOffhook = false;
				PhoneAndroidService.instance().speakerphoneEnabled = false;
				PhoneAndroidService.instance().microphoneMuted = false;
				PhoneAndroidService.instance().headsetSwitched = false;
				trc("onHeadsetHangup: HEADSET/ONHOOK");
				PhoneAndroidService.instance().dtmfActive = false;
				updateProximitySensor();
			}
			PhoneAndroidService.instance().forms_event_headset_hook();
		}
	};

	public void onHeadsetHangup() {
		mHandler.post(headsetHangupRunnable);
	}

	private Runnable headsetPickupRunnable = new Runnable() {
		@Override
		public void run() {
			// Picks up only while a call is presented, a headset is enabled and the phone is on
			// hook.
			if (PhoneAndroidService.instance().callPresentation && PhoneAndroidService.instance().headsetEnabled && !PhoneAndroidService.instance().hookstateOffhook) {
				PhoneAndroidService.instance().hookstateOffhook = true;
				trc("onHeadsetPickup: OFFHOOK");
				if (!PhoneAndroidService.instance().headsetSwitched)
					PhoneAndroidService.instance().headsetSwitched = true;
			}
			PhoneAndroidService.instance().forms_event_headset_hook();
		}
	};

	public void onHeadsetPickup() {
		mHandler.post(headsetPickupRunnable);
	}

	String headset_cmd;

	private Runnable headsetVendorEventRunnable = new Runnable() {
		@Override
		public void run() {
		}
	};

	/**
	 * Stores the command and posts headsetVendorEventRunnable.
	 */
	public void onHeadsetVendorEvent(String cmd) {
		headset_cmd = cmd;
		mHandler.post(headsetVendorEventRunnable);
	}

	/**
	 * Headset counterpart of speakerphoneStartRunnable: clears the speaker switch and, on the
	 * first start, goes off hook on the headset path.
	 */
	private Runnable headsetStartRunnable = new Runnable() {
		@Override
		public void run() {
			callPresentation = false;
			lockedPresentation = false;
			PhoneAndroidService.instance().speakerphoneSwitched = false;
			if (!PhoneAndroidService.instance().headsetSwitched) {
				PhoneAndroidService.instance().hookstateOffhook = true;
				PhoneAndroidService.instance().headsetSwitched = true;
				presentationWakeLock.acquire(10000);
				setInfrontofKeyguard();
				updateProximitySensor();
			}
		}
	};

	public void onHeadsetStart() {
		mHandler.post(headsetStartRunnable);
	}

	private Runnable headsetEndRunnable = new Runnable() {
		@Override
		public void run() {
			// Unlike the handset and speaker end handlers, the keyguard and proximity updates here
			// run only when a headset call was actually ended.
			if (PhoneAndroidService.instance().headsetSwitched && PhoneAndroidService.instance().hookstateOffhook) {
				PhoneAndroidService.instance().hookstateOffhook = false;
				PhoneAndroidService.instance().speakerphoneEnabled = false;
				PhoneAndroidService.instance().microphoneMuted = false;
				PhoneAndroidService.instance().headsetSwitched = false;
				trc("onHeadsetEnd: ONHOOK");
				PhoneAndroidService.instance().dtmfActive = false;
				if (!callsToDisplay && !messagesToDisplay)	{
					restrictedUse = false;
					mHandler.removeCallbacks(check_restricted_use_runnable);
					setBehindKeyguard();
				}
				updateProximitySensor();
			}
		}
	};

	public void onHeadsetEnd() {
		mHandler.post(headsetEndRunnable);
	}

	private Runnable uploadChangeRunnable = new Runnable() {
		@Override
		public void run() {
		}
	};

	public void onUploadChange() {
		mHandler.post(uploadChangeRunnable);
	}

	/**
	 * Re-evaluates the charging wake lock, then, when docking switches the hook, puts an off-hook
	 * call back on hook and clears every routing flag.
	 */
	public void onPowerConnected() {
		if (PhoneAndroidService.isReady()) {
			on_display_on_if_charging();
			if (PhoneAndroidService.instance().docking_switches_hook && PhoneAndroidService.instance().hookstateOffhook) {
				PhoneAndroidService.instance().hookstateOffhook = false;
				PhoneAndroidService.instance().speakerphoneEnabled = false;
				PhoneAndroidService.instance().microphoneMuted = false;
				if (PhoneAndroidService.instance().headsetSwitched)
					PhoneAndroidService.instance().headsetSwitched = false;
				if (PhoneAndroidService.instance().speakerphoneSwitched)
					PhoneAndroidService.instance().speakerphoneSwitched = false;
				trc("onPowerConnected: ONHOOK");
				PhoneAndroidService.instance().dtmfActive = false;
				updateProximitySensor();
			}
		}
	}

	/**
	 * With docking switching the hook, unplugging power answers a presented call, choosing headset
	 * routing when a headset is enabled.
	 */
	public void onPowerDisconnected() {
		if (PhoneAndroidService.isReady()) {
			if (PhoneAndroidService.instance().docking_switches_hook && PhoneAndroidService.instance().callPresentation && !PhoneAndroidService.instance().hookstateOffhook) {
				PhoneAndroidService.instance().hookstateOffhook = true;
				trc("onPowerDisconnected: OFFHOOK");
				if (PhoneAndroidService.instance().headsetEnabled && !PhoneAndroidService.instance().headsetSwitched) {
					PhoneAndroidService.instance().headsetSwitched = true;
				}
			}
			on_display_on_if_charging();
		}
	}

	/**
	 * With a pending reset upload, starts UpdateAsyncTask on the firmware file in the app's files
	 * directory; otherwise the activity finishes.
	 */
	private Runnable onResetNotifyRunnable = new Runnable() {
		@Override
		public void run() {
			if (PhoneAndroidService.instance().resetUploadPending) {
				UpdateAsyncTask updateAsyncTask = new UpdateAsyncTask();
				updateAsyncTask.setContext(getApplicationContext());
				updateAsyncTask.execute(getApplicationContext().getFilesDir() + "/" + PhoneAndroidService.FIRMWARE_FILE_NAME);
			}
			else
				finish();
		}
	};

	public void onResetNotify() {
		mHandler.post(onResetNotifyRunnable);
	}

	/**
	 * Wakes the screen bright for 10 s.
	 */
	public void onResetCompleted() {
		presentationWakeLock.acquire(10000);
	}

	private Runnable remoteControlRunnable = new Runnable() {
		@Override
		public void run() {
			updateProximitySensor();
		}
	};

	/**
	 * When proximity has blanked this activity, the call is treated as a touch so the lock timer
	 * restarts; the window is brought over the keyguard only while calls or messages remain.
	 */
	public void update_restricted_use()	{
		if (sProximityDependentActivities.contains(instance()) && sLastProximitySensorValueNearby)
			proximityTouch();
		if (restrictedUse) {
		}
		if (callsToDisplay || messagesToDisplay) {
			setInfrontofKeyguard();
		}
	}

	/**
	 * Unlocking ends a locked presentation; the pending keyguard timer is dropped before the
	 * update is posted.
	 */
	public void onUserPresent()	{
		if (restrictedUse)
			lockedPresentation = false;
		restrictedUse = false;
		mHandler.removeCallbacks(check_restricted_use_runnable);
		mHandler.post(onUserPresentRunnable);
	}

	private Runnable onUserPresentRunnable = new Runnable() {
		@Override
		public void run() {
			update_restricted_use();
		}
	};

	/**
	 * Only the screen-on transition triggers an update; screen-off is ignored.
	 */
	public void onScreenOnOff() {
		if (PhoneAndroidService.instance().screenIsOn) {
			mHandler.removeCallbacks(check_restricted_use_runnable);
			mHandler.post(onScreenOnOffRunnable);
		}
	}

	private Runnable onScreenOnOffRunnable = new Runnable() {
		@Override
		public void run()	{
			update_restricted_use();
		}
	};

	/**
	 * With a real sensor, only hides the navigation bar again after a touch; without one, it
	 * re-applies the simulated near lock.
	 */
	private Runnable proximityLockRunnable = new Runnable() {
		@Override
		public void run() {
			if (sProximitySensor != null) {
				if (Build.VERSION.SDK_INT >= 14)
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
			else
				proximityLock(instance());
		}
	};

	/**
	 * Compares the reading with 8 cm, or with the sensor's maximum range when that is smaller.
	 * E.g. a binary sensor with range 1 reports 0 → 0 < 1 → near, 1 → far; a sensor with range 10
	 * reporting 3 → 3 < 8 → near.
	 */
	public static Boolean isProximitySensorNearby(SensorEvent event) {
		float threshold = 8.0f;

		float distanceInCm = event.values[0];
		float maxDistance = event.sensor.getMaximumRange();
		if (maxDistance <= threshold) {
			// Case binary 0/1 and short sensors
			threshold = maxDistance;
		}
		return distanceInCm < threshold;
	}

	/**
	 * Applies or undoes the near state on one activity's window: fullscreen with top padding,
	 * brightness 0.1 and hidden navigation when near. Far restores brightness -1, meaning no
	 * override, and takes the charging lock again while power is plugged.
	 */
	private static void simulateProximitySensorNearby(Activity activity, boolean nearby) {
		Window window = activity.getWindow();
		WindowManager.LayoutParams lAttrs = window.getAttributes();
		// The first child of the content frame is the layout root set by setContentView; padding
		// it by fullScreenPadding keeps content below where the status bar was.
		View view = ((ViewGroup)window.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
		if (nearby) {
			// When the bright presentation lock is held, it is acquired again with a 1 ms timeout.
			if (((PhoneAndroidActivity) activity).presentationWakeLock.isHeld())
				((PhoneAndroidActivity) activity).presentationWakeLock.acquire(1);
			if (((PhoneAndroidActivity) activity).chargingWakeLock != null && ((PhoneAndroidActivity) activity).chargingWakeLock.isHeld())
				((PhoneAndroidActivity) activity).chargingWakeLock.release();
			isFullScreen = true;
			lAttrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			view.setPadding(0, fullScreenPadding, 0, 0);
			lAttrs.screenBrightness = 0.1f;
			if (Build.VERSION.SDK_INT >= 14)
				activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

			// On near with the phone off hook on the speaker path and no headset, the speaker
			// switch is cleared so the call continues through the earpiece.
			if (PhoneAndroidService.isReady() && PhoneAndroidService.instance().hookstateOffhook && !PhoneAndroidService.instance().headsetSwitched && PhoneAndroidService.instance().speakerphoneSwitched) {
				PhoneAndroidService.instance().speakerphoneSwitched = false;
			}


		} else {
			// On far, the charging lock is taken again only if it is not already held and power is
			// plugged.
			if (((PhoneAndroidActivity) activity).chargingWakeLock != null && !((PhoneAndroidActivity) activity).chargingWakeLock.isHeld() &&
					PhoneAndroidService.isReady() && PhoneAndroidService.instance().powerPlugged)
				((PhoneAndroidActivity) activity).chargingWakeLock.acquire();
			isFullScreen = false;
			// Fullscreen is kept when setStatusBarAppearance hid the status bar, so leaving
			// proximity does not show it again.
			if (!statusBarHidden) {
				lAttrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
				view.setPadding(0, 0, 0, 0);
			}
			lAttrs.screenBrightness = -1.0f;
			if (Build.VERSION.SDK_INT >= 14)
				activity.getWindow().getDecorView().setSystemUiVisibility(View.STATUS_BAR_VISIBLE);

			((PhoneAndroidActivity) activity).mHandler.removeCallbacks(((PhoneAndroidActivity) activity).proximityLockRunnable);
			if (PhoneAndroidService.isReady()) {
				// Reverses the near case: an off-hook call with speakerphoneEnabled and no headset
				// goes back to the speaker path.
				if (PhoneAndroidService.instance().hookstateOffhook && !PhoneAndroidService.instance().headsetSwitched && !PhoneAndroidService.instance().speakerphoneSwitched &&
						PhoneAndroidService.instance().speakerphoneEnabled) {
					PhoneAndroidService.instance().speakerphoneSwitched = true;
				}
			}
		}
		if (PhoneAndroidService.isReady())
			PhoneAndroidService.instance().forms_event_earpiece_proximity(nearby);
		// The window attributes changed above take effect only with this call.
		window.setAttributes(lAttrs);
	}

	/**
	 * Applies the current reading to every dependent activity; on far it also releases the stopped
	 * activities and unregisters the sensor listener when no dependent activity is left.
	 */
	private static void proximityNearbyChanged() {
		Activity lastActivity = null;
		boolean nearby = sLastProximitySensorValueNearby;
		for (Activity activity: sProximityDependentActivities)
		{
			lastActivity = activity;
			simulateProximitySensorNearby(lastActivity, nearby);
		}

		if (!nearby) {
			for (Activity activity: sProximityStoppedActivities) {
				lastActivity = activity;
				simulateProximitySensorNearby(lastActivity, nearby);
			}
			sProximityStoppedActivities.clear();
			// lastActivity only supplies a Context for the SensorManager; it is null when both
			// sets were empty, in which case the listener is not unregistered.
			if (lastActivity != null && sProximityDependentActivities.isEmpty())
			{
				SensorManager sm = (SensorManager)lastActivity.getSystemService(SENSOR_SERVICE);
				sm.unregisterListener(sProximitySensorListener);
				sLastProximitySensorValueNearby = false;
			}
		}
	}

	/**
	 * Simulated near state for devices without a sensor; the same window changes as a near
	 * reading, guarded by the flag so repeated calls do nothing.
	 */
	public static synchronized void proximityLock(Activity activity) {
		if (!sLastProximitySensorValueNearby) {
			sLastProximitySensorValueNearby = true;
			if (((PhoneAndroidActivity) activity).presentationWakeLock.isHeld())
				((PhoneAndroidActivity) activity).presentationWakeLock.acquire(1);
			if (((PhoneAndroidActivity) activity).chargingWakeLock != null &&((PhoneAndroidActivity) activity).chargingWakeLock.isHeld())
				((PhoneAndroidActivity) activity).chargingWakeLock.release();
			Window window = activity.getWindow();
			WindowManager.LayoutParams lAttrs = window.getAttributes();
			View view = ((ViewGroup)window.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
			isFullScreen = true;
			lAttrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			view.setPadding(0, fullScreenPadding, 0, 0);
			lAttrs.screenBrightness = 0.1f;
			if (Build.VERSION.SDK_INT >= 14)
				activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			window.setAttributes(lAttrs);
		}
	}

	/**
	 * Simulated far state: wakes the screen bright for 10 s, takes the charging lock again when
	 * plugged in, and restores the window unless the status bar is meant to stay hidden.
	 */
	public static synchronized void proximityUnlock(Activity activity) {
		if (sLastProximitySensorValueNearby) {
			sLastProximitySensorValueNearby = false;
			((PhoneAndroidActivity)activity).presentationWakeLock.acquire(10000);
			if (((PhoneAndroidActivity)activity).chargingWakeLock != null &&
					PhoneAndroidService.instance().powerPlugged)
				((PhoneAndroidActivity) activity).chargingWakeLock.acquire();
			Window window = activity.getWindow();
			WindowManager.LayoutParams lAttrs = window.getAttributes();
			View view = ((ViewGroup)window.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
			isFullScreen = false;
			if (!statusBarHidden) {
				lAttrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
				view.setPadding(0, 0, 0, 0);
			}
			lAttrs.screenBrightness = -1.0f;
			if (Build.VERSION.SDK_INT >= 14)
				activity.getWindow().getDecorView().setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
			window.setAttributes(lAttrs);
		}
	}

	/**
	 * Adds the activity once. If both sets were empty, the listener is registered on the default
	 * proximity sensor; otherwise the activity joins and, when the last reading was near, is
	 * blanked at once. With no sensor the simulated lock is applied.
	 */
	public static synchronized void startProximitySensorForActivity(Activity activity) {
		if (!sProximityDependentActivities.contains(activity)) {
			// An activity stopped while near and started again moves from the stopped set back to
			// the dependent set.
			if (sProximityStoppedActivities.contains(activity))
				sProximityStoppedActivities.remove(activity);
			if (sProximityDependentActivities.isEmpty() && sProximityStoppedActivities.isEmpty()) {
				sProximityDependentActivities.add(activity);
				final SensorManager sm = (SensorManager) activity.getSystemService(SENSOR_SERVICE);
				sProximitySensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
				if (sProximitySensor != null)
					sm.registerListener(sProximitySensorListener, sProximitySensor, SensorManager.SENSOR_DELAY_UI);
			} else {
				sProximityDependentActivities.add(activity);
				if (sLastProximitySensorValueNearby)
					simulateProximitySensorNearby(activity, true);
			}
			if (sProximitySensor == null)
				proximityLock(activity);
		}
	}

	/**
	 * With fake false and a near reading, the activity moves to the stopped set and stays blanked
	 * until far. With fake true, as from onPause and onDestroy, or a far reading, it is restored
	 * now, and the listener is dropped when both sets are empty. Without a sensor the simulated
	 * lock is released.
	 */
	public static synchronized void stopProximitySensorForActivity(Activity activity, boolean fake) {
		if (sProximityDependentActivities.contains(activity) || sProximityStoppedActivities.contains(activity)) {
			if (sProximityDependentActivities.contains(activity))
				sProximityDependentActivities.remove(activity);
			else
				sProximityStoppedActivities.remove(activity);
			((PhoneAndroidActivity) activity).mHandler.removeCallbacks(((PhoneAndroidActivity) activity).proximityLockRunnable);
			if (sProximitySensor != null) {
				if (sLastProximitySensorValueNearby && !fake)
					sProximityStoppedActivities.add(activity);
				else {
					simulateProximitySensorNearby(activity, false);
					if (sProximityDependentActivities.isEmpty() && sProximityStoppedActivities.isEmpty()) {
						SensorManager sm = (SensorManager) activity.getSystemService(SENSOR_SERVICE);
						sm.unregisterListener(sProximitySensorListener);
						sLastProximitySensorValueNearby = false;
					}
				}
			}
			else
				proximityUnlock(activity);
		}
	}

	/**
	 * Blanks on proximity only while off hook without a headset; media buttons stay registered
	 * while off hook or while a call is presented.
	 */
	private void updateProximitySensor() {
		if (PhoneAndroidService.isReady()) {
			if (PhoneAndroidService.instance().hookstateOffhook && !PhoneAndroidService.instance().headsetSwitched)
				startProximitySensorForActivity(this);
			else
				stopProximitySensorForActivity(this, false);
		}
		if (PhoneAndroidService.isReady() &&
				(PhoneAndroidService.instance().hookstateOffhook || PhoneAndroidService.instance().callPresentation))
			registerRemoteControl();
		else
			unregisterRemoteControl();
	}

	/**
	 * Returns whether the screen is currently treated as near. With a sensor, a touch while near
	 * only re-hides the navigation bar after 1 s. Without a sensor, a touch unlocks and re-arms
	 * the simulated lock after 3 s; a touch while already unlocked just restarts that 3 s timer.
	 */
	public boolean proximityTouch() {
		if (sProximitySensor != null) {
			if (sLastProximitySensorValueNearby) {
				mHandler.removeCallbacks(proximityLockRunnable);
				mHandler.postDelayed(proximityLockRunnable, 1000);
			}
			return sLastProximitySensorValueNearby;
		}
		// without a sensor the lock is simulated and re-armed after a timeout
		if (sLastProximitySensorValueNearby) {
			proximityUnlock(this);
			mHandler.removeCallbacks(proximityLockRunnable);
			mHandler.postDelayed(proximityLockRunnable, 3000);
			return true;
		}
		mHandler.removeCallbacks(proximityLockRunnable);
		mHandler.postDelayed(proximityLockRunnable, 3000);
		return false;
	}

	public void dialNumber(String e164_number) {
		if (PhoneAndroidService.isReady())
			PhoneAndroidService.instance().forms_event_dial_number(e164_number);
	}

	public void transferToNumber(String e164_number) {
		if (PhoneAndroidService.isReady())
			PhoneAndroidService.instance().forms_event_transfer_to_number(e164_number);
	}

	private Runnable new_outgoing_call_runnable = new Runnable() {
		@Override
		public void run() {
			if (PhoneAndroidService.isReady())
				PhoneAndroidService.instance().dialContact(new_outgoing_call_address);
		}
	};

	private String new_outgoing_call_address;

	/**
	 * Marks the launch intent as handled and cancels its 3 s timeout. An "imto" scheme gives
	 * "sip:" plus the last path segment; any other scheme gives the scheme-specific part, e.g.
	 * "tel:123" → "123". The dial itself runs later on mHandler.
	 */
	public void new_outgoing_call(Intent intent) {
		PhoneAndroidService.instance().outgoingCallIntentChecked = true;
		mHandler.removeCallbacks(outgoingCallIntentRunnable);
		if (intent.getData().getScheme().startsWith("imto"))
			new_outgoing_call_address = "sip:" + intent.getData().getLastPathSegment();
		else
			new_outgoing_call_address = intent.getData().getSchemeSpecificPart();
		mHandler.post(new_outgoing_call_runnable);
	}

	/**
	 * Marks the intent as handled without dialing, e.g. while a call is already active.
	 */
	private void new_outgoing_call_failed() {
		PhoneAndroidService.instance().outgoingCallIntentChecked = true;
		mHandler.removeCallbacks(outgoingCallIntentRunnable);
	}

	private Runnable registrationStateRunnable = new Runnable() {
		@Override
		public void run() {}
	};

	/**
	 * Called when registration changes: a launch intent that still waits is dropped if a call is
	 * active, dialed if registration is now up, and otherwise left for the next call or its
	 * timeout.
	 */
	public void registrationState()	{
		if (getIntent().getData() != null && !PhoneAndroidService.instance().outgoingCallIntentChecked) {
			if (PhoneAndroidService.instance().hookstateOffhook || PhoneAndroidService.instance().callPresentation)
				new_outgoing_call_failed();
			else if (PhoneAndroidService.instance().registrationStateUp)
				new_outgoing_call(getIntent());
		}
		mHandler.post(registrationStateRunnable);
	}

	private Runnable outgoingCallIntentRunnable = new Runnable() {
		@Override
		public void run() {
			new_outgoing_call_failed();
		}
	};

	/**
	 * Same decision as at the end of onPermissionGranted for a new intent: dial now, drop it
	 * during a call, or wait up to 3 s for registration before dropping it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (intent.getData() != null && PhoneAndroidService.isReady()) {
			if (PhoneAndroidService.instance().outgoingCallIntentChecked)
				return;
			if (PhoneAndroidService.instance().hookstateOffhook || PhoneAndroidService.instance().callPresentation)
				new_outgoing_call_failed();
			else if (PhoneAndroidService.instance().registrationStateUp)
				new_outgoing_call(intent);
			else
				mHandler.postDelayed(outgoingCallIntentRunnable, 3000);
		}
	}

	private Toast toast;
	public String toast_text;

	/**
	 * Reuses one Toast object; toast_text holds the message until 2 s after the latest call.
	 */
	public void show_toast(String text) {
		toast_text = text;
		if (toast == null) {
			toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		}
		else {
			toast.setText(text);
		}
		toast.show();
		mHandler.removeCallbacks(show_toast_runnable);
		mHandler.postDelayed(show_toast_runnable, 2000);
	}
	private Runnable show_toast_runnable = new Runnable() {
		@Override
		public void run() {
			toast_text = null;
		}
	};
	/**
	 * Posted on back key down and removed on key up or long press, so holding back for 3.5 s shuts
	 * the service down.
	 */
	private Runnable back_long_press_runnable = new Runnable() {
		@Override
		public void run() {
			if (PhoneAndroidService.isReady())
				PhoneAndroidService.instance().forms_event_shutdown(true);
		}
	};
	/**
	 * A ringing cellular call sends this window behind the keyguard; any other state brings it
	 * back in front while calls or messages remain.
	 */
	public void doCallStateChanged(int state, String number) {
		switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				setBehindKeyguard();
				break;
			default:
				if (callsToDisplay || messagesToDisplay)
					setInfrontofKeyguard();
		}
	}

	private boolean activeCallsToDisplay;

	/**
	 * Does nothing unless the service's value differs from the cached one. When the last call
	 * disappears while off hook, every routing flag is reset to on hook, and the keyguard flags
	 * are dropped.
	 */
	public void update_calls_to_display() {
		if (!(PhoneAndroidService.instance().calls_to_display() ^ callsToDisplay))
			return;
		callsToDisplay = PhoneAndroidService.instance().calls_to_display();
		if (!callsToDisplay && !messagesToDisplay && PhoneAndroidService.instance().hookstateOffhook) {
			PhoneAndroidService.instance().headsetSwitched = false;
			PhoneAndroidService.instance().speakerphoneSwitched = false;
			PhoneAndroidService.instance().hookstateOffhook = false;
			PhoneAndroidService.instance().speakerphoneEnabled = false;
			PhoneAndroidService.instance().microphoneMuted = false;
			trc("calls_to_display: ONHOOK");
			PhoneAndroidService.instance().dtmfActive = false;
			updateProximitySensor();
		}
		if (!callsToDisplay && !messagesToDisplay)	{
			restrictedUse = false;
			mHandler.removeCallbacks(check_restricted_use_runnable);
			setBehindKeyguard();
		}
	}

	public void on_new_contact() {
		// A missing or empty number gives "tel:+", which still yields a parsable URI for the
		// contacts screen.
		Intent intent = new Intent(ACTION_SHOW_OR_CREATE_CONTACT, Uri.parse("tel:" + (PhoneAndroidService.instance().new_contact_e164 == null || PhoneAndroidService.instance().new_contact_e164.equals("") ? "+" : PhoneAndroidService.instance().new_contact_e164)));

		// The name extra prefers new_contact_name and falls back to new_contact_h323.
		if (PhoneAndroidService.instance().new_contact_name != null) {
			intent.putExtra(INSERT_NAME, PhoneAndroidService.instance().new_contact_name);
			}
		else if (PhoneAndroidService.instance().new_contact_h323 != null) {
			intent.putExtra(INSERT_NAME, PhoneAndroidService.instance().new_contact_h323);
			}

		intent.putExtra(EXTRA_FORCE_CREATE, true);
		intent.putExtra(EXTRA_CREATE_DESCRIPTION, getString(R.string.app_name));
		startActivity(intent);
	}

	/**
	 * Restores the locale before the default back handling; an IllegalStateException from it
	 * finishes the activity instead.
	 */
	public void dispatch_back_pressed() {
		try {
			fixLocale();
			super.onBackPressed();
		}
		catch (IllegalStateException ise)
		{
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While blanked by proximity, virtual hard keys are swallowed, and any other key except
		// volume counts as a touch that restarts the lock timer.
		if (sProximityDependentActivities.contains(instance()) && sLastProximitySensorValueNearby) {
			if (Build.VERSION.SDK_INT >= 5 && (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) != 0)
				return true;
			if (keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
					keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
				proximityTouch();
		}
		// Back is consumed here and resolved on key up or long press; startTracking allows
		// onKeyLongPress to be called.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (Build.VERSION.SDK_INT >= 5) {
				event.startTracking();
			}
			mHandler.postDelayed(back_long_press_runnable, 3500);
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		mHandler.removeCallbacks(back_long_press_runnable);
		if (sProximityDependentActivities.contains(instance()) && sLastProximitySensorValueNearby && Build.VERSION.SDK_INT >= 5 && (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) != 0)
			return true;
		// Back first walks WebView history; only when it cannot go back does the activity handle
		// it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			WebView webview = (WebView)findViewById(R.id.webview);
			if (webview != null && webview.canGoBack()) {
				webview.goBack();
				return true;
			}
			else if (Build.VERSION.SDK_INT >= 5) {
				dispatch_back_pressed();
			}
		}
		return false;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		mHandler.removeCallbacks(back_long_press_runnable);
		if (sProximityDependentActivities.contains(instance()) && sLastProximitySensorValueNearby && Build.VERSION.SDK_INT >= 5 && (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) != 0)
			return true;
		// A long back press shuts the service down at once, without waiting for the 3.5 s
		// runnable.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (PhoneAndroidService.isReady())
				PhoneAndroidService.instance().forms_event_shutdown(true);
		}
		else {
			return super.onKeyLongPress(keyCode, event);
		}
		return true;
	}

	/**
	 * Follows the sensor unless the service turns orientation adaptation off.
	 */
	public void on_orientation_adaptation()	{
		setRequestedOrientation(PhoneAndroidService.instance().orientation_adaptation_off ? ActivityInfo.SCREEN_ORIENTATION_NOSENSOR : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	/**
	 * Releases the previous charging lock, then selects bright for 2, dimmed for 1, none for any
	 * other value, and holds it while power is plugged.
	 */
	public void on_display_on_if_charging()	{
		if (chargingWakeLock != null && chargingWakeLock.isHeld())
			chargingWakeLock.release();
		chargingWakeLock = PhoneAndroidService.instance().display_on_if_charging == 2 ?
			brightWakeLock :
			(PhoneAndroidService.instance().display_on_if_charging == 1 ?
			dimmedWakeLock :
			null);
		if (chargingWakeLock != null && PhoneAndroidService.instance().powerPlugged)
			chargingWakeLock.acquire();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_RESULT_UPLOAD_FILE && value_callback_upload_file != null) {
			// A cancelled chooser or missing data delivers null, so the page's single-file
			// callback is always answered.
			Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
			value_callback_upload_file.onReceiveValue(result);
			value_callback_upload_file = null;
		}
		if (requestCode == ACTIVITY_RESULT_UPLOAD_FILE && value_callback_upload_files != null) {
			value_callback_upload_files.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
			value_callback_upload_files = null;
		}

		// The stored handler proceeds only if the server certificate passes
		// serverCertificateAccepted after the install screen closes.
		if (requestCode == ACTIVITY_RESULT_INSTALL_LOCALHOST_CA && sslErrorHandler != null) {
			if (sslError != null && serverCertificateAccepted(sslError))
				sslErrorHandler.proceed();
			else
				sslErrorHandler.cancel();
		}
	}

	/**
	 * Accepts a server certificate equal to the pinned one; otherwise it must chain to the default
	 * system trust store with the host matching. Failure to parse either certificate leaves it
	 * null, so no pin match occurs.
	 */
	private boolean serverCertificateAccepted(SslError error) {
		Certificate pinnedCert = null;
		if (pinnedCertBytes != null)
			try {pinnedCert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pinnedCertBytes));}
			catch (CertificateException e) {}
		// SslCertificate.saveState exposes the raw certificate bytes under the "x509-certificate"
		// key.
		byte[] serverCertBytes = SslCertificate.saveState(error.getCertificate()).getByteArray("x509-certificate");
		Certificate serverCert = null;
		if (serverCertBytes != null)
			try {serverCert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(serverCertBytes));}
			catch (CertificateException e) {}
		if (pinnedCert != null && pinnedCert.equals(serverCert))
			return true;
		// Otherwise the single server certificate is checked against the default system trust
		// store, and only for the host it was issued to. Any of the caught exceptions counts as
		// rejection.
		if (error.hasError(SslError.SSL_IDMISMATCH))
			return false;
		try {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust anchors.
			trustManagerFactory.init((KeyStore) null);
			X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
			X509Certificate[] x509Certs = new X509Certificate[]{(X509Certificate) serverCert};
			// Checks only the single leaf certificate with auth type "RSA"; it throws on failure
			// and a return means success.
			trustManager.checkServerTrusted(x509Certs, "RSA");
			return true;
		}
		catch (NoSuchAlgorithmException | KeyStoreException | IllegalArgumentException | CertificateException e) {
			return false;
		}
	}

	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// mailto links are handed to another app via an intent; every other URL loads in this
			// WebView.
			if (MailTo.isMailTo(url)) {
				try {
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					view.getContext().startActivity(intent);
					return true;
				}
				catch (URISyntaxException e) {}
			}
			view.loadUrl(url);
			return false;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// On API 23 and lower, the first SSL error opens the system screen to install the
			// app's raw "localhostca" certificate; the handler is kept until onActivityResult. A
			// later error while one is pending, or a parsing failure, falls through to the checks
			// below.
			if (Integer.parseInt(Build.VERSION.SDK) <= 23 && sslErrorHandler == null) {
				sslErrorHandler = handler;
				sslError = error;

				try {
					Intent intent = KeyChain.createInstallIntent();
					InputStream certStream = getResources().openRawResource(getResources().getIdentifier("localhostca","raw",getPackageName()));
					intent.putExtra(KeyChain.EXTRA_CERTIFICATE, CertificateFactory.getInstance("X.509").generateCertificate(certStream).getEncoded());
					intent.putExtra(KeyChain.EXTRA_NAME, "Localhost CA");
					startActivityForResult(intent, ACTIVITY_RESULT_INSTALL_LOCALHOST_CA);

					return;
				}
				catch (CertificateException e) {}
			}

			// The default implementation cancels the load when the certificate is not accepted.
			if (serverCertificateAccepted(error)) {
				handler.proceed();
			}
			else {
				super.onReceivedSslError(view, handler, error);
			}
		}
	};

	/**
	 * The first block runs once, when the service's web server is up, and wires the WebView
	 * clients; the second block loads the page at first start or after a pause of 299 s or more.
	 */
	public void on_webserver_started() {
		if (PhoneAndroidService.instance().webserver_started && PhoneAndroidActivity.instance() != null && !webview_started) {
			WebView webview = (WebView)findViewById(R.id.webview);
			webview.clearCache(true);
			webview.setWebViewClient(webViewClient);
			if (PhoneAndroidService.instance().user_agent != null) {
				if (Integer.parseInt(Build.VERSION.SDK) >= 17) {
					// The service's user_agent is appended to the system default on API 17 and
					// later, and to the current agent string on older versions.
					webview.getSettings().setUserAgentString(WebSettings.getDefaultUserAgent(this) + " " + PhoneAndroidService.instance().user_agent);
				}
				else {
					webview.getSettings().setUserAgentString(webview.getSettings().getUserAgentString() + " " + PhoneAndroidService.instance().user_agent);
				}
			}

			webview.setDownloadListener(new DownloadListener() {
				@Override
				public void onDownloadStart(String url, String userAgent,
											String contentDisposition, String mimetype, long contentLength) {
					if( Integer.parseInt( Build.VERSION.SDK ) >= 9 ) {
						try {
							String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

							// downloads from the page origin are redirected to the fix-cert origin
							int i = 8;
							while (i < PhoneAndroidService.instance().url_to_load.length() &&
									PhoneAndroidService.instance().url_to_load.charAt(i) != '/') {
								i++;
							}
							if (url.length() > i &&
									url.substring(0, i + 1).equals(
											PhoneAndroidService.instance().url_to_load.substring(0, i + 1))) {
								int j = 7;
								while (j < PhoneAndroidService.instance().start_fix_cert_url.length() &&
										PhoneAndroidService.instance().start_fix_cert_url.charAt(j) != '/') {
									j++;
								}
								url = PhoneAndroidService.instance().start_fix_cert_url.substring(0, j + 1) + url.substring(i + 1);
							}

							DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
							request.setMimeType(mimetype);
							// The WebView's cookies and user agent are copied onto the request,
							// because DownloadManager fetches the file itself.
							String cookies = CookieManager.getInstance().getCookie(url);
							request.addRequestHeader("cookie", cookies);
							WebView webView = (WebView) findViewById(R.id.webview);
							request.addRequestHeader("User-Agent", webView.getSettings().getUserAgentString());
							request.setDescription("Downloading file...");
							request.setTitle(filename);
							if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
								request.allowScanningByMediaScanner();
								request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
							}
							request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
							DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
							dm.enqueue(request);
							show_toast("Downloading File " + filename);
						} catch (SecurityException e) {
							show_toast("Please grant the storage permission !");
						}
					}
					else {
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				}
			});

			webview.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onConsoleMessage(ConsoleMessage cm) {
					// Errors are always traced; other console levels only when the service enables
					// browser logging. The source is shortened to its file name, e.g. "(app.js,12)
					// message".
					if (log_browser || cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
						trc("(" + cm.sourceId().substring(cm.sourceId().lastIndexOf('/') + 1) + "," + cm.lineNumber() + ") " + cm.message());
					return true;
				}

				// Multi-file chooser path; onActivityResult parses the result with
				// FileChooserParams.parseResult.
				@Override
				public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
					value_callback_upload_files = valueCallback;

					startActivityForResult(fileChooserParams.createIntent(), ACTIVITY_RESULT_UPLOAD_FILE);
					return true;
				}

				public void openFileChooser(ValueCallback<Uri> valueCallback, String mimeType, String capture) {
					value_callback_upload_file = valueCallback;

					Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
					fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
					fileIntent.setType((mimeType == null ? "*/*" : mimeType));

					startActivityForResult(Intent.createChooser(fileIntent, "File Chooser"), ACTIVITY_RESULT_UPLOAD_FILE);
				}

				public void openFileChooser(ValueCallback<Uri> valueCallback, String mimeType) {
					value_callback_upload_file = valueCallback;

					Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
					fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
					fileIntent.setType(mimeType == null ? "*/*" : mimeType);

					startActivityForResult(Intent.createChooser(fileIntent, "File Browser"), ACTIVITY_RESULT_UPLOAD_FILE);
				}

				public void openFileChooser(ValueCallback<Uri> valueCallback) {
					value_callback_upload_file = valueCallback;

					Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
					fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
					fileIntent.setType("*/*");

					startActivityForResult(Intent.createChooser(fileIntent, "File Chooser"), ACTIVITY_RESULT_UPLOAD_FILE);
				}
			});
		}
		if (PhoneAndroidService.instance().webserver_started && PhoneAndroidActivity.instance() != null &&
				(!webview_started || webviewPauseDuration >= 299L)) {
			webview_started = true;
			// Re-decoded on every load, so a changed cert_string applies to the next page load.
			pinnedCertBytes = Base64.decode(PhoneAndroidService.instance().cert_string, Base64.DEFAULT);
			webviewPauseDuration = 0l;
			WebView webview = (WebView)findViewById(R.id.webview);
			// Restores history saved by onSaveInstanceState when the activity was recreated;
			// otherwise the service's URL is loaded.
			if (savedInstanceState != null)
				webview.restoreState(savedInstanceState);
			else
				webview.loadUrl(PhoneAndroidService.instance().url_to_load);
			update_pause_webview();
		}
	}

	public void on_cpu_shutdown() {
		// Shuts the service down when its cpu_shutdown flag is set.
		if (PhoneAndroidService.instance().cpu_shutdown) {
			PhoneAndroidService.instance().forms_event_shutdown(true);
		}
	}

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Returns true when Google Play services are available; otherwise shows the resolution dialog
	 * when the error can be resolved by the user, or traces that push is unsupported, and returns
	 * false.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				trc("This device doesn't support push notifications.");
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns null until the TextureView's surface is available.
	 */
	public SurfaceTexture get_surface_texture() {
		TextureView surface_view = (TextureView)findViewById(R.id.surface_view);
		return surface_view.getSurfaceTexture();
	}

	/**
	 * Checks both activity and application resources against the backed-up locale and rewrites any
	 * that differ, language and country only; it does nothing before Android N or when no locale
	 * was backed up.
	 */
	public void fixLocale() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Resources resources = getResources();
			Configuration config = resources.getConfiguration();
			if (mBackedUpLocale != null && !config.getLocales().get(0).equals(mBackedUpLocale)) {
				Locale.setDefault(mBackedUpLocale);
				Configuration configuration = new Configuration(config);
				configuration.setLocale(new Locale(mBackedUpLocale.getLanguage(), mBackedUpLocale.getCountry()));
				resources.updateConfiguration(configuration, null);
			}
			Resources appResources = getApplicationContext().getResources();
			Configuration appConfig = appResources.getConfiguration();
			if (mBackedUpLocale != null && !appConfig.getLocales().get(0).equals(mBackedUpLocale)) {
				Locale.setDefault(mBackedUpLocale);
				Configuration configuration = new Configuration(appConfig);
				configuration.setLocale(new Locale(mBackedUpLocale.getLanguage(), mBackedUpLocale.getCountry()));
				appResources.updateConfiguration(configuration, null);
			}
		}
	}

	public void setStatusBarAppearance(boolean hidden, boolean textColorDark, int backgroundColor) {
		if (hidden) {
			// Window changes are skipped while proximity holds fullscreen, since leaving proximity
			// consults statusBarHidden.
			if (!statusBarHidden && !isFullScreen) {
				Window window = getWindow();
				WindowManager.LayoutParams lAttrs = window.getAttributes();
				View view = ((ViewGroup)window.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
				lAttrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				window.setAttributes(lAttrs);
				view.setPadding(0, fullScreenPadding, 0, 0);
			}
		}
		else {
			if (statusBarHidden && !isFullScreen) {
				Window window = getWindow();
				WindowManager.LayoutParams lAttrs = window.getAttributes();
				View view = ((ViewGroup)window.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
				lAttrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
				window.setAttributes(lAttrs);
				view.setPadding(0, 0, 0, 0);
			}
			if (Build.VERSION.SDK_INT >= 23) {
				// Dark icons use SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; the navigation bar stays hidden
				// while proximity fullscreen is active.
				getWindow().getDecorView().setSystemUiVisibility(
						(textColorDark ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0)|
								(isFullScreen ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0));
				
				if (Build.VERSION.SDK_INT >= 21) {
					Window window = getWindow();
					// The window must draw system bar backgrounds, without translucent status, for
					// setStatusBarColor to take effect.
					window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					window.setStatusBarColor(backgroundColor);
				}				
			}
		}
		// Stored last, so the checks above compare against the previous request.
		statusBarHidden = hidden;
	}

	/**
	 * Resumes the WebView when the service is ready and pauses it when it is not; onResume and
	 * onPause are called by reflection, with any failure ignored, so only timers change if they
	 * are unavailable.
	 */
	public void update_pause_webview() {
		if (PhoneAndroidService.isReady()) {
			if (webview_started && webview_paused) {
				webview_paused = false;
				WebView webview = (WebView)findViewById(R.id.webview);
				try {
					WebView.class.getMethod("onResume").invoke(webview);
				}
				catch (NoSuchMethodException ignored) {
				}
				catch (IllegalAccessException ignored) {
				}
				catch (InvocationTargetException ignored) {
				}
				webview.resumeTimers();
			}
		}
		else if (webview_started && !webview_paused) {
			webview_paused = true;
			WebView webview = (WebView)findViewById(R.id.webview);
			webview.pauseTimers();
			try {
				WebView.class.getMethod("onPause").invoke(webview);
			}
			catch (NoSuchMethodException ignored) {
			}
			catch (IllegalAccessException ignored) {
			}
			catch (InvocationTargetException ignored) {
			}
		}
	}

	/**
	 * Service lifecycle callbacks resume or pause the WebView to match.
	 */
	public void onServiceCreated() {
		update_pause_webview();
	}

	public void onServiceDestroyed() {
		update_pause_webview();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fields are set up before super.onCreate, and the service is started first, so service
		// callbacks arriving early find mHandler and the wake locks.
		this.savedInstanceState = savedInstanceState;
		mHandler = new Handler();
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Bright, wakes the screen, and keeps it on briefly after release; always acquired with a
		// timeout in this class.
		presentationWakeLock = powerManager.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
				PowerManager.ACQUIRE_CAUSES_WAKEUP |
				PowerManager.ON_AFTER_RELEASE
				, getString(R.string.app_name));
		communicationWakeLock = powerManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK
				, getString(R.string.app_name));
		dimmedWakeLock = powerManager.newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK |
				PowerManager.ACQUIRE_CAUSES_WAKEUP
				, getString(R.string.app_name));
		brightWakeLock = powerManager.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
				PowerManager.ACQUIRE_CAUSES_WAKEUP
				, getString(R.string.app_name));
		remoteControlResponder = new ComponentName(this, RemoteControlReceiver.class);
		pinnedCertBytes = null;
		webview_started = false;
		webview_paused = false;
		webviewPauseDuration = 0l;
		onPauseTimestamp = System.currentTimeMillis() / 1000;
		if (!PhoneAndroidService.isReady()) {
			if (Build.VERSION.SDK_INT >= 26)
				startForegroundService(new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class));
			else
				startService(new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class));
		}
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			mBackedUpLocale = getApplicationContext().getResources().getConfiguration().getLocales().get(0);
		}
		config = getResources().getConfiguration();
		if (Build.VERSION.SDK_INT >= 13)
			smallestScreenWidthPx = (int)(config.smallestScreenWidthDp*getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
		else {
			smallestScreenWidthPx = getWindowManager().getDefaultDisplay().getWidth();
			if (getWindowManager().getDefaultDisplay().getHeight() < smallestScreenWidthPx)
				smallestScreenWidthPx = getWindowManager().getDefaultDisplay().getHeight();
		}
		setContentView(R.layout.main);
		fixLocale();
		if (Build.VERSION.SDK_INT >= 11 && getActionBar() != null) {
			getActionBar().hide();
		}
		WebView webview = (WebView)findViewById(R.id.webview);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= 7) {
			webSettings.setDomStorageEnabled(true);
		}
		if (Build.VERSION.SDK_INT >= 17) {
			webSettings.setMediaPlaybackRequiresUserGesture(false);
		}

		// Replaced with the system agent plus the service's suffix in on_webserver_started when a
		// suffix is set.
		webSettings.setUserAgentString(getString(R.string.app_name));
		if (Build.VERSION.SDK_INT >= 23) {
			String required_permissions = "";
			String asked_permissions = "";
			String new_permissions = "";
			String refused_permissions = "";
			for (int i = 0; i < requiredPermissionsTable.length; i++) {
				required_permissions += requiredPermissionsTable[i] + "\n";
			}
			// the file remembers which permissions were already asked for
			File permissions_file = new File(getFilesDir() + "/" + PERMISSIONS_FILE_NAME);
			if (permissions_file.exists()) {
				try {
					byte [] b = new byte[8192];
					FileInputStream f = new FileInputStream(permissions_file);
					int n = f.read(b);
					f.close();
					// A read returning -1, i.e. an empty file, yields an empty string.
					asked_permissions = new String(b, 0, n >= 0 ? n : 0);
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
			}
			try {
				FileOutputStream permissions_f = new FileOutputStream(permissions_file);
				permissions_f.write(required_permissions.getBytes());
				permissions_f.flush();
				permissions_f.close();
				// World-readable and writable on API 9 and later.
				if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
					permissions_file.setReadable(true, false);
					permissions_file.setWritable(true, false);
				}
			}
			catch (IOException e) {
			}
			for (int i = 0; i < requiredPermissionsTable.length; ++i) {
				if (checkSelfPermission(requiredPermissionsTable[i]) != PackageManager.PERMISSION_GRANTED) {
					refused_permissions += requiredPermissionsTable[i] + "\n";
					int n = asked_permissions.indexOf(requiredPermissionsTable[i] + "\n");
					// A match counts only at the start of a line, so one name cannot match the
					// tail of a longer one; e.g. "android.permission.CAMERA\n" found at n = 0
					// counts as already asked.
					if (n == -1 || (n != 0 && asked_permissions.charAt(n-1) != '\n')) {
						new_permissions += requiredPermissionsTable[i] + "\n";
					}
				}
			}
			if (!refused_permissions.equals(""))
				trc("Refused permissions " + refused_permissions);
			// The whole table is requested when at least one refused permission is new; refusals
			// already asked about go straight on to onPermissionGranted.
			if (!new_permissions.equals(""))
				requestPermissions(requiredPermissionsTable, REQUEST_PERMISSIONS_CODE);
			else
				onPermissionGranted();
		}
		else
			onPermissionGranted();
	}

	/**
	 * Both outcomes continue startup the same way; an empty result array starts nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode == REQUEST_PERMISSIONS_CODE) {
			int i = 0;
			while (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED)
				++i;
			if (grantResults.length != 0) {
				if (i == grantResults.length)
					onPermissionGranted();
				else
					onPermissionGranted();
			}
		}
	}

	private void onPermissionGranted() {

		// Published here, not in onCreate, so instance() stays null while the permission dialog is
		// showing.
		PhoneAndroidActivity.instance = this;

        activityStateActive = true;
		if (PhoneAndroidService.isReady()) {
			// activityStarted is reset before the service is told permissions are handled.
			PhoneAndroidService.instance().activityStarted = false;
			PhoneAndroidService.instance().onPermissionGranted();
			PhoneAndroidService.instance().update_forms_state();
		}

		if (Build.VERSION.SDK_INT >= 14) {
			systemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int newVisibility) {
					// The navigation bar reappearing while blanked counts as a touch, which starts
					// the timer to hide it again.
					if ((mLastSystemUiVisibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 &&
							(newVisibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 &&
							sProximityDependentActivities.contains(instance()))
						proximityTouch();
					mLastSystemUiVisibility = newVisibility;
				}
			};
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(systemUiVisibilityChangeListener);
		}
		updateProximitySensor();
		if (PhoneAndroidService.isReady()) {
			log_browser = PhoneAndroidService.instance().log_browser;
			// Replays state the service already holds, so a newly created activity matches an
			// ongoing call: presentation, handset, speaker, headset, communication and pending
			// reset.
			if (PhoneAndroidService.instance().callPresentation && !callPresentation)
				onCallPresentationStart();
			if (PhoneAndroidService.instance().handsetMode && !PhoneAndroidService.instance().hookstateOffhook && !PhoneAndroidService.instance().headsetSwitched && !PhoneAndroidService.instance().speakerphoneSwitched)
				onHandsetStart();
			if (PhoneAndroidService.instance().speakerphoneMode && !PhoneAndroidService.instance().speakerphoneSwitched)
				onSpeakerphoneStart();
			if (PhoneAndroidService.instance().headsetMode && !PhoneAndroidService.instance().headsetSwitched)
				onHeadsetStart();
			if (PhoneAndroidService.instance().communicationUp && !communicationUp)
				onCommunicationStart();
			if (PhoneAndroidService.instance().resetUploadPending)
				onResetNotify();
			PhoneAndroidService.instance().resumeCameras();
			on_orientation_adaptation();
			on_display_on_if_charging();
			on_webserver_started();
			on_cpu_shutdown();
			update_calls_to_display();
		}
		// A dial intent arriving at launch: dial if registered, drop it during a call, or give
		// registration 3 s before dropping it.
		if (getIntent().getData() != null && PhoneAndroidService.isReady()) {
			if (PhoneAndroidService.instance().outgoingCallIntentChecked)
				return;
			if (PhoneAndroidService.instance().hookstateOffhook || PhoneAndroidService.instance().callPresentation)
				new_outgoing_call_failed();
			else if (PhoneAndroidService.instance().registrationStateUp)
				new_outgoing_call(getIntent());
			else
				mHandler.postDelayed(outgoingCallIntentRunnable, 3000);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves WebView history into outState for on_webserver_started to restore.
		WebView webview = (WebView)findViewById(R.id.webview);
		if (webview != null)
			webview.saveState(outState);
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Cameras are paused and resumed so they pick up the new configuration.
		if (PhoneAndroidService.isReady()) {
			PhoneAndroidService.instance().pauseCameras();
			PhoneAndroidService.instance().resumeCameras();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Restores the backed-up locale when the activity stops.
		fixLocale();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Recorded so onResume can measure how long the page was in the background.
		onPauseTimestamp = System.currentTimeMillis() / 1000;
		if (PhoneAndroidActivity.instance != null) {
			// fake true restores the window now rather than waiting for a far reading.
			stopProximitySensorForActivity(this, true);
			activityStateActive = false;
			if (PhoneAndroidService.isReady()) {
				PhoneAndroidService.instance().removeAllLocalNotifications();
				PhoneAndroidService.instance().pauseCameras();
				PhoneAndroidService.instance().update_forms_state();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityStateActive = true;
		// Seconds since the last pause, or since onCreate on the first resume.
		webviewPauseDuration = System.currentTimeMillis() / 1000 - onPauseTimestamp;
		if (!PhoneAndroidService.isReady()) {
			if (Build.VERSION.SDK_INT >= 26)
				startForegroundService(new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class));
			else
				startService(new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class));
		}
		if (PhoneAndroidService.isReady()) {
			PhoneAndroidService.instance().update_forms_state();
			updateProximitySensor();
			// The keyguard may have been unlocked while paused; if so restricted use ends here.
			if (restrictedUse) {
				KeyguardManager keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
				if (!keyguardManager.inKeyguardRestrictedInputMode()) {
					restrictedUse = false;
					mHandler.removeCallbacks(check_restricted_use_runnable);
					update_restricted_use();
				}
			}
			PhoneAndroidService.instance().resumeCameras();
			on_webserver_started();
		}
	}

	/**
	 * The static instance is cleared after proximity and service updates. The charging and
	 * communication wake locks and the media button receiver are let go last.
	 */
	@Override
	protected void onDestroy() {
		// The instance check makes the cleanup run only for an activity that completed
		// onPermissionGranted.
		super.onDestroy();
		if (PhoneAndroidActivity.instance() != null) {
			stopProximitySensorForActivity(this, true);
			activityStateActive = false;
			if (PhoneAndroidService.isReady()) {
				PhoneAndroidService.instance().pauseCameras();
				PhoneAndroidService.instance().update_forms_state();
			}
			PhoneAndroidActivity.instance = null;
		}
		// chargingWakeLock aliases the bright or dimmed lock, so releasing it frees that shared
		// lock object.
		if (chargingWakeLock != null && chargingWakeLock.isHeld())
			chargingWakeLock.release();
		if (communicationWakeLock.isHeld())
			communicationWakeLock.release();
		unregisterRemoteControl();
	}
}
