/*
 * Drives MonitorActivity, ServerActivity, SettingsActivity and MonitorService under Robolectric
 * against a real HTTP server on a free loopback port. Each test stores servers in the "ServerList"
 * preferences under indexed keys, launches the list, and checks rows, stored entries, favicon
 * files, requests the server saw, toasts and notifications. Checks and favicon loads finish on
 * other threads, so results are awaited with waitFor, which polls while advancing the main looper.
 * startMonitoring does the host's part: it registers the service's binder, flips the switch, then
 * runs the service lifecycle by hand.
 */
package ch.elletia.keepup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics make Bitmap pixels and PNG encoding behave as on a device. The qualifiers fix a
 * screen size so that each test's rows are laid out and reachable through getChildAt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class MonitorActivityTest {

  private Application app;
  private HttpServer server;
  private String base;
  /**
   * Filled on the server's handler thread and read on the test thread, hence the synchronized
   * list. Entries look like "HEAD /ok" or "GET /favicon.ico".
   */
  private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
  /**
   * Body served for /favicon.ico. While it is null, that path gets 404.
   */
  private byte[] favicon;
  private ActivityController<MonitorActivity> controller;
  private MonitorActivity activity;
  /**
   * Set only by startMonitoring. tearDown destroys it when set, so a test that destroys it itself
   * clears it.
   */
  private ServiceController<MonitorService> service;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // The permission is granted so the app can post notifications that the tests then read back.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Port 0 lets the system pick a free port, and base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      requests.add(exchange.getRequestMethod() + " " + path);
      if (path.equals("/favicon.ico") && favicon != null) {
        exchange.sendResponseHeaders(200, favicon.length);
        try (OutputStream body = exchange.getResponseBody()) { body.write(favicon); }
      } else {
        // Status is chosen by path prefix: "/ok/beta" gives 200, "/fail" gives 500, and anything
        // else, such as "/" or an unset favicon, gives 404. A length of -1 sends no body.
        exchange.sendResponseHeaders(path.startsWith("/ok") ? 200 : path.startsWith("/fail") ? 500 : 404, -1);
      }
      // Ends the exchange even when no body stream was opened.
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void tearDown() {
    if (service != null) service.destroy();
    server.stop(0);
  }

  // --- helpers ---

  private void store(int index, String name, String path, boolean active) {
    // Writes one server under keys carrying its index: index 1 gives Name1, Address1, Retry1 and
    // Active1. Retry is always 1 and the address is base plus path. commit writes synchronously,
    // so the entry is there before the activity reads it.
    stored().edit().putString("Name" + index, name).putString("Address" + index, base + path)
        .putInt("Retry" + index, 1).putBoolean("Active" + index, active).commit();
  }

  private static Bitmap solid(int color) {
    // A 2x2 bitmap of one color. Tests compare its pixel (0,0) after a PNG round trip.
    Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    return bitmap;
  }

  private File faviconFile(int index) {
    // Favicons are files named after the server's index, e.g. favicon1.png, in the app's external
    // files directory. When servers are reindexed, the files must follow.
    return new File(app.getExternalFilesDir(null), "favicon" + index + ".png");
  }

  private void storeFavicon(int index, int color) throws Exception {
    try (OutputStream out = new FileOutputStream(faviconFile(index))) {
      solid(color).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  private void launch() {
    // setup runs create, start, resume and the first layout.
    controller = Robolectric.buildActivity(MonitorActivity.class).setup();
    activity = controller.get();
    idle();
  }

  private static void idle() {
    // Runs the main looper's tasks due within 50 ms of simulated time. Work posted to the main
    // thread waits until the looper is advanced.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
  }

  private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    // Polls every 20 ms for up to 10 s of real time, idling the main looper each round so results
    // posted from worker threads reach the views. On timeout it fails with the given description.
    long deadline = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
      Thread.sleep(20);
      idle();
    }
  }

  private ListView list() {
    return activity.getListView();
  }

  private String rowText(int position, int viewId) {
    // getChildAt counts laid-out children, which equal adapter positions here because every test's
    // few rows fit on the screen.
    return ((TextView) list().getChildAt(position).findViewById(viewId)).getText().toString();
  }

  private SharedPreferences stored() {
    // The server list has its own private preferences file, apart from the default preferences
    // that hold the notification switches.
    return app.getSharedPreferences("ServerList", Context.MODE_PRIVATE);
  }

  /** Opens ServerActivity as MonitorActivity asked for it. */
  private static ServerActivity open(ShadowActivity.IntentForResult request) {
    // Builds the form from the intent MonitorActivity started for a result, so the form gets the
    // same extras.
    return Robolectric.buildActivity(ServerActivity.class, request.intent).setup().get();
  }

  /** Fills the form in and saves; returns the result. */
  private Intent saveServer(ServerActivity form, String name, String path) {
    ((EditText) form.findViewById(R.id.editTextName)).setText(name);
    ((EditText) form.findViewById(R.id.editTextAddress)).setText(base + path);
    // A valid form finishes with RESULT_OK and returns its data in the result intent, which
    // callers hand to receiveResult on the list.
    shadowOf(form).clickMenuItem(R.id.menu_save);
    assertTrue(form.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    return shadowOf(form).getResultIntent();
  }

  /** The action bar's switch: the first Switch in the window. */
  private Switch onOffSwitch() {
    // Breadth-first walk from the decor view: each popped ViewGroup queues its children, until the
    // head of the queue is a Switch. The walk relies on such a switch being in the window.
    ArrayDeque<View> views = new ArrayDeque<>(List.of(activity.getWindow().getDecorView()));
    while (!(views.peek() instanceof Switch)) {
      View view = views.pop();
      if (view instanceof ViewGroup) {
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.add(((ViewGroup) view).getChildAt(i));
      }
    }
    return (Switch) views.peek();
  }

  /** The action bar's views with this text: its items shown in the bar. */
  private ArrayList<View> shown(String text) {
    ArrayList<View> views = new ArrayList<>();
    // Collects views whose text matches, ignoring case. Only items shown as actions in the bar
    // exist as views here.
    activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
    return views;
  }

  private Bitmap rowFavicon(int position) {
    // Rows without a favicon still hold a BitmapDrawable, whose bitmap is null, as the first test
    // asserts for Beta.
    return ((BitmapDrawable) ((ImageView) list().getChildAt(position).findViewById(R.id.imageFavicon)).getDrawable()).getBitmap();
  }

  /** Switches monitoring on and does the host's part: creates, starts and binds the service. */
  private void startMonitoring() {
    // Robolectric looks up the binder when bindService is called, so the service's binder comes first.
    Intent bind = new Intent(app, MonitorService.class);
    service = Robolectric.buildService(MonitorService.class, bind);
    // Registers a LocalBinder of this very service instance, so the activity's bindService
    // connects to the same object whose statuses the test reads.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().new LocalBinder());
    onOffSwitch().setChecked(true);
    // Robolectric only records started services. The recorded intent is checked, then fed to
    // onCreate, onStartCommand and onBind by hand, in the order the system would use.
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(bind.getComponent(), intent.getComponent());
    service.get().onCreate();
    service.get().onStartCommand(intent, 0, 1);
    service.get().onBind(intent);
    // Lists the service as running in the ActivityManager shadow, so any query for running
    // services finds it.
    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
    info.service = intent.getComponent();
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(info));
    idle();
  }

  private ServerStatus status(int index) {
    // Statuses are read straight from the service and indexed like the stored servers.
    return service.get().getServerStatus().get(index);
  }

  private Notification notification(int id) {
    // Returns null when no notification has that id. The tests find a server's failure
    // notification under the server's index.
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
  }

  // --- job 1: start ---

  @Test
  public void listShowsStoredServersWithFaviconNameAddressAndStatus() throws Exception {
    store(0, "Alpha", "/ok", true);
    store(1, "Beta", "/fail", true);
    storeFavicon(0, Color.RED);
    launch();

    // Two rows only, because nothing is stored under index 2.
    assertEquals(2, list().getChildCount());
    assertEquals("Alpha", rowText(0, R.id.textName));
    assertEquals(base + "/fail", rowText(1, R.id.textAddress));
    // No check has run yet, so the status time is 0 and the status text is empty.
    assertEquals("", rowText(0, R.id.textStatus));
    assertEquals(Color.RED, rowFavicon(0).getPixel(0, 0));
    // Beta has no favicon1.png, so its row shows no bitmap.
    assertNull(rowFavicon(1));
    assertFalse(onOffSwitch().isChecked());
    // New is in the bar from the start. Refresh appears only once monitoring runs.
    assertEquals(1, shown("New").size());
    assertTrue(shown("Refresh").isEmpty());
  }

  // --- jobs 2, 3, 4, 5, 11: the list ---

  @Test
  public void newServerIsSavedShownStoredAndGetsItsFavicon() throws Exception {
    store(0, "Alpha", "/ok", true);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    solid(Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, png);
    // Served as the body for GET /favicon.ico, which the test expects the app to request for a new
    // server.
    favicon = png.toByteArray();
    launch();

    assertTrue(shown("New").get(0).performClick());
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    ServerActivity form = open(request);
    assertEquals("New server", form.getTitle().toString());
    assertEquals("https://", ((EditText) form.findViewById(R.id.editTextAddress)).getText().toString());
    assertEquals("60", ((EditText) form.findViewById(R.id.editTextPeriod)).getText().toString());

    // The new server lands at index 1 after Alpha. Its favicon is written off the main thread, so
    // the test waits for favicon1.png.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, saveServer(form, "Gamma", "/ok/gamma"));
    waitFor("favicon stored", () -> faviconFile(1).exists());

    assertTrue(requests.contains("GET /favicon.ico"));
    assertEquals(Color.BLUE, BitmapFactory.decodeFile(faviconFile(1).getPath()).getPixel(0, 0));
    assertEquals("Gamma", stored().getString("Name1", null));
    assertEquals(base + "/ok/gamma", stored().getString("Address1", null));
    assertEquals("Gamma", rowText(1, R.id.textName));

    // A full teardown and a fresh launch show that the entry and the favicon come back from
    // storage alone.
    controller.pause().stop().destroy();
    launch();
    assertEquals(2, list().getChildCount());
    assertEquals("Gamma", rowText(1, R.id.textName));
    assertEquals(Color.BLUE, rowFavicon(1).getPixel(0, 0));
  }

  @Test
  public void editedServerReplacesItsOwnRowAndEntry() throws Exception {
    store(0, "Alpha", "/ok", true);
    store(1, "Beta", "/fail", true);
    launch();

    // Clicking row 1 opens the edit form filled with that server.
    shadowOf(list()).performItemClick(1);
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    ServerActivity form = open(request);
    assertEquals("Edit server", form.getTitle().toString());
    assertEquals("Beta", ((EditText) form.findViewById(R.id.editTextName)).getText().toString());

    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, saveServer(form, "Beta2", "/ok/beta"));
    waitFor("edit stored", () -> "Beta2".equals(stored().getString("Name1", null)));

    assertEquals(base + "/ok/beta", stored().getString("Address1", null));
    // Index 0 is untouched because the edit replaces only its own entry.
    assertEquals("Alpha", stored().getString("Name0", null));
    assertEquals(2, list().getChildCount());
    assertEquals("Alpha", rowText(0, R.id.textName));
    assertEquals("Beta2", rowText(1, R.id.textName));
  }

  @Test
  public void invalidInputShowsItsMessageAndKeepsTheScreenOpen() {
    // Each row fills the five fields in order and expects its toast. In the last row, 3 retries x
    // 4 s timeout = 12 exceeds the 10 s period.
    String[][] cases = {
        // name, address, timeout, period, retry, message
        {"", "http://a", "3", "60", "3", "Please enter a name."},
        {"A", "", "3", "60", "3", "Please enter an address."},
        {"A", "http://a", "x", "60", "3", "The timeout must be between 1 and 10 seconds."},
        {"A", "http://a", "11", "60", "3", "The timeout must be between 1 and 10 seconds."},
        {"A", "http://a", "3", "9", "3", "The period must be between 10 and 999 seconds."},
        {"A", "http://a", "3", "60", "0", "The retries must be between 1 and 5."},
        {"A", "http://a", "4", "10", "3", "Retries times timeout must not exceed the period."},
    };
    // An empty ServerData extra opens the form directly, without the list.
    Intent intent = new Intent(app, ServerActivity.class).putExtra("ServerData", new ServerData());
    ServerActivity form = Robolectric.buildActivity(ServerActivity.class, intent).setup().get();
    int[] fields = {R.id.editTextName, R.id.editTextAddress, R.id.editTextTimeout, R.id.editTextPeriod, R.id.editTextRetry};
    for (String[] c : cases) {
      for (int i = 0; i < fields.length; i++) ((EditText) form.findViewById(fields[i])).setText(c[i]);
      shadowOf(form).clickMenuItem(R.id.menu_save);
      // If a case fails, the assertion message names it by its joined inputs.
      assertEquals(c[0] + c[2] + c[3] + c[4], c[5], ShadowToast.getTextOfLatestToast());
      assertFalse(form.isFinishing());
    }
    // retries x timeout equal to the period is allowed
    ((EditText) form.findViewById(R.id.editTextTimeout)).setText("5");
    ((EditText) form.findViewById(R.id.editTextRetry)).setText("2");
    // The fields now hold timeout 5, retries 2 and the period 10 from the last case. 5 x 2 = 10
    // equals the period, so saving finishes the form.
    shadowOf(form).clickMenuItem(R.id.menu_save);
    assertTrue(form.isFinishing());
  }

  @Test
  public void deleteRemovesTheServerReindexesTheRestAndTheirFavicons() throws Exception {
    store(0, "Alpha", "/ok", true);
    store(1, "Beta", "/ok", true);
    store(2, "Gamma", "/ok", true);
    storeFavicon(0, Color.RED);
    storeFavicon(1, Color.GREEN);
    storeFavicon(2, Color.BLUE);
    launch();

    View row = list().getChildAt(1);
    // The long click selects row 1, which brings Delete into the bar.
    list().getOnItemLongClickListener().onItemLongClick(list(), row, 1, 1);
    idle();
    assertTrue(row.isSelected());

    assertTrue(shown("Delete").get(0).performClick());
    idle();

    // Deleting index 1 moves Gamma from index 2 to 1 in the preferences and moves favicon2.png to
    // favicon1.png. Nothing is left under index 2.
    assertEquals(2, list().getChildCount());
    assertEquals("Gamma", rowText(1, R.id.textName));
    assertEquals("Alpha", stored().getString("Name0", null));
    assertEquals("Gamma", stored().getString("Name1", null));
    assertFalse(stored().contains("Name2"));
    assertEquals(Color.RED, BitmapFactory.decodeFile(faviconFile(0).getPath()).getPixel(0, 0));
    assertEquals(Color.BLUE, BitmapFactory.decodeFile(faviconFile(1).getPath()).getPixel(0, 0));
  }

  @Test
  public void serverDeletedWhileItsFaviconLoadsStaysDeleted() throws Exception {
    store(0, "Alpha", "/ok", true);
    launch();
    // The bare socket's backlog takes the TCP connection, but nothing answers until accept. That
    // keeps Gamma's favicon fetch pending through the delete.
    try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // Points the new server at the silent socket instead of the HTTP server.
      base = "http://127.0.0.1:" + slow.getLocalPort();
      shadowOf(activity).clickMenuItem(R.id.menu_new);
      ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
      shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, saveServer(open(request), "Gamma", "/"));
      idle();
      list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(1), 1, 1);
      idle();
      assertTrue(shown("Delete").get(0).performClick());
      idle();
      slow.accept().close(); // the favicon request ends only after the delete
    }
    // Gives the ended favicon fetch time to report back. Its result must not restore the deleted
    // row or entry.
    Thread.sleep(300);
    idle();
    assertEquals(1, list().getChildCount());
    assertFalse(stored().contains("Name1"));
  }

  @Test
  public void settingsOpenTheAppNotificationSettingsAndStoreTheSwitches() {
    launch();
    shadowOf(activity).clickMenuItem(R.id.menu_settings);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    // The settings item opens the system notification settings for this package.
    assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", intent.getAction());
    assertEquals("ch.elletia.keepup", intent.getStringExtra("android.provider.extra.APP_PACKAGE"));

    // SettingsActivity is built directly. Clicking each of its three rows turns that switch on in
    // the default preferences.
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    for (int i = 0; i < 3; i++) shadowOf(settings.getListView()).performItemClick(i);
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    assertTrue(preferences.getBoolean("sound", false));
    assertTrue(preferences.getBoolean("vibration", false));
    assertTrue(preferences.getBoolean("lights", false));
  }

  // --- jobs 6 to 10: monitoring ---

  @Test
  public void switchingOnStartsTheForegroundServiceAndBinds() {
    store(0, "Alpha", "/ok", true);
    launch();
    startMonitoring();

    // Starting shows a toast and a foreground notification, and it holds a wake lock.
    assertEquals("Monitoring started", ShadowToast.getTextOfLatestToast());
    Notification persistent = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("Monitoring your servers", persistent.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertTrue(activity.isServiceBound());
    assertTrue(onOffSwitch().isChecked());
    // Refresh is shown once monitoring runs.
    assertEquals(1, shown("Refresh").size());
  }

  @Test
  public void checksActiveServersNotifiesFailuresAndShowsStatuses() throws Exception {
    store(0, "Alpha", "/ok", true);
    store(1, "Beta", "/fail", true);
    // Idle is stored inactive, so it must never be requested.
    store(2, "Idle", "/ok/idle", false);
    launch();
    startMonitoring();
    // Alpha's /ok answers 200 and Beta's /fail answers 500. Their rows show the status formatted
    // by ServerListAdapter.
    waitFor("statuses in rows", () -> rowText(0, R.id.textStatus).startsWith("OK, checked at ")
        && rowText(1, R.id.textStatus).startsWith("1 failure, checked at "));

    assertEquals(0, status(0).getFailures());
    assertEquals(1, status(1).getFailures());
    // The inactive server is never checked, so its time stays 0 and its row stays empty.
    assertEquals(0, status(2).getTimeUpdated());
    assertTrue(requests.contains("HEAD /ok") && requests.contains("HEAD /fail"));
    assertFalse(requests.contains("HEAD /ok/idle"));
    assertEquals("", rowText(2, R.id.textStatus));

    // Beta's failure notification has id 1, Beta's index. Alpha, checked OK, has none.
    Notification event = notification(1);
    assertEquals("Beta is down", event.tickerText.toString());
    assertEquals("Beta", event.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("1 failure", event.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertNull(notification(0));
  }

  @Test
  public void checkClosesItsConnection() throws Exception {
    // A raw socket lets the test read the request itself and see whether the client closes the
    // connection after the reply.
    try (ServerSocket raw = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      raw.setSoTimeout(10000);
      base = "http://127.0.0.1:" + raw.getLocalPort();
      store(0, "Alpha", "/ok", true);
      launch();
      startMonitoring();
      try (Socket connection = raw.accept()) {
        connection.setSoTimeout(5000);
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        // Skips the request line and headers up to the blank line that ends them.
        while (!in.readLine().isEmpty()) { }
        connection.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
        // -1 means the client closed its side after the empty 200 reply. An open connection would
        // block the read until the 5 s timeout throws.
        assertEquals(-1, in.read());
      }
    }
  }

  @Test
  public void checkWaitingWhileTheListIsReplacedDoesNotRun() throws Exception {
    store(0, "Alpha", "/ok", true);
    launch();
    // Reflection reaches the service's private static lock. Holding it makes Alpha's due check
    // wait.
    Field sync = MonitorService.class.getDeclaredField("oSYNC");
    sync.setAccessible(true);
    synchronized (sync.get(null)) {
      startMonitoring();
      Thread.sleep(500); // Alpha's check is due and waits for the lock
      ServerData idle = new ServerData();
      idle.setAddress(base + "/ok/idle");
      idle.setActive(false);
      // While the check waits, the list is replaced by one inactive server. Once the lock is
      // released, the waiting check must send nothing.
      service.get().updateService(new ArrayList<>(List.of(idle)));
    }
    Thread.sleep(300);
    // No request reached the server: not Alpha's old address and not the inactive one.
    assertTrue(requests.isEmpty());
  }

  @Test
  public void withoutNetworkServersAreSuspendedAndNotRequested() throws Exception {
    store(0, "Alpha", "/ok", true);
    // With no active network, checks mark servers suspended instead of sending requests.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    launch();
    startMonitoring();
    waitFor("suspended row", () -> rowText(0, R.id.textStatus).startsWith("Suspended"));

    assertTrue(status(0).isSuspended());
    // A suspension does not count as a failure.
    assertEquals(0, status(0).getFailures());
    assertTrue(requests.isEmpty());
  }

  @Test
  public void refreshChecksAgainAtOnce() throws Exception {
    store(0, "Beta", "/fail", true);
    launch();
    startMonitoring();
    waitFor("first check", () -> status(0).getFailures() == 1);

    // Refresh checks at once, so the second failure brings the plural text into Beta's
    // notification under id 0.
    assertTrue(shown("Refresh").get(0).performClick());
    waitFor("second check", () -> status(0).getFailures() == 2);
    assertEquals("2 failures", notification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    waitFor("row update", () -> rowText(0, R.id.textStatus).startsWith("2 failures,"));
  }

  @Test
  public void switchingOffStopsTheServiceAndClearsTheStatuses() throws Exception {
    store(0, "Beta", "/fail", true);
    launch();
    startMonitoring();
    waitFor("first check", () -> !rowText(0, R.id.textStatus).isEmpty());

    onOffSwitch().setChecked(false);
    // Switching off unbinds the activity and stops the service.
    assertFalse(activity.isServiceBound());
    assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    // Robolectric only records the stop, so the test destroys the service itself. Clearing the
    // field keeps tearDown from destroying it again.
    service.destroy();
    service = null;
    idle();

    assertEquals("Monitoring stopped", ShadowToast.getTextOfLatestToast());
    // After the stop, Beta's failure notification is gone and the wake lock is released.
    assertNull(notification(0));
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    // Without the service, the row goes back to an empty status.
    assertEquals("", rowText(0, R.id.textStatus));
  }

  @Test
  public void comingBackRebindsShowsStatusesAndHandsOverEdits() throws Exception {
    store(0, "Beta", "/fail", true);
    launch();
    startMonitoring();
    waitFor("first check", () -> status(0).getFailures() == 1);

    shadowOf(list()).performItemClick(0);
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    // Pausing unbinds, so the edit arrives while unbound. Resuming binds again, and the service
    // then checks the edited address.
    controller.pause();
    assertFalse(activity.isServiceBound());
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, saveServer(open(request), "Beta", "/ok/beta"));
    controller.resume();
    idle();

    assertTrue(activity.isServiceBound());
    waitFor("check of the edited address", () -> requests.contains("HEAD /ok/beta"));
    waitFor("row update", () -> rowText(0, R.id.textStatus).startsWith("OK"));
    // The OK check of the edited address brings the failure count back to 0.
    assertEquals(0, status(0).getFailures());
  }
}
