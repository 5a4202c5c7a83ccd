/*
 * Runs a VNC screen-sharing server as a foreground Android service. onStartCommand enters the
 * foreground, prepares the wake and keyguard locks, installs the projection-permission callback,
 * and then either starts the server or opens the consent activity. startServer reads the session
 * preferences, builds a ScreenCapturer and reports to the UI callback; capture begins in
 * onStartCapture once a MediaProjection is available. stopServer and onDestroy release the
 * projection, locks, overlay and receivers. Static fields hold server and session state that the
 * static setters share. When a license check is denied, IdleTimer ends a session after ten
 * minutes, and RecoveryTimer then runs a pause in proportion to the session's length.
 */
package de.selreto.android.scclib.etc;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import app.remote.ConnectedCallback;
import app.remote.LicensingCallbacks;
import app.remote.MessageListener;
import app.remote.PbCallbacks;
import app.remote.StopCallback;
import app.ui.Drawables;
import app.ui.Strings;

import de.selreto.android.scclib.activity.FrActivity;
import de.selreto.android.scclib.activity.ScpActivity;
import de.selreto.android.scclib.v.VncOverlayService;

import java.io.IOException;
import java.util.Locale;

public class SccService extends Service implements ScreenCaptureBridge.CaptureCallbacks, MessageListener {

  /**
   * Uptime in milliseconds when the idle timer last started. It stays 0 if no idle timer has run,
   * so the elapsed time then equals the full device uptime.
   */
  private static long startUptime;
  /**
   * Holds the single running IdleTimer or RecoveryTimer. Each starter cancels the previous timer
   * before it replaces it.
   */
  private static CountDownTimer pendingTimer;
  /**
   * Milliseconds left on the idle timer, updated on each tick and zeroed when the timer finishes
   * or recovery starts.
   */
  private static long idleRemaining;
  /**
   * Milliseconds left on the recovery timer, updated on each tick and zeroed on finish or by
   * resetSession.
   */
  private static long sleepRemaining;
  /**
   * Step count last sent to onVolume: 500 for an idle run, or the recovery length divided by 300.
   */
  private static int currentStep;
  /**
   * Set true only after framebuffer sharing starts. It is cleared by stopServer, by onDestroy and
   * by the sharing StopCallback.
   */
  private static boolean serverRunning;
  /**
   * Starts as a no-op, so calls before a client registers go nowhere instead of hitting null.
   */
  private static PbCallbacks serverCallback = new NoopServerCallback();
  private static long elapsedTime;
  /**
   * Reset to a no-op in onUnbind, so events raised after the client leaves are dropped.
   */
  private static ConnectedCallback uiCallback = new NoopUiCallback();
  /**
   * Cleared by the constructor of either timer and set again only when RecoveryTimer finishes or
   * by resetSession. The network receiver will not restart the server while it is false.
   */
  private static boolean sessionActive = true;
  /**
   * Permission to start on mobile data for a single start. stopServer clears it.
   */
  private static boolean mobileDataAllowed;
  private LocalBinder binder = new LocalBinder();
  private ScreenCapturer server;
  private boolean overlayBound;
  /**
   * Created in onStartCommand. It stays null if PowerManager is unavailable, so every use checks
   * for null.
   */
  private PowerManager.WakeLock wakeLock;
  private boolean autoStart;
  /**
   * Address recorded at server start. The network receiver compares it with the current address to
   * detect a change.
   */
  private String ipAddress;
  private KeyguardManager.KeyguardLock keyguardLock;
  private MediaProjectionManager projectionManager;
  private MediaProjection mediaProjection;
  /**
   * Together with resultCode, this is the consent data stored from the permission callback and
   * passed to getMediaProjection.
   */
  private Intent projectionIntent;
  private int resultCode;
  private boolean permissionGranted;
  /**
   * True while capture runs from a MediaProjection. It gates suspendCapture, onRotated and
   * ProjectionStopCallback.
   */
  private boolean projectionActive;
  private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
    // Prevents overlapping reconnect sequences. While it is true, further network events only
    // notify the UI.
    private boolean reconnecting;
    @Override
    public void onReceive(final Context context, Intent intent) {

      Log.d("VNC", "Received network event: " + intent.getAction());

      // The non-short-circuit OR evaluates both sides. If a reconnect is already pending, or the
      // RESTART_ON_IP_CHANGE preference is off, the event only triggers onConnected.
      if (reconnecting | !isRestartOnIpChange()) {
        try {
          uiCallback.onConnected();
        } catch (RemoteException e) {
          e.printStackTrace();
        }
        return;
      }

      if (NetworkUtils.isConnected(context)) {
        // The server is running but the address has changed, so it is restarted after a license
        // check.
        if (serverRunning && !NetworkUtils.getIpAddress(context).equals(ipAddress)) {
          Log.d("VNC", "RECONNECTING");
          reconnecting = true;
          try {
            Launcher.checkLicense(context, new LicensingCallbacks.Stub() {
              @Override
              public void onLicensed() {
                if (isAutoStart()) {
                  // stopServer(false) keeps the service and its receivers alive. After five
                  // seconds the server restarts, but only if it is still stopped, the session is
                  // active and the network is up.
                  stopServer(false);
                  new CountDownTimer(5000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                      if (!serverRunning && sessionActive && NetworkUtils.isConnected(context))
                        startServer();
                      reconnecting = false;
                    }
                  }.start();
                } else {
                  // Without auto-start, an address change stops the whole service.
                  stopServer(true);
                  reconnecting = false;
                }
              }

              @Override
              public void onDenied() {
                stopServer(true);
                reconnecting = false;
              }

              @Override
              public void onExpired() {
                stopServer(true);
                reconnecting = false;
              }

              @Override
              public void onError() {

              }

              @Override
              public void onFinished() {

              }

              @Override
              public void onResult(int i) {

              }
            });
          } catch (RemoteException e) {
            e.printStackTrace();
          }
        } else if (!serverRunning) {
          // Connected with no server running: wait five seconds, then check the license before
          // starting.
          reconnecting = true;
          new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
              try {
                Launcher.checkLicense(context, new LicensingCallbacks.Stub() {
                  @Override
                  public void onLicensed() {
                    if (!serverRunning && sessionActive && NetworkUtils.isConnected(context))
                      startServer();
                    reconnecting = false;
                  }

                  @Override
                  public void onDenied() {
                    reconnecting = false;
                  }

                  @Override
                  public void onExpired() {
                    reconnecting = false;
                  }

                  @Override
                  public void onError() {

                  }

                  @Override
                  public void onFinished() {

                  }

                  @Override
                  public void onResult(int i) {

                  }
                });
              } catch (RemoteException e) {
                e.printStackTrace();
              }
            }
          }.start();

        }
      } else {
        // Network lost. Every license outcome that arrives stops a running server and notifies the
        // UI of the disconnect.
        Log.d("VNC", "RECEIVED DISCONNECT");
        try {
          Launcher.checkLicense(context, new LicensingCallbacks.Stub() {
            @Override
            public void onLicensed() {
              if (serverRunning) {
                // When licensed with auto-start, only the server stops, so the service survives to
                // restart on the next connect.
                stopServer(!isAutoStart());
                try {
                  uiCallback.onDisconnected();
                } catch (RemoteException e) {
                  e.printStackTrace();
                }
              }
            }

            @Override
            public void onDenied() {
              if (serverRunning) {
                stopServer(true);
                try {
                  uiCallback.onDisconnected();
                } catch (RemoteException e) {
                  e.printStackTrace();
                }
              }
            }

            @Override
            public void onExpired() {
              if (serverRunning) {
                stopServer(true);
                try {
                  uiCallback.onDisconnected();
                } catch (RemoteException e) {
                  e.printStackTrace();
                }
              }
            }

            @Override
            public void onError() {

            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onResult(int i) {

            }
          });
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }

    }
  };


  /**
   * Last known display rotation, used to detect orientation changes.
   */
  private int lastRotation;
  /**
   * Watches configuration changes and forwards only real rotation changes to onRotated.
   */
  private BroadcastReceiver configReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {

      // if the configuration change came from devices orientation
      final String action = intent.getAction();
      if ((action != null) && action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
        // getRotation returns a Surface.ROTATION_ constant. Comparing it with the stored value
        // filters out configuration changes that are not rotations.
        final int rotation = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        if(rotation != lastRotation){
          lastRotation = rotation;
          onRotated();
        }
      }
    }
  };
  /**
   * Placeholder playback callback whose methods all do nothing and whose binder is null.
   */
  private static class NoopServerCallback implements PbCallbacks {

    @Override
    public IBinder asBinder() {
      return null;
    }
    @Override
    public void onVolume(int i) {

    }
    @Override
    public void onSeek(int i) {

    }
    @Override
    public void onPlay() {

    }

    @Override
    public void onReady() {

    }
  }

  /**
   * Placeholder UI callback with empty handlers, installed by default and after unbinding.
   */
  private static class NoopUiCallback implements ConnectedCallback {
    @Override
    public IBinder asBinder() {
      return null;
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onAuthenticated() {
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onTimeout() {
    }

  }
  /**
   * Drops the registered playback callback so that later timer updates go nowhere.
   */
  static void resetServerCallback() {
    serverCallback = new NoopServerCallback();
  }
  /**
   * Cancels any running timer without clearing the reference, resets the callback display to 1,
   * clears the recovery and elapsed counters, and marks the session active again.
   */
  static void resetSession() throws RemoteException {

    if (pendingTimer != null) {
      pendingTimer.cancel();
    }
    serverCallback.onVolume(1);
    serverCallback.onSeek(1);
    sleepRemaining = 0;
    elapsedTime = 0;
    sessionActive = true;
  }
  /**
   * Ten-minute session limit used when a license check is denied. It reports progress through
   * onSeek.
   */
  private class IdleTimer extends CountDownTimer {

    IdleTimer(long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);

      // The session counts as inactive while this timer runs
      sessionActive = false;
    }

    @Override
    public void onTick(long millisUntilFinished) {
      // The cast applies before the division, which is harmless because 600000 fits an int. With
      // 600000 ms left, 600000 / 1200 gives 500, matching currentStep, and the value falls to 0 as
      // time runs out.
      idleRemaining = millisUntilFinished;
      try {
        serverCallback.onSeek((int)millisUntilFinished / 1200);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onFinish() {
      // Records roughly the full 600000 ms as elapsed time before stopping.
      elapsedTime = SystemClock.uptimeMillis() - startUptime;
      idleRemaining = 0;
      // stopServer runs a license check whose denial or expiry starts the RecoveryTimer.
      stopServer(true);
      try {
        serverCallback.onPlay();
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Builds the ongoing notification. When running is true it shows the current IP address.
   */
  private Notification buildNotification(boolean running) {

    String content = running ?
        String.format(Locale.getDefault(), "VNC server is running on: %s",
            NetworkUtils.getIpAddress(this))
        : "VNC server not connected";
    // The channel is created on every build. Creating a channel with an existing id is allowed on
    // Android.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // From Android 8 onward we have to use a notification channel
      String name = getString(Strings.channel_name);
      String description = getString(Strings.channel_description);
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel channel = new NotificationChannel("de.selreto.android.avnc.notif.channel", name, importance);
      channel.setDescription(description);
      NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      mgr.createNotificationChannel(channel);
    }
    // The same channel id is used here. Versions before Android 8 ignore it.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "de.selreto.android.avnc.notif.channel");
    builder.setSmallIcon(Drawables.ic_alpha);
    builder.setContentTitle("alpha-vnc");
    builder.setContentText(content);
    builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
    builder.setOngoing(true);
    builder.setOnlyAlertOnce(true);

    // A tap reopens the launch activity. CLEAR_TOP with SINGLE_TOP reuses an existing instance
    // instead of stacking a new one.
    Intent intent = ScreenCaptureBridge.createLaunchIntent();
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_SINGLE_TOP);
    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
    stackBuilder.addNextIntent(intent);
    // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
    PendingIntent action = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    builder.setContentIntent(action);

    return builder.build();
  }

  /**
   * Uses the same notification id, 4361, as startForeground and updateNotification.
   */
  private void cancelNotification() {
    NotificationManagerCompat.from(this).cancel(4361);
  }

  /**
   * Hides the accessibility overlay when that service is connected. Otherwise it stops the
   * standalone overlay service.
   */
  private void stopOverlay() {
    if (AcService.isConnected())
      AcService.hideOverlay();
    else
      stopService(new Intent(this, VncOverlayService.class));

  }

  /**
   * These preference readers default to false, except STAY_AWAKE, which defaults to true.
   */
  private boolean isAutoStart() {
    return ProjectionHelper.getPreferences(this).getBoolean("AUTO_START", false);
  }

  private boolean isMobintAllowed() {
    return ProjectionHelper.getPreferences(this).getBoolean("AUTO_START_MOBINT", false);
  }

  public static boolean isSessionActive() {
    return sessionActive;
  }

  private boolean isRestartOnIpChange() {
    return ProjectionHelper.getPreferences(this).getBoolean("RESTART_ON_IP_CHANGE", false);
  }

  private boolean isUnlockScreen() {
    return ProjectionHelper.getPreferences(this).getBoolean("UNLOCK_SCREEN", false);
  }

  private boolean isStayAwake() {
    return ProjectionHelper.getPreferences(this).getBoolean("STAY_AWAKE", true);
  }

  public static boolean isServerRunning() {
    return serverRunning;
  }

  private boolean isWakeUp() {
    return ProjectionHelper.getPreferences(this).getBoolean("WAKE_UP", false);
  }

  /**
   * Replays the current state to a newly registered callback. If either timer has time left it
   * sends currentStep; otherwise it resets both values to 1. The OR on the next line does not
   * short-circuit.
   */
  public static void setServerCallback(PbCallbacks serverCallback) {
    SccService.serverCallback = serverCallback;
    if (idleRemaining > 0 | sleepRemaining > 0)
      try {
        serverCallback.onVolume(currentStep);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    else {
      try {
        serverCallback.onVolume(1);
        serverCallback.onSeek(1);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  static void resetUiCallback() {
    uiCallback = new NoopUiCallback();
  }

  /**
   * If the system ends the projection while capture is active, capture is suspended so the server
   * stops using it.
   */
  private class ProjectionStopCallback extends MediaProjection.Callback {
    @Override
    public void onStop() {
      if (projectionActive)
        suspendCapture();
    }
  }

  private void retryNetworkCheck(final Context context, final int attempt) {
    // Retries with attempt = 0..4, each after 10 s, so up to about 50 s. Then the service stops.
    if (attempt + 1 < 6) {

      new CountDownTimer(10000, 1000) {
        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
          // A successful retry goes through the full startServer path, including the mobile-data
          // check.
          if (NetworkUtils.isConnected(context)) {
            startServer();
          } else
            retryNetworkCheck(context, attempt + 1);

        }
      }.start();
    } else {
      Log.e("VNC_SERVICE", "Could not find active network connection after 5 trials.");
      stopServer(true);
    }
  }

  static void setUiCallback(ConnectedCallback uiCallback) {
    SccService.uiCallback = uiCallback;
  }

  public static void setMobileDataAllowed(boolean mobileDataAllowed) {
    SccService.mobileDataAllowed = mobileDataAllowed;
  }

  /**
   * Replaces the notification shown under the foreground id.
   */
  private void updateNotification(boolean running) {
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(4361, buildNotification(running));
  }

  private void startIdleTimer() {

    if (pendingTimer != null) {
      pendingTimer.cancel();
      pendingTimer = null;
    }

    // 500 steps at one tick every 1200 ms covers the 600000 ms limit.
    currentStep = 500;

    try {
      serverCallback.onVolume(currentStep);
      serverCallback.onSeek(currentStep);
    } catch (RemoteException e) {
      e.printStackTrace();
    }

    // Captured here so that startRecovery and IdleTimer.onFinish can measure how long the session
    // ran.
    startUptime = SystemClock.uptimeMillis();
    pendingTimer = new IdleTimer(600000,1200);
    pendingTimer.start();

  }
  private class RecoveryTimer extends CountDownTimer {

    RecoveryTimer(long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);

      // The session counts as inactive while this timer runs
      sessionActive = false;
    }

    @Override
    public void onTick(long millisUntilFinished) {
      sleepRemaining = millisUntilFinished;
      try {
        // Counts up from 0 toward currentStep. For example, with sleepTime 150000 and currentStep
        // 500, 90000 ms left gives 500 - 300 = 200.
        serverCallback.onSeek(currentStep - ((int) millisUntilFinished / 300));
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }

    /**
     * Restores the callback display to 1, clears the counters, signals onReady, and marks the
     * session active.
     */
    @Override
    public void onFinish() {
      try {
        serverCallback.onVolume(1);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
      try {
        serverCallback.onSeek(1);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
      sleepRemaining = 0;
      elapsedTime = 0;
      try {
        serverCallback.onReady();
      } catch (RemoteException e) {
        e.printStackTrace();
      }
      sessionActive = true;
    }
  }

  /**
   * Starts a pause whose length is half the session's elapsed time, capped at 300000 ms.
   */
  private void startRecovery() {

    if (pendingTimer != null) {
      pendingTimer.cancel();
      pendingTimer = null;
    }

    // Consume remaining idle time
    idleRemaining = 0;

    long sleepTime;
    // Example: 240000 ms elapsed gives a ratio of 0.4, so the sleep is 120000 ms and currentStep
    // is 400. Ten minutes or more gives 300000 ms and 1000 steps.
    elapsedTime = SystemClock.uptimeMillis() - startUptime;

    if (elapsedTime < 600000) {
      sleepTime = 300000;
      double ration = elapsedTime / 600000.0;
      long sleepTimeRest = (long) (ration * sleepTime);
      sleepTime = Math.min(sleepTimeRest, sleepTime);
    } else
      sleepTime = 300000;

    // The cast happens before the division. Values up to 300000 fit an int.
    currentStep = (int)sleepTime / 300;

    try {
      serverCallback.onVolume(currentStep);
    } catch (RemoteException e) {
      e.printStackTrace();
    }

    // Ticks every 300 ms, so currentStep equals the number of ticks.
    pendingTimer = new RecoveryTimer(sleepTime,300);
    pendingTimer.start();
  }

  private void startServer() {

    // The receiver is registered before any early return, so a start that fails for lack of
    // network still receives connectivity broadcasts.
    IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
    registerReceiver(networkReceiver, filter);


    if (serverRunning) return;

    // Check if network options are configured according to the users preferences
    if (!NetworkUtils.isConnected(this.getApplicationContext())) {
      // Only auto-start retries. A manual start without network just returns.
      if (autoStart) {
        Log.w("VNC_SERVICE", "No network connection found starting retry sequence...");
        retryNetworkCheck(this, 0);
      }
      return;
    }

    // `&` binds tighter than `&&`: on mobile data the start is refused unless mobile data was
    // allowed for this start or by the AUTO_START_MOBINT preference.
    if (NetworkUtils.getNetworkType(this.getApplicationContext()) == ConnectivityManager.TYPE_MOBILE && !mobileDataAllowed & !isMobintAllowed()) {
      Log.w("VNC_SERVICE", "Attempt to start on mobile internet without having the option checked in the settings. Exiting.");
      // Leaves the foreground and removes the notification, but the service itself is not stopped.
      stopForeground(true);
      return;
    }

    // Stored for the network receiver's address comparison.
    ipAddress = NetworkUtils.getIpAddress(this);

    Log.d("VNC", "IP-ADDRESS IS: " + NetworkUtils.getIpAddress(this));


    // Routes capture events from the bridge to this service's onStartCapture, onStopCapture and
    // onRelease.
    ScreenCaptureBridge.setCallbacks(this);

    SharedPreferences prefs = ProjectionHelper.getPreferences(this);
    // Defaults are 50 percent scale, session name "Android" and port 5901.
    int scalePercent = prefs.getInt("SCALE_FACTOR", 50);
    String sessionName = prefs.getString("SESSION_NAME", "Android");
    String sessionPw = prefs.getString("SESSION_PW", "");
    int sessionPort = prefs.getInt("SESSION_PORT", 5901);

    ConnectionConfig.ConnectionConfigBuilder builder = new ConnectionConfig.ConnectionConfigBuilder();
    builder.setScalePercent(scalePercent);
    builder.setSessionName(sessionName);
    // An empty stored password is passed to the config as null.
    builder.setPassword(sessionPw.equals("") ? null : sessionPw);
    builder.setPort(sessionPort);
    final ConnectionConfig config = builder.build();

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    // getRealMetrics gives the full display size, including system bars.
    wm.getDefaultDisplay().getRealMetrics(metrics);

    // Remember the initial rotation to detect orientation changes later.
    lastRotation = wm.getDefaultDisplay().getRotation();

    server = new ScreenCapturer(metrics, config, this);
    try {
      server.initFramebuffer();
      // If sharing ends on its own, the UI is notified through onAuthenticated and serverRunning
      // is cleared. Nothing else is released.
      server.startFramebufferSharing(new StopCallback() {
        @Override
        public void onStop() {
          try {
            uiCallback.onAuthenticated();
          } catch (RemoteException e) {
            e.printStackTrace();
          }
          serverRunning = false;
        }

        @Override
        public IBinder asBinder() {
          return null;
        }
      });
    } catch (IOException e) {
      // When sharing fails to start, the message goes to the UI and serverRunning stays false, so
      // the notification is not switched to running.
      onMessage(e.getMessage());
      return;
    }
    serverRunning = true;

    try {
      uiCallback.onConnected();
    } catch (RemoteException e) {
      e.printStackTrace();
    }
    // Manual starts without wake-up or unlock take the lock here. Those modes take it in
    // onStartCapture instead.
    if (wakeLock != null)
      if (!autoStart && !isWakeUp() && !isUnlockScreen() && !wakeLock.isHeld()) {
        // The nested check takes the lock only if it exists and is not already held.
        wakeLock.acquire();
      }

    // A denied, expired or failed license check starts the ten-minute idle timer. A licensed
    // result changes nothing.
    try {
      Launcher.checkLicense(this, new LicensingCallbacks.Stub() {
        @Override
        public void onLicensed() {

        }

        @Override
        public void onDenied() {
          startIdleTimer();
        }

        @Override
        public void onExpired() {
          startIdleTimer();
        }

        @Override
        public void onError() {
          startIdleTimer();
        }

        @Override
        public void onFinished() {

        }

        @Override
        public void onResult(int i) {

        }
      });
    } catch (RemoteException e) {
      e.printStackTrace();
    }

    updateNotification(true);
  }

  /**
   * Connects the running server out to a viewer listening at host:port.
   */
  public void connectReverse(String host, int port) {
    // Does nothing unless a server exists and is running.
    if (server != null && serverRunning)
      server.connectReverse(this, host, port);
  }

  /**
   * Stops capture only while a projection is active, but clears the flag whenever a server exists.
   */
  private void suspendCapture() {

    if (server != null) {
      if (projectionActive) {
        server.stopCapture();
      }
      projectionActive = false;
    }
  }

  /**
   * onRelease runs first so the projection, keyguard, wake lock and overlay are released before the
   * server goes down.
   */
  public void stopServer(boolean stopService) {

    onRelease();
    if (server != null) {
      server.stopServer();
    }
    // The mobile-data permission covers a single start, so it is cleared on every stop.
    mobileDataAllowed = false;

    if (overlayBound) {
      unbindService(overlayConnection);
      overlayBound = false;
    }

    // Releases the wake lock in every mode. onRelease releases it only in auto-start, wake-up or
    // unlock modes.
    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
    }

    serverRunning = false;

    try {
      // The UI is told the server stopped before the license check. A denied or expired result
      // then starts RecoveryTimer.
      uiCallback.onAuthenticated();
      Launcher.checkLicense(this, new LicensingCallbacks.Stub() {
        @Override
        public void onLicensed() {

        }

        @Override
        public void onDenied() {
          startRecovery();
        }

        @Override
        public void onExpired() {
          startRecovery();
        }

        @Override
        public void onError() {

        }

        @Override
        public void onFinished() {

        }

        @Override
        public void onResult(int i) {

        }
      });
    } catch (RemoteException e) {
      e.printStackTrace();
    }

    // A full stop unregisters both receivers and ends the service. Otherwise the receivers stay
    // registered, so the network receiver can restart the server.
    if (stopService) {

      stopForeground(true);
      cancelNotification();
      try {
        unregisterReceiver(configReceiver);
      } catch (IllegalArgumentException e) {
        // Ignore this exception which might occur if the receiver
        // was already removed by a previous call.
      }
      try {
        unregisterReceiver(networkReceiver);
      } catch (IllegalArgumentException e) {
        // Ignore this exception which might occur if the receiver
        // was already removed by a previous call.
      }
      stopSelf();
    } else {
      updateNotification(false);
    }
  }

  @Override
  public void onStopCapture() {

    // Up to API 33 the projection is stopped and dropped, and the next onStartCapture builds a new
    // one from the stored consent data. Later versions keep it and pause the server instead.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
      if (mediaProjection != null) {
        mediaProjection.stop();
        mediaProjection = null;
      }
    } else
      server.pause();

    stopOverlay();

  }


  @Override
  public void onRelease() {

    // Undoes what onStartCapture took: it stops the projection, re-enables the keyguard, and
    // releases the wake lock only in the modes that took it there.
    if (mediaProjection != null) {
      mediaProjection.stop();
      mediaProjection = null;
    }

    if (isUnlockScreen() && keyguardLock != null) {
      keyguardLock.reenableKeyguard();
    }
    if ((autoStart | isWakeUp() | isUnlockScreen()) && wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
    }

    stopOverlay();

  }

  @Override
  public void onStartCapture() {

    // Without stored consent, on API levels above 29, capture starts through the accessibility
    // service and consent is requested through FrActivity. The toast and return follow on every
    // path where consent is missing.
    if (!permissionGranted) {
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
        server.startAccessibilityCapture();
        registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        Intent intent = new Intent(this, FrActivity.class);
        // After FrActivity reports back, a projection callback is installed. On grant it stores
        // the consent data and calls onStartCapture again, which now takes the projection path.
        FrActivity.setPermissionCallback(new FrActivity.PermissionCallback() {
          @Override
          public void onResult() {
            ProjectionHelper.setCallback(new ProjectionHelper.ProjectionCallback() {
              @Override
              public void onPermissionDenied() {
                permissionGranted = false;
              }

              @Override
              public void onPermissionGranted(MediaProjectionManager manager, Intent data, int code) {
                projectionManager = manager;
                projectionIntent = data;
                resultCode = code;
                permissionGranted = true;
                // Any running capture is stopped before capture restarts with the new projection.
                if(projectionActive) {
                  suspendCapture();
                }
                onStartCapture();
              }
            });
            // Opens the consent activity in non-auto mode.
            ScpActivity.setAutoStart(false);
            AcService.startScpActivity(SccService.this);
          }
        });
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        // With STAY_AWAKE the lock has no timeout; otherwise it lasts 30000 ms.
        if ((autoStart | isWakeUp()) && wakeLock != null && !wakeLock.isHeld()) {
          if (isStayAwake())
            wakeLock.acquire();
          else
            wakeLock.acquire(30000);
        }
        if (AcService.isConnected())
          AcService.showOverlay();
      }

      Toast.makeText(this, "Could not aquire screen capture permission", Toast.LENGTH_LONG).show();
      return;
    }

    try {
      // Builds the projection from the result code and intent stored by a permission callback.
      mediaProjection = projectionManager.getMediaProjection(resultCode, projectionIntent);

    } catch (IllegalStateException e) {
      // The projection stays null and is reported below
    }

    if (mediaProjection != null) {

      // Registering the stop callback lets a system-ended projection suspend capture.
      mediaProjection.registerCallback(new ProjectionStopCallback(), null);

      if (AcService.isConnected())
        AcService.showOverlay();
      else
        startService(new Intent(this, VncOverlayService.class));
      // The projection is handed to the server before capture starts.
      server.setProjection(mediaProjection);
      server.startCapture(false);

      // Needs both the UNLOCK_SCREEN preference and a keyguard lock created in onStartCommand.
      if (isUnlockScreen() && keyguardLock != null) {
        keyguardLock.disableKeyguard();
      }

      // On this path the wake lock is acquired without a timeout, whatever STAY_AWAKE says.
      if ((autoStart | isWakeUp()) && wakeLock != null && !wakeLock.isHeld()) {
        wakeLock.acquire();
      }

      // Set only after capture has started. The UI is then signalled through onTimeout.
      projectionActive = true;
      try {
        uiCallback.onTimeout();
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    } else {
      Toast.makeText(this, Strings.could_not_init_sc, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onRotated() {

    // Rotation is forwarded only while projection capture is active.
    if (server != null && projectionActive)
      server.rotate();
  }


  @Override
  public IBinder onBind(Intent intent) {
    // Returns the LocalBinder, which gives in-process clients this service instance.
    return binder;
  }

  @Override
  public void onDestroy() {

    super.onDestroy();
    // Same release steps as a full stopServer, but without UI notification, the license check or
    // cancelling the notification. Missing receivers are tolerated.
    onRelease();
    if (server != null) {
      server.stopServer();
    }
    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
    }
    serverRunning = false;
    stopForeground(true);
    try {
      unregisterReceiver(configReceiver);
    } catch (IllegalArgumentException e) {
    }

    try {
      unregisterReceiver(networkReceiver);
    } catch (IllegalArgumentException e) {
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // With no intent, nothing is set up, and the service asks for intent redelivery again.
    if (intent == null)
      return START_REDELIVER_INTENT;

    // The media projection foreground type is declared where the three-argument overload exists,
    // which is API 29 and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      this.startForeground(4361, buildNotification(false), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    } else {
      this.startForeground(4361, buildNotification(false));
    }

    // Read before the code that follows, which depends on auto-start.
    autoStart = intent.getBooleanExtra("AUTO_START", false);

    // Bind to the overlay service if the accessibility service is not active
    if (!AcService.isConnected()) {
      // The overlay service is bound only when the accessibility service is not connected.
      // overlayConnection tracks whether the bind succeeded.
      Intent overlayIntent = new Intent(this, OverlayService.class);
      bindService(overlayIntent, overlayConnection, BIND_AUTO_CREATE);
    }

    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

    if (isUnlockScreen()) {
      KeyguardManager kgm = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
      if (kgm != null) {
        // The keyguard lock exists only if UNLOCK_SCREEN was set when the service started. Later
        // uses check both the preference and null.
        keyguardLock = kgm.newKeyguardLock("ALPHA_VNC:keyguard");
      }
    }

    if (powerManager != null) {
      // Keeps the screen on dimmed, turns it on when acquired, and keeps it on briefly after
      // release.
      wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
          "ALPHA_VNC:wakelock");
    }


    // Handles the consent result. Denial tells the UI and leaves the foreground. A grant stores
    // the consent data, starts the server and begins watching for rotation.
    ProjectionHelper.setCallback(new ProjectionHelper.ProjectionCallback() {
      @Override
      public void onPermissionDenied() {
        permissionGranted = false;
        try {
          uiCallback.onMessage("Could not acquire screen capture permission...");
        } catch (RemoteException e) {
          e.printStackTrace();
        }
        stopForeground(true);
      }

      @Override
      public void onPermissionGranted(MediaProjectionManager manager, Intent data, int code) {
        projectionManager = manager;
        projectionIntent = data;
        resultCode = code;
        permissionGranted = true;

        //Start viewing
        startServer();

        registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));

      }
    });

    // Above API 29 auto-start begins without the consent activity. Consent is then requested in
    // onStartCapture.
    if (autoStart) {
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
        startServer();
      } else {
        ScpActivity.setAutoStart(true);
        AcService.startScpActivity(this);
      }
    } else {
      // A manual start always goes through ScpActivity.
      AcService.startScpActivity(this);
    }

    return START_REDELIVER_INTENT;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks Android to call onRebind when a client binds again.
    uiCallback = new NoopUiCallback();
    return true;
  }

  @Override
  public void onConnected() {

    // Takes the lock if it is not held: with no timeout under STAY_AWAKE, which defaults to true,
    // otherwise for 30000 ms.
    if (wakeLock != null && !wakeLock.isHeld()) {
      if (isStayAwake())
        wakeLock.acquire();
      else
        wakeLock.acquire(30000);
    }

  }

  @Override
  public void onMessage(String message) {
    try {
      // Forwards the message to the UI. startServer also uses this to report an IOException.
      uiCallback.onMessage(message);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  @Override
  public IBinder asBinder() {
    return null;
  }

  /**
   * Tracks the overlay bind so that stopServer unbinds only while it is bound.
   */
  private ServiceConnection overlayConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

      overlayBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Called when the connection to the overlay service is lost, which clears the bound flag.
      overlayBound = false;
    }
  };

  public class LocalBinder extends Binder {

    public SccService getService() {
      return SccService.this;
    }
  }
}
