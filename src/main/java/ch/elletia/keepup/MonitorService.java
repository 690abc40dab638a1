/*
 * Runs a bound and started Android service that checks a list of servers with periodic HTTP HEAD
 * requests and reports each result. Binding delivers the ServerData list. setupData builds a
 * parallel ServerStatus list, and setupTimers gives each active server its own Timer. That Timer's
 * MonitorTask probes the address, updates the server's status, posts a failure notification and
 * sends a local broadcast. The lists and timer array are touched only while holding the static
 * oSYNC lock, so no task runs while updateService or restartMonitors is cancelling and rebuilding
 * timers. A partial wake lock is held from onCreate to onDestroy.
 */
package ch.elletia.keepup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.hc.client5.http.classic.methods.HttpHead;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.util.Timeout;

public class MonitorService extends Service {
	/**
	 * Action of the local broadcast sent after each check; the extras under strDATA_INDEX and
	 * strDATA_STATUS carry the server's list position and its ServerStatus.
	 */
	public static final String strACTION_STATUS_UPDATE = "StatusUpdate";
	public static final String strDATA_INDEX          = "Index";
	public static final String strDATA_STATUS         = "Status";

	private static final String strTAG = "MonitorService";
	private static final int nNOTIFICATION_SERVICE = -1;
	private static final String strCHANNEL_ID_SERVICE = "ch.elletia.keepup.channel.service";
	private static final String strCHANNEL_ID_ERRORS = "ch.elletia.keepup.channel.errors";
	private static final String strGROUP_ID_EVENTS  = "ch.elletia.keepup.group.events";

	public static final String strSERVER_LIST_ID = "ServerList";
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(strTAG, "onBind: begin");
		ArrayList<ServerData> lstServerData = intent.getParcelableArrayListExtra(strSERVER_LIST_ID);
		setupData(lstServerData);
		setupTimers();
		Log.i(strTAG, "onBind: end");
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.i(strTAG, "onRebind: ...");
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(strTAG, "onUnbind: ...");
		// Returning true makes the system call onRebind, not onBind, when a client binds again
		// after all have unbound, so a list in that later intent is not read; updateService is the
		// way to replace it.
		return true;
	}


	/**
	 * Gives in-process clients the service instance itself so they can call getServerStatus,
	 * updateService and restartMonitors directly.
	 */
	public class LocalBinder extends Binder {
		 MonitorService getService() {
			return MonitorService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Returns a shallow copy: the caller gets its own list but shares the ServerStatus objects
	 * that the timer tasks keep changing.
	 */
	public ArrayList<ServerStatus> getServerStatus() {
		Log.i(strTAG, "getServerStatus: ...");
		synchronized (oSYNC) {
			return (ArrayList<ServerStatus>) mlstServerStatus.clone();
		}
	}

	/**
	 * The list is cloned before locking so later edits to the caller's list do not change what is
	 * monitored, though the ServerData elements are shared. Timers stop before setupData replaces
	 * the statuses, so every failure count starts again at zero.
	 */
	public void updateService(ArrayList<ServerData> lstServerData) {
		Log.i(strTAG, "updateService: ...");
		ArrayList<ServerData> lstNewData = (ArrayList<ServerData>) lstServerData.clone();
		synchronized (oSYNC) {
			stopTimers();
			setupData(lstNewData);
			setupTimers();
		}
	}

	/**
	 * Keeps the current data and statuses; every active server is checked again about 100 ms
	 * later.
	 */
	public void restartMonitors() {
		Log.i(strTAG, "restartMonitors: ...");
		synchronized (oSYNC) {
			stopTimers();
			setupTimers();
		}
	}


	/**
	 * Acquired in onCreate and released in onDestroy, keeping the CPU awake so the timers keep
	 * firing.
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Makes one fresh ServerStatus per entry, inactive ones included, so status index i always
	 * matches data index i.
	 */
	private void setupData(ArrayList<ServerData> lstServerData) {
		synchronized (oSYNC) {
			mlstServerData = lstServerData;
			mlstServerStatus = new ArrayList<>();
			for (int i = 0; i < mlstServerData.size(); ++i) {
				mlstServerStatus.add(new ServerStatus());
			}
		}
	}

	private void setupTimers() {
		synchronized (oSYNC) {
			// Assigned before any task is made, because each MonitorTask copies the current array
			// reference when constructed and later compares it to spot replacement.
			mTimerArr = new Timer[mlstServerData.size()];
			for (int i = 0; i < mlstServerData.size(); ++i) {
				mTimerArr[i] = null;
				ServerData oData = mlstServerData.get(i);
				if (oData.isActive()) {
					mTimerArr[i] = new Timer();
					MonitorTask oTask = new MonitorTask(i, oData.getRetry());
					// Period is in seconds: a period of 60 gives a first run after 100 ms, then
					// one every 60000 ms.
					mTimerArr[i].scheduleAtFixedRate(oTask, 100, mlstServerData.get(i).getPeriod() * 1000L);
				}
			}
		}
	}

	private void stopTimers() {
		synchronized (oSYNC) {
			// Inactive slots are null and skipped. Cancelling does not stop a task already waiting
			// for oSYNC; the array check at the start of run catches that case.
			for (Timer oTimer : mTimerArr) {
				if (oTimer != null) { oTimer.cancel(); }
			}
		}
	}

	/**
	 * Rebuilds the android.net.Uri as a java.net.URI part by part for the HTTP client; a missing
	 * port arrives as -1, which java.net.URI treats as undefined, and bad parts throw
	 * URISyntaxException.
	 */
	private URI convertUri(Uri uri) throws URISyntaxException {
		return new URI(uri.getScheme(),
				uri.getUserInfo(), uri.getHost(), uri.getPort(),
				uri.getPath(), uri.getQuery(),
				uri.getFragment());
	}

	/**
	 * Sends one HEAD request with nTimeout seconds as both connect and response timeout, through a
	 * new client closed together with the response. Only status 200 counts as success; any other
	 * final code or any exception, including a bad address, yields false.
	 */
	private boolean requestServer(Uri uri, int nTimeout) {
		boolean bSuccess = false;
		try {
			HttpClientBuilder oClientBuilder = HttpClients.custom();
			RequestConfig.Builder oRequestBuilder = RequestConfig.custom();
			oClientBuilder.setDefaultRequestConfig(oRequestBuilder
					.setConnectTimeout(Timeout.ofSeconds(nTimeout))
					.setResponseTimeout(Timeout.ofSeconds(nTimeout)).build());

			HttpUriRequestBase oRequest = new HttpHead(convertUri(uri));

			try (CloseableHttpClient oHttpClient = oClientBuilder.build();
			     CloseableHttpResponse oResponse = oHttpClient.execute(oRequest)) {
				bSuccess = (oResponse.getCode() == HttpStatus.SC_OK);
			}

		} catch (Exception oEx) {
			// Ignore exceptions
		}
		return bSuccess;
	}

	/**
	 * One scheduled check of the server at list position mIdx; mRetryCnt is fixed at construction,
	 * so a changed retry count applies only after the timers are rebuilt.
	 */
	private class MonitorTask extends TimerTask {
		private final int mIdx;
		private final int mRetryCnt;
		private final Timer[] mTimers = mTimerArr;

		MonitorTask(int nIdx, int nRetryCnt) {
			mIdx = nIdx;
			mRetryCnt = nRetryCnt;
		}

		/**
		 * The whole check, retries and pauses included, runs under oSYNC, so checks of different
		 * servers happen one at a time. With no network the server is marked suspended without
		 * counting a failure. Otherwise up to mRetryCnt requests are made, with a 100 ms pause
		 * after each failed one. A retry count of 0 makes no request and counts as a failure.
		 */
		public void run() {
			Log.i(strTAG, "run: before sync " + mIdx);
			synchronized (oSYNC) {
				// Timers replaced while this task waited: it was cancelled.
				if (mTimers != mTimerArr) return;
				// Set before the network check so suspended runs also record when they happened.
				mlstServerStatus.get(mIdx).setTimeUpdated(System.currentTimeMillis());
				if (! isNetworkAvailable()) {
					mlstServerStatus.get(mIdx).setSuspended(true);
					broadcastStatus();
					return;
				}
				mlstServerStatus.get(mIdx).setSuspended(false);
				ServerData oData = mlstServerData.get(mIdx);
				Uri oUri = Uri.parse(oData.getAddress());
				boolean bSuccess = false;
				for (int i = 0; (!bSuccess) && (i < mRetryCnt); ++i) {
					Log.i(strTAG, "run: request sync " + mIdx + " retry " + i);
					bSuccess = requestServer(oUri, oData.getTimeout());
					if (!bSuccess) pause();
				}
				// A network loss during the tries counts as suspension, not as a server failure,
				// so the failure count stays unchanged.
				if (!bSuccess && !isNetworkAvailable()) {
					mlstServerStatus.get(mIdx).setSuspended(true);
					broadcastStatus();
					return;
				}
				if (bSuccess) {
					mlstServerStatus.get(mIdx).resetFailures();
				} else {
					mlstServerStatus.get(mIdx).incrementFailures();
					// The ticker is formatted from a resource with the server name as its only
					// argument. The text uses the failure count: 1 picks msg_notification_failure,
					// 2 or more msg_notification_failures.
					Object[] arrObjects = {mlstServerData.get(mIdx).getName()};
					int nResID = R.string.msg_notification_ticker;
					MessageFormat oFormatter = new MessageFormat(getString(nResID));
					String strTicker = oFormatter.format(arrObjects);

					String strTitle = mlstServerData.get(mIdx).getName();

					int nFailures = mlstServerStatus.get(mIdx).getFailures();
					arrObjects = new Object[] {nFailures};
					nResID = nFailures == 1 ? R.string.msg_notification_failure
							                : R.string.msg_notification_failures;
					oFormatter = new MessageFormat(getString(nResID));
					String strText = oFormatter.format(arrObjects);

					// mIdx is the notification id, so a later failure of the same server replaces
					// its earlier notification instead of adding one.
					createEventNotification(mIdx, strTicker, strTitle, strText);
				}
				broadcastStatus();
				Log.i(strTAG, "run: end sync " + mIdx + "; success=" + bSuccess);
			}
		}

		/**
		 * Sleeps 100 ms between tries while still holding oSYNC; an interrupt only shortens the
		 * pause.
		 */
		void pause() {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// ignore
			}
		}

		/**
		 * Goes through LocalBroadcastManager, so only receivers in this process get it. Callers
		 * hold oSYNC because the status list is read here.
		 */
		void broadcastStatus() {
			Intent oIntent = new Intent(strACTION_STATUS_UPDATE);
			oIntent.putExtra(strDATA_INDEX, mIdx);
			oIntent.putExtra(strDATA_STATUS, mlstServerStatus.get(mIdx));
			LocalBroadcastManager.getInstance(MonitorService.this).sendBroadcast(oIntent);
		}
	}

	/**
	 * Static, so it is shared by every instance of the service; it guards the data list, status
	 * list and timer array.
	 */
	private static final Object oSYNC = new Object();

	private NotificationManager mNotificationManager;

	private Bitmap mBmpEvent;
	private Bitmap mBmpService;

	private ConnectivityManager mConnectivityManager;

	@Override
	public void onCreate() {
		Log.i(strTAG, "onCreate: ...");
		super.onCreate();
		// Managers and bitmaps are fetched once here and used later by the notification and
		// network helpers.
		mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mBmpEvent = BitmapFactory.decodeResource(getResources(), R.drawable.server_red);
		mBmpService = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		Toast oToast = Toast.makeText(this, getString(R.string.msg_service_started), Toast.LENGTH_SHORT);
		oToast.show();
		Log.i(strTAG, "onCreate: WakeLock acquire");
		PowerManager oPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
		mWakeLock = oPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"ch.elletia.keepup:MonitorService");
		mWakeLock.acquire();
	}

	public void onDestroy() {
		Log.i(strTAG, "onDestroy: ...");
		stopTimers();
		// Also removes any server failure notifications still shown.
		mNotificationManager.cancelAll();
		Toast oToast = Toast.makeText(this, getString(R.string.msg_service_stopped), Toast.LENGTH_SHORT);
		oToast.show();
		Log.i(strTAG, "onDestroy: WakeLock release");
		mWakeLock.release();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Posts the ongoing notification on every start command; on Android O and later it also
		// puts the service in the foreground.
		createPersistentNotification();
		return super.onStartCommand(intent, flags, startId);
	}

	private void createPersistentNotification() {
		Intent oIntent = new Intent(this, MonitorActivity.class);
		oIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Android S and later require a mutability flag on PendingIntents, so FLAG_IMMUTABLE is
		// set there.
		int nPendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;

		// Notification channels exist only from Android O, so the channel is created only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String strName = getString(R.string.msg_notification_channel_service);
			NotificationChannel oChannel = new NotificationChannel(strCHANNEL_ID_SERVICE,
					strName, NotificationManager.IMPORTANCE_DEFAULT);
			mNotificationManager.createNotificationChannel(oChannel);
		}

		NotificationCompat.Builder oBuilder = new NotificationCompat.Builder(this, strCHANNEL_ID_SERVICE)
				.setSmallIcon(R.drawable.ic_stat_service)
				.setLargeIcon(mBmpService)
				.setTicker(getString(R.string.msg_service_started))
				.setContentTitle(getString(R.string.title_notification))
				.setContentText(getString(R.string.msg_notification_service))
				.setWhen(System.currentTimeMillis())
				.setContentIntent(PendingIntent.getActivity(this, 0, oIntent, nPendingFlags))
				.setOngoing(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(nNOTIFICATION_SERVICE, oBuilder.build());
		} else {
			mNotificationManager.notify(nNOTIFICATION_SERVICE, oBuilder.build());
		}
	}

	/**
	 * Builds a failure notification that opens MonitorActivity when tapped and then dismisses
	 * itself. From Android O the errors channel, grouped under events, supplies sound, lights and
	 * badge. Before O the same choices come from the "sound", "vibration" and "lights"
	 * preferences, each off by default.
	 */
	private void createEventNotification(int nId, CharSequence strTicker, CharSequence strTitle, CharSequence strText) {
		// Start Activity with flag
		Intent oIntent = new Intent(this, MonitorActivity.class);
		oIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		int nPendingFlags = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			nPendingFlags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent oPendingIntent = PendingIntent.getActivity(this, 0, oIntent, nPendingFlags);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String strGroupName = getString(R.string.msg_notification_group_events);
			NotificationChannelGroup oGroup = new NotificationChannelGroup(strGROUP_ID_EVENTS, strGroupName);
			mNotificationManager.createNotificationChannelGroup(oGroup);

			String strChannelName = getString(R.string.msg_notification_channel_errors);
			NotificationChannel oChannel = new NotificationChannel(strCHANNEL_ID_ERRORS,
					strChannelName, NotificationManager.IMPORTANCE_DEFAULT);
			oChannel.setGroup(strGROUP_ID_EVENTS);
			oChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
			oChannel.enableLights(true);
			oChannel.setLightColor(0xFF7B72B5);
			oChannel.setShowBadge(true);
			mNotificationManager.createNotificationChannel(oChannel);
		}

		NotificationCompat.Builder oBuilder = new NotificationCompat.Builder(this, strCHANNEL_ID_ERRORS);

		// Go through previous API's and set the settings
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			SharedPreferences oPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			boolean bSound = oPreferences.getBoolean("sound", false);
			boolean bVibration = oPreferences.getBoolean("vibration", false);
			boolean bLights = oPreferences.getBoolean("lights", false);

			// This Notification is used only to gather the DEFAULT_* bits passed to setDefaults.
			Notification oPreNotification = new Notification();
			if (bSound) { oPreNotification.defaults |= Notification.DEFAULT_SOUND; }
			if (bVibration) { oPreNotification.defaults |= Notification.DEFAULT_VIBRATE; }
			oBuilder.setDefaults(oPreNotification.defaults);

			// Lights flash 100 ms on, 5000 ms off.
			if (bLights) { oBuilder.setLights(0xFF7B72B5, 100, 5000); }
		}

		oBuilder.setSmallIcon(R.drawable.ic_stat_down);
		oBuilder.setLargeIcon(mBmpEvent);
		oBuilder.setTicker(strTicker);
		oBuilder.setWhen(System.currentTimeMillis());
		oBuilder.setContentIntent(oPendingIntent);
		oBuilder.setAutoCancel(true);

		// From Android N the server name is the title and the failure count the text; before N the
		// app title is shown, with the name as text and the count as content info.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			oBuilder.setContentTitle(strTitle);
			oBuilder.setContentText(strText);
			oBuilder.setContentInfo(strTicker);
		} else {
			oBuilder.setContentTitle(getString(R.string.title_notification));
			oBuilder.setContentText(strTitle);
			oBuilder.setContentInfo(strText);
		}

		mNotificationManager.notify(nId, oBuilder.build());
	}

	/**
	 * Data and status lists are parallel by index; mTimerArr has the same length, with null for
	 * inactive servers. All three change only under oSYNC.
	 */
	private ArrayList<ServerData> mlstServerData;
	private ArrayList<ServerStatus> mlstServerStatus;
	private Timer[] mTimerArr;

	/**
	 * Returns false when there is no active network or it is not both available and connected.
	 */
	private boolean isNetworkAvailable() {
		return(mConnectivityManager.getActiveNetworkInfo() != null &&
				mConnectivityManager.getActiveNetworkInfo().isAvailable() &&
				mConnectivityManager.getActiveNetworkInfo().isConnected());
	}


}
