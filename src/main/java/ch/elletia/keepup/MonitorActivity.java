/*
 * Shows the saved list of monitored servers, lets the user add, edit and delete them, and starts,
 * stops and binds to MonitorService, which checks the servers in the background. The server list
 * is stored in SharedPreferences as index-suffixed keys, with each favicon in a PNG file named by
 * the same index. Status reaches the list in three ways: a local broadcast for one server, a bulk
 * copy from the service when binding completes, and a 5-second timer that redraws rows while
 * bound. The service is unbound in onPause and rebound in onResume only if it is already running.
 * Edits made while unbound are pushed to the service once the next binding completes.
 */
package ch.elletia.keepup;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Switch;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.BufferedHttpEntity;

public class MonitorActivity extends ListActivity
{
  // Logging
  private static final String strTAG   = "MonitorActivity";

  // Constants
  private static final int nREQUEST_SERVER_NEW  = 1;
  /**
   * Request codes for ServerActivity; the same values are also sent to it as the request-mode
   * extra.
   */
  private static final int nREQUEST_SERVER_EDIT = 2;
  /**
   * Request code for the notification permission prompt; onRequestPermissionsResult only forwards
   * to super.
   */
  private static final int nNOTIFICATION_PERMISSION = 100;
  /**
   * Used as both the initial delay and the repeat interval of the refresh timer.
   */
  private static final int nUPDATE_PERIOD = 5000; // ms

  // Members
  private MonitorService              mMonitorService;

  /**
   * List order defines each item's index, which is also the suffix of its preference keys and
   * favicon file name.
   */
  private ArrayList<ServerData> m_lstServerData;
  /**
   * Non-null exactly while the delete action bar is shown.
   */
  private Object                m_oActionMode = null;
  private View                  m_oSelectedView = null;
  /**
   * Position chosen for deletion, or -1 when nothing is selected.
   */
  private int                   m_nSelectedItem = -1;
  private boolean               mServiceBound = false;
  /**
   * True from bindService until onServiceConnected, so onPause can unbind a binding that has not
   * completed yet.
   */
  private boolean               mServiceBinding = false;
  /**
   * Set when onPause drops the binding, so onActivityResult, which runs before onResume, knows the
   * service cannot be told about an edit yet.
   */
  private boolean               mSuspendedBinding = false;
  /**
   * Asks onServiceConnected to push the edited list to the service once binding completes.
   */
  private boolean               mTriggerUpdateService = false;
  private Timer                 mUpdateTimer;

  // Defines
  private static final String strKEY_NAME    = "Name";
  /**
   * Each key is followed by the item index, e.g. "Name3" for the fourth server.
   */
  private static final String strKEY_ADDRESS = "Address";
  private static final String strKEY_TIMEOUT = "Timeout";
  private static final String strKEY_PERIOD  = "Period";
  private static final String strKEY_RETRY   = "Retry";
  private static final String strKEY_ACTIVE  = "Active";

  private boolean isServiceBinding()
  {
    return mServiceBinding;
  }

  public boolean isServiceBound()
  {
    return mServiceBound;
  }

  private final ServiceConnection mConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // Bound to MonitorService, cast the IBinder and get the service instance
      MonitorService.LocalBinder binder = (MonitorService.LocalBinder) service;
      // Works only because MonitorService returns a LocalBinder in the same process.
      mMonitorService = binder.getService();

      mServiceBinding = false;
      mServiceBound   = true;

      Log.i(strTAG, "onServiceConnected: ServiceBound=" + isServiceBound());

      // Rebuilds the menu so the refresh item appears and the switch reflects the running service.
      invalidateOptionsMenu();

      if (mTriggerUpdateService) {
        mTriggerUpdateService = false;
        // Sends the list edited while the activity was unbound.
        mMonitorService.updateService(m_lstServerData);
      }

      // Copies every current status from the service into the list by index.
      updateStatus();
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      mServiceBound = false;

      Log.i(strTAG, "onServiceDisconnected: Service killed - ServiceBound" + isServiceBound());
    }
  };

  private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {

      // Ignores broadcasts while unbound, e.g. one still queued during a stop that has just reset
      // all statuses.
      if (!isServiceBound()) return;

      // The broadcast index selects the list row; it defaults to 0 if the extra is absent.
      int nIndex = intent.getIntExtra(MonitorService.strDATA_INDEX, 0);
      ServerStatus oServerStatus = intent.getParcelableExtra(MonitorService.strDATA_STATUS);

      m_lstServerData.get(nIndex).setStatus(oServerStatus);

      updateList();
    }
  };
  
  private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
    
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
      MenuInflater menuInflater = mode.getMenuInflater();
      menuInflater.inflate(R.menu.menu_cab_server_list, menu);

      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
      return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
      // The delete entry is the only item this action bar handles.
      if (item.getItemId() != R.id.menu_delete)
        return false;

      // Remove selected item
      int nRemovedItem = m_nSelectedItem;
      // Shifts every later item down by one; saveServerList then renumbers them to match.
      m_lstServerData.remove(nRemovedItem);
      m_oSelectedView = null;
      m_nSelectedItem = -1;
      // Removes the favicon file at the deleted index; the saveServerList call below rewrites the
      // remaining favicons under their new indices.
      deleteExternalStorageFaviconFile(nRemovedItem);

      saveServerList();
      updateList();

      // Closing the bar runs onDestroyActionMode, which clears the selection.
      mode.finish();

      // The service receives the shortened list only when bound; otherwise it keeps the old one.
      if (isServiceBound())
        mMonitorService.updateService(m_lstServerData);

      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
      m_oActionMode = null;
      
      if (m_oSelectedView != null)
        m_oSelectedView.setSelected(false);

      m_nSelectedItem = -1;
    }
  };

  private final DataSetObserver mAdapterObserver = new DataSetObserver() {

    @Override
    public void onChanged() {

      // Posted so it runs after the list rebinds its rows, which can reset the selected state.
      getListView().post(() -> {
        // Keep the selected item highlighted while in action mode.
        if (m_oActionMode != null)
          m_oSelectedView.setSelected(true);
      });
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.i(strTAG, "onCreate: ...");

    super.onCreate(savedInstanceState);

    // Request permission from the user to send notifications.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED)
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, nNOTIFICATION_PERMISSION);

    // Loaded before the adapter is created, so the adapter and this activity share the same list
    // object.
    m_lstServerData = loadServerList();

    // Refresh list
    ServerListAdapter serverListAdapter = new ServerListAdapter(this, m_lstServerData);
    serverListAdapter.registerDataSetObserver(mAdapterObserver);

    setListAdapter(serverListAdapter);
    // A tap selects the row for deletion while the action bar is open; otherwise it opens the
    // editor.
    getListView().setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {

      if (m_oActionMode != null) {
        // In action mode select item for deletion
        if (m_oSelectedView != null)
          m_oSelectedView.setSelected(false);

        view.setSelected(true);

        m_oSelectedView = view;
        m_nSelectedItem = position;
      }
      else {
        // Edit server parameters
        Intent intent = new Intent(this, ServerActivity.class);

        // Pass server data
        intent.putExtra(ServerData.strCONTENT_ID, m_lstServerData.get(position));

        // Request edit of existing item
        intent.putExtra(ServerActivity.strREQUEST_MODE, nREQUEST_SERVER_EDIT);

        startActivityForResult(intent, nREQUEST_SERVER_EDIT);
      }
    });

    // Returning false while the bar is already open lets the tap be handled as a plain click,
    // which changes the selection.
    getListView().setOnItemLongClickListener((AdapterView<?> parent, View view, int position, long id) -> {

      // Prepare action bar for item deletion
      if (m_oActionMode != null) return false;

      m_oActionMode = startActionMode(actionModeCallback);

      view.setSelected(true);

      m_oSelectedView = view;
      m_nSelectedItem = position;

      return true;
    });
  }

  @Override
  protected void onDestroy() {
    Log.i(strTAG, "onDestroy: ...");

    super.onDestroy();
  }

  @Override
  protected void onResume() {
    Log.i(strTAG, "onResume: ...");

    super.onResume();

    mSuspendedBinding = false;

    // Reattaches only to a service that is already running; resuming never starts it.
    if (isMonitorServiceRunning()) {
      // Bind to existent service
      Log.i(strTAG, "onResume: bindService");

      bindService(new Intent(this, MonitorService.class), mConnection, BIND_AUTO_CREATE);

      // Marked before the callback arrives, so a pause in between still unbinds.
      mServiceBinding = true;
    }

    // Register receiver for service background updates
    IntentFilter oFilter = new IntentFilter(MonitorService.strACTION_STATUS_UPDATE);
    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, oFilter);

    // A new Timer is created on every resume because a cancelled Timer cannot be reused.
    startListUpdate();
  }

  @Override
  protected void onPause() {
    Log.i(strTAG, "onPause: ...");

    stopListUpdate();

    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

    // Unbinding is paired with a bind made in onResume or startMonitorService.
    if (isServiceBinding() || isServiceBound()) {
      Log.i(strTAG, "onPause: unbindService");

      unbindService(mConnection);

      mServiceBound   = false;
      mServiceBinding = false;
      mSuspendedBinding = true;
    }

    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_activity_monitor, menu);

    // The on/off switch is the action view of the menu item, not a normal menu entry.
    Switch menuSwitch = (Switch) menu.findItem(R.id.menu_on_off).getActionView();

    menuSwitch.setChecked(isMonitorServiceRunning());

    menuSwitch.setOnCheckedChangeListener((view, bOnOff) -> {

      // Turning the switch off has an effect only while bound, because stopMonitorService unbinds
      // first.
      if (bOnOff) {
        startMonitorService();
      } else if (isServiceBound()) {
        stopMonitorService();
        invalidateOptionsMenu();
      }
    });

    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Show refresh activity item if service is bound;
    menu.findItem(R.id.menu_refresh).setVisible(isServiceBound());

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {

      case R.id.menu_settings:

        Intent settingsIntent;

        // Before Android O this app's own settings screen opens; later versions open the system
        // notification settings for this package.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
          settingsIntent = new Intent(MonitorActivity.this, SettingsActivity.class);
        } else {
          settingsIntent = new Intent();
          settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
          settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        }

        startActivity(settingsIntent);
        return true;

      case R.id.menu_new:

        // Create new server
        Intent newServerIntent = new Intent(this, ServerActivity.class);

        // Pass server data
        ServerData serverData = new ServerData();
        // A new server gets the next free index, which matches its position once appended in
        // onActivityResult.
        serverData.setIndex(m_lstServerData.size());

        newServerIntent.putExtra(ServerData.strCONTENT_ID, serverData);

        // Request edit of new item
        newServerIntent.putExtra(ServerActivity.strREQUEST_MODE, nREQUEST_SERVER_NEW);

        startActivityForResult(newServerIntent, nREQUEST_SERVER_NEW);
        return true;

      case R.id.menu_refresh:

        // Available only while bound; the item is hidden otherwise.
        if (isServiceBound())
          mMonitorService.restartMonitors();

        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent result) {
    // A cancelled editor leaves the list unchanged.
    if (resultCode == RESULT_OK) {

      switch (requestCode) {

        case nREQUEST_SERVER_NEW:
        case nREQUEST_SERVER_EDIT:

          ServerData serverData = result.getParcelableExtra(ServerData.strCONTENT_ID);

          if (requestCode == nREQUEST_SERVER_NEW) {
            m_lstServerData.add(serverData);
          } else {
            // Replaces the item at the index the editor returned, which is the index sent when the
            // editor was opened.
            m_lstServerData.set(serverData.getIndex(), serverData);
          }

          // While unbound, the row is redrawn only when the next notification, timer tick or
          // favicon callback refreshes the list.
          if (mSuspendedBinding) {
            mTriggerUpdateService = true;
          } else {
            updateList();
          }

          // The favicon is fetched over the network off the UI thread; the result is applied on
          // the UI thread.
          new Thread() {
            
            @Override
            public void run() {

              Bitmap favicon = loadFavicon(serverData.getAddress());

              runOnUiThread(() -> {
                // Deleted or replaced meanwhile: its index is stale.
                if (!m_lstServerData.contains(serverData))
                  return;

                // The item and its settings are saved to preferences only here, after the favicon
                // fetch ends, even if no favicon was found.
                m_lstServerData.get(serverData.getIndex()).setFavicon(favicon);

                saveServerItem(serverData);

                updateList();
              });
            }
          }.start();

          break;
      }
    }
  }

  private boolean isMonitorServiceRunning() {
    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

    // Scans running services for one whose class name matches MonitorService.
    for (ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE)) {

      if (service.service.getClassName().equals(MonitorService.class.getName())) {
        return true;
      }
    }

    return false;
  }

  private void startMonitorService() {
    // Prepare intent for service.
    Intent service = new Intent(this, MonitorService.class);

    // Pass server list to service.
    service.putParcelableArrayListExtra(MonitorService.strSERVER_LIST_ID, m_lstServerData);

    Log.i(strTAG, "startMonitorService: startService");

    // Start foreground service, which will continue to be alive also while app is terminated.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // From Android O a background-capable service must be started as a foreground service.
      startForegroundService(service);
    } else {
      startService(service);
    }

    Log.i(strTAG, "startMonitorService: bindService");

    // Also bind to service so that we can talk to it directly.
    bindService(service, mConnection, BIND_AUTO_CREATE);

    // Binding lets the activity call updateService, restartMonitors and getServerStatus directly.
    mServiceBinding = true;
  }

  private void stopMonitorService() {
    Intent service = new Intent(this, MonitorService.class);

    Log.i(strTAG, "stopMonitorService: unbindService");

    // Unbinding comes before stopService; while the activity stays bound with BIND_AUTO_CREATE,
    // the service would keep running.
    unbindService(mConnection);

    mServiceBound = false;
    mServiceBinding = false;

    Log.i(strTAG, "stopMonitorService: stopService");

    stopService(service);

    // Reset status data because service is terminated.
    for (int nIndex = 0; nIndex < m_lstServerData.size(); nIndex++)
      m_lstServerData.get(nIndex).setStatus(new ServerStatus());

    updateList();
  }

  private void startListUpdate()
  {
    mUpdateTimer = new Timer();

    mUpdateTimer.schedule(new TimerTask() {

      @Override
      public void run() {
        // Timer tasks run on the timer's own thread, so the list update is posted to the UI
        // thread.
        onUpdateTimer();
      }

    }, nUPDATE_PERIOD, nUPDATE_PERIOD);
  }

  private void onUpdateTimer()
  {
    runOnUiThread(mUpdateTimerTick);
  }

  private final Runnable mUpdateTimerTick = () -> {
    if (isServiceBound())
      updateList();
  };

  private void stopListUpdate()
  {
    if (mUpdateTimer != null)
      mUpdateTimer.cancel();
  }

  private void updateStatus() {
    if (isServiceBound()) {

      ArrayList<ServerStatus> aStatus = mMonitorService.getServerStatus();

      // Assumes the service's status list lines up index-by-index with this list.
      for (int nIndex = 0; nIndex < aStatus.size(); nIndex++) {
        m_lstServerData.get(nIndex).setStatus(aStatus.get(nIndex));
      }

      updateList();
    }
  }

  private void updateList() {
    // Notifying the adapter redraws every row and triggers mAdapterObserver.
    ArrayAdapter adapter = (ArrayAdapter) getListView().getAdapter();

    adapter.notifyDataSetChanged();
  }

  private ArrayList<ServerData> loadServerList() {

    SharedPreferences settings = getSharedPreferences("ServerList", MODE_PRIVATE);
    ArrayList<ServerData> lstServerData = new ArrayList<>();

    int nIndex = 0;

    // Loading stops at the first index without a Name key, so the stored indices must run from 0
    // with no gap.
    while (settings.contains(strKEY_NAME + nIndex)) {
      lstServerData.add(loadServerItem(nIndex));
      nIndex += 1;
    }

    return lstServerData;
  }

  private void saveServerList() {

    SharedPreferences settings = getSharedPreferences("ServerList", MODE_PRIVATE);

    SharedPreferences.Editor editor = settings.edit();

    // Clear old list
    editor.clear();
    // The clear is applied before the items are rewritten, so keys of removed trailing items
    // disappear.
    editor.apply();

    // Re-index server data
    for (int nIndex = 0; nIndex < m_lstServerData.size(); nIndex++) {
      final ServerData data = m_lstServerData.get(nIndex);
      data.setIndex(nIndex);
      saveServerItem(data);
    }
  }

  private ServerData loadServerItem(int nIndex) {

    SharedPreferences settings = getSharedPreferences("ServerList", MODE_PRIVATE);

    // Create new server data object.
    ServerData data = new ServerData();

    data.setIndex(nIndex);
    // Keys missing for an existing index fall back to the ServerData defaults.
    data.setName(settings.getString(strKEY_NAME + nIndex, ServerData.strDEFAULT_NAME));
    data.setAddress(settings.getString(strKEY_ADDRESS + nIndex, ServerData.strDEFAULT_ADDRESS));
    data.setTimeout(settings.getInt(strKEY_TIMEOUT + nIndex, ServerData.nDEFAULT_TIMEOUT));
    data.setPeriod(settings.getInt(strKEY_PERIOD + nIndex, ServerData.nDEFAULT_PERIOD));
    data.setRetry(settings.getInt(strKEY_RETRY + nIndex, ServerData.nDEFAULT_RETRY));
    data.setActive(settings.getBoolean(strKEY_ACTIVE + nIndex, ServerData.bDEFAULT_ACTIVE));
    // Returns null when no favicon file exists for this index.
    data.setFavicon(readExternalStorageFaviconFile(nIndex));

    return data;
  }

  private void saveServerItem(ServerData data) {

    SharedPreferences settings = getSharedPreferences("ServerList", MODE_PRIVATE);

    int nIndex = data.getIndex();

    // Save server item
    SharedPreferences.Editor editor = settings.edit();

    editor.putString(strKEY_NAME + nIndex, data.getName());
    editor.putString(strKEY_ADDRESS + nIndex, data.getAddress());
    editor.putInt(strKEY_TIMEOUT + nIndex, data.getTimeout());
    editor.putInt(strKEY_PERIOD + nIndex, data.getPeriod());
    editor.putInt(strKEY_RETRY + nIndex, data.getRetry());
    editor.putBoolean(strKEY_ACTIVE + nIndex, data.isActive());
    editor.apply();

    // Save favicon
    writeExternalStorageFaviconFile(data.getFavicon(), nIndex);
  }
  
  private Bitmap loadFavicon(String strAddress) {

    HttpEntity httpEntity;
    Bitmap favicon = null;

    try {
      // Extract favicon URL
      int nHostStart = strAddress.indexOf(':');
      int nPathStart = -1;

      if (nHostStart != -1) {
        nHostStart += 3;
        nPathStart = strAddress.indexOf('/', nHostStart);
      }

      if (nPathStart == -1) {
        // With no path, or no colon at all, the whole address is kept as the prefix.
        nPathStart = strAddress.length();
      }

      URI uri = convertUri(Uri.parse(strAddress.substring(0, nPathStart) + "/favicon.ico"));
      HttpGet httpGet = new HttpGet(uri);

      try (CloseableHttpClient httpClient = HttpClients.createDefault();
           CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
        if (httpResponse.getCode() == HttpStatus.SC_OK) {
          httpEntity = httpResponse.getEntity();
          // The entity is buffered before decoding; decodeStream returns null if the data is not
          // an image.
          favicon = BitmapFactory.decodeStream((new BufferedHttpEntity(httpEntity)).getContent());
        }
      }

    } catch (Exception e) {
      // No favicon available
    }

    return favicon;
  }

  private URI convertUri(Uri uri) throws URISyntaxException {
    // Rebuilds the address from its parts into a java.net.URI for HttpGet; a missing port comes
    // through as -1, which URI treats as undefined.
    return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
  }

  private void writeExternalStorageFaviconFile(Bitmap favicon, int nIndex) {
    if (favicon == null) {
      deleteExternalStorageFaviconFile(nIndex);
      return;
    }

    File file = new File(getExternalFilesDir(null), "favicon" + nIndex + ".png");

    try {
      OutputStream stream = new FileOutputStream(file);
      // Saved as PNG; the quality value has no effect on this lossless format.
      favicon.compress(Bitmap.CompressFormat.PNG, 100, stream);
      stream.close();

    } catch (IOException e) {
      Log.w(strTAG, "Error writing " + file, e);
    }
  }

  private Bitmap readExternalStorageFaviconFile(int nIndex) {
    File file = new File(getExternalFilesDir(null), "favicon" + nIndex + ".png");
    // decodeFile returns null when the file does not exist or cannot be decoded.
    return BitmapFactory.decodeFile(file.getPath());
  }

  private void deleteExternalStorageFaviconFile(int nIndex) {
    File file = new File(getExternalFilesDir(null), "favicon" + nIndex + ".png");
    // The boolean result is ignored, so a missing file is not an error.
    file.delete();
  }
}
