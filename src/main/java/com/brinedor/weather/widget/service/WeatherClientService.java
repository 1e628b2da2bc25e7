/*
 * Binds to a remote weather provider service in another app over AIDL, registers a callback
 * listener on it, and rebroadcasts each weather model it receives to widget receivers. Remote
 * callbacks arrive on binder threads and are posted to a handler, so broadcastWeather and config
 * handling run on the handler's thread. Intents sent through startWithAction drive the work: data
 * requests, binding, widget, settings and skin clicks, and periodic alarm relays. A second path
 * loads weather locally through an Rx pipeline and feeds the same broadcastWeather. Connection
 * state lives in bound and weatherService, and isConnected needs both.
 */
package com.brinedor.weather.widget.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.com.brinedor.rxkit.RxSchedulers;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.ConfigChecker;
import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

// 负责连接天气app，获取加载的天气数据
public class WeatherClientService extends Service {
  public static final String ACTION_PREFIX = "com.brinedor.weather.widget.cliff";
  public static final String ACTION_REQUEST_WEATHER_DATA =
      "com.brinedor.weather.widget.cliffservice.REQUEST_WEATHER_DAT";
  public static final String ACTION_BIND_REMOTE_SERVICE =
      "com.brinedor.weather.widget.cliffservice.BIND_REMOTE_SERVICE";

  private static final String TAG = WeatherClientService.class.getSimpleName();

  /**
   * Message codes that ServiceHandler switches on; the payload travels in obj, and any int (config
   * type or error code) in arg1.
   */
  private static final int MSG_LOAD_DATA = 0;
  private static final int MSG_CONFIG_CHANGED = 1;
  private static final int MSG_REQUEST_ERROR = 2;
  private static final int MSG_LOAD_PAGER = 3;
  /**
   * Used only by the direct startForeground call on releases below JELLY_BEAN_MR2.
   */
  private static final int NOTIFICATION_ID = 2;

  /**
   * Set true as soon as bindService is called, before any connection arrives, so it means a bind
   * was requested rather than that a proxy exists.
   */
  private boolean bound = false;
  private boolean listening = false;
  /**
   * Null until onServiceConnected assigns the proxy, and reset to null in onServiceDisconnected.
   */
  private IWeatherProviderService weatherService;
  /**
   * Token that identifies this client to the remote service in join, requestData, listener
   * registration and leave; read from App in onCreate.
   */
  private IBinder clientBinder;
  /**
   * Built during field initialization, so it uses the looper of the thread that constructs the
   * service, which for a service is the main thread.
   */
  private ServiceHandler handler = new ServiceHandler(Looper.myLooper());
  private BroadcastReceiver screenReceiver;
  private final CompositeSubscription subscriptions = new CompositeSubscription();

  /**
   * Last non-null model broadcast; a type 0 config change rebroadcasts it instead of asking the
   * remote for fresh data.
   */
  private WeatherSetModel cachedModel;

  private final class ServiceHandler extends Handler {

    public ServiceHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_LOAD_PAGER:
          handlePager((WeatherPager) msg.obj);
          break;
        case MSG_LOAD_DATA:
          broadcastWeather((WeatherSetModel) msg.obj);
          break;
        case MSG_CONFIG_CHANGED:
          // A RemoteException from requestData is printed and swallowed, so the widget keeps
          // whatever it last received.
          try {
            handleConfigChange((WeatherConfig) msg.obj, msg.arg1);
          } catch (RemoteException e) {
            e.printStackTrace();
          }
          break;
        case MSG_REQUEST_ERROR:
          handleError(msg.arg1);
          break;
        default:
          break;
      }
    }
  }

  private void broadcastWeather(WeatherSetModel model) {
    // Null models are dropped entirely, neither cached nor broadcast, so a null result from either
    // path keeps the previous cache.
    if (model != null) {
      this.cachedModel = model;
      Intent intent = new Intent();
      intent.setAction("com.brinedor.weather.widget.cliff.ACTION_UPDATE_WEATHER");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // putExtra accepts the model only because WeatherSetModel is Parcelable or Serializable.
      intent.putExtra("INTENT_KEY_DATA",model);
      sendBroadcast(intent);
    }
  }

  private void handlePager(WeatherPager pager) {
  }

  private void handleError(int errorCode) {
  }

  /**
   * type comes from the remote callback's arg1: 0 stores the config and reuses the cache or asks
   * the remote, 2 stores it, refreshes or binds, and also starts a local load, and any other value
   * is ignored.
   */
  private void handleConfigChange(WeatherConfig newConfig, int type) throws RemoteException {
    switch (type) {
      case 0:
        App.getInstance().setWeatherConfig(newConfig);
        // With no cached model yet, the remote is asked for data and the answer returns through
        // onLoadWeatherData.
        if (cachedModel == null) {
          weatherService.requestData(clientBinder);
        } else {
          broadcastWeather(cachedModel);
        }
        break;

      case 2:
        App.getInstance().setWeatherConfig(newConfig);
        // If connected, the remote is asked directly; if not, but binding is allowed, bindRemote
        // runs and onServiceConnected then requests data itself.
        if (isConnected()) {
          requestWeatherData();
        } else if(canBindRemote()){
          bindRemote();
        }
        // Runs in both branches and reads the config stored at the top of this case.
        subscribeToWeather();

        break;

      default:
        break;
    }
  }

  /**
   * The action becomes the switch key in handleIntent; any exception from startService is printed
   * and swallowed, so callers never see a failure.
   */
  public static void startWithAction(Context context, String action) {
    try {
      Intent intent = new Intent(context, WeatherClientService.class);
      intent.setAction(action);
      context.startService(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Starts with no action, so handleIntent returns at once and the call only makes sure the
   * service is running.
   */
  public static void start(Context context) {
    try {
      Intent intent = new Intent(context, WeatherClientService.class);
      context.startService(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Exceptions are silently ignored.
   */
  public static void stop(Context context){
    try{
      Intent intent = new Intent(context,WeatherClientService.class);
      context.stopService(intent);
    }catch (Exception e){

    }
  }

  /**
   * The config, data and error callbacks post to handler instead of touching fields on the binder
   * thread.
   */
  private IWeatherDataListener dataListener = new IWeatherDataListener.Stub() {
    @Override
    public void onWeatherConfigSettingChanged(WeatherConfig newConfig, int type)
        throws RemoteException {
      // type is carried in arg1 and read back as handleConfigChange's type argument.
      handler.obtainMessage(MSG_CONFIG_CHANGED, type, 0, newConfig).sendToTarget();
    }

    @Override
    public void onLoadWeatherPager(WeatherPager pager) throws RemoteException {
      Log.e(TAG, "onLoadWeatherPager: " + pager);
    }

    @Override
    public void onLoadWeatherData(WeatherSetModel weatherSetModel) throws RemoteException {
      Log.e(TAG, "onLoadWeatherData: ");
      handler.obtainMessage(MSG_LOAD_DATA, 0, 0, weatherSetModel).sendToTarget();
    }

    @Override
    public void onRequestError(int errorCode) throws RemoteException {
      Log.e(TAG, "onRequestError: " + errorCode);
      handler.obtainMessage(MSG_REQUEST_ERROR, errorCode, 0).sendToTarget();
    }

    @Override public void onLoadedData(int i, String s) throws RemoteException {

    }
  };

  @Override public void onCreate() {
    super.onCreate();

    // Read before bindRemote so the token exists by the time the connection callbacks use it.
    clientBinder = App.getInstance().getClientBinder();
    // From JELLY_BEAN_MR2 on, ForegroundService is attached and started; older releases call
    // startForeground with an empty Notification.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      startForegroundCompat();
    } else {
      startForeground(NOTIFICATION_ID, new Notification());
    }
    bindRemote();
    registerScreenReceiver();
  }

  private void registerScreenReceiver() {
    // The null check keeps a second call from registering a second receiver.
    if (screenReceiver == null) {
      final IntentFilter filter = new IntentFilter();
      filter.setPriority(1000);
      filter.addAction(Intent.ACTION_SCREEN_ON);
      filter.addAction(Intent.ACTION_SCREEN_OFF);
      screenReceiver = new ScreenListenerReceiver();
      registerReceiver(screenReceiver, filter);
    }
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent arrives when the system restarts a sticky service; start(this) queues a fresh
    // start with an actionless intent.
    if (intent == null) {
      start(this);
      return super.onStartCommand(intent, Service.START_STICKY, startId);
    } else {
      try {
        // RemoteException is swallowed so one failed remote call never breaks the start request.
        handleIntent(intent);
      } catch (RemoteException e) {
      }
      return super.onStartCommand(intent, Service.START_STICKY, startId);
    }
  }

  private void handleIntent(Intent intent) throws RemoteException {
    String action = intent.getAction();
    // Intents without an action are ignored, and unknown actions fall through to default.
    if (action == null) {
      return;
    }
    switch (action) {
      case ACTION_REQUEST_WEATHER_DATA:
        if (AppUtils.isMainAppInstalled(this)) {
          EventLogger.logEvent("请求数据","请求源","天气主app");
        } else {
          EventLogger.logEvent("请求数据","请求源","独立数据");
        }
        // 已连接则重新请求数据，否则尝试绑定远程服务
        if (isConnected()) {
          requestWeatherData();
        } else {
          if (canBindRemote()) {
            tryBind();
          }
        }

        // The local Rx load starts whether or not the remote is bound; both paths end in
        // broadcastWeather.
        subscribeToWeather();
        break;

      case ACTION_BIND_REMOTE_SERVICE:
        // tryBind binds only when nothing is bound, no proxy exists and canBindRemote allows it.
        tryBind();
        break;

      case "com.brinedor.weather.widget.cliff.CLICK_REFRESH":
        // The click is relayed as a broadcast with the same action string.
        sendBroadcast(new Intent("com.brinedor.weather.widget.cliff.CLICK_REFRESH"));
        break;

      case "com.brinedor.weather.widget.cliff.CLICK_SETTING":
        if (AppUtils.isAppInstalled(this,"com.brinedor.temperature.weather")){
          EventLogger.logEvent("点击设置按钮");
          try {
            Intent settingsIntent = new Intent();
            settingsIntent.setAction("com.brinedor.weather.view.acitivity.OtherSettingActivity");
            // Opens the main app's settings activity by explicit component, then binds if not
            // connected and binding is allowed.
            ComponentName comp = new ComponentName("com.brinedor.temperature.weather",
                    "com.brinedor.weather.view.acitivity.OtherSettingActivity");
            settingsIntent.setComponent(comp);
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(settingsIntent);


          } catch (Exception e) {
            e.printStackTrace();
          }
          if((!isConnected())&&canBindRemote()){
            bindRemote();
          }
        }

        break;

      case "com.brinedor.weather.widget.cliff.CLICK_WIDGET":
        if (AppUtils.isAppInstalled(this,"com.brinedor.temperature.weather")){
          EventLogger.logEvent("点击widget进入主天气app");
          try {
            // A null launch intent makes addFlags throw, which the empty catch absorbs, also
            // skipping the bind below.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.brinedor.temperature.weather");
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launchIntent);
            if((!isConnected())&&canBindRemote()){
              bindRemote();
            }
          } catch (Exception e) {
          }
        }else{
          EventLogger.logEvent("点击widget跳到googleplay");
          //跳转到GooglePlay
          EventLogger.logEvent("跳到googleplay");
          // Without the main app, AppUtils.openUrl opens its store page with a referrer parameter.
          AppUtils.openUrl(this,"market://details?id=com.brinedor.temperature.weather&referrer=" + "utm_source%3DCliff");
        }
        break;

      case "com.brinedor.weather.widget.cliff.CLICK_SKIN":
        //点击更换皮肤
        {
          EventLogger.logEvent("打开更换背景页面");

          Intent skinIntent = new Intent();
          skinIntent.setAction(getPackageName());
          // The skin screen is an activity in this package, addressed by explicit component.
          ComponentName component = new ComponentName(getPackageName(), "com.brinedor.weather.widget.activity.HomeScreenActivity");
          skinIntent.setComponent(component);
          skinIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(skinIntent);
        } break;

      case "com.brinedor.weather.widget.cliff.receiver.action.widget.PERIODIC_ALARM":
        // The alarm is relayed as a broadcast with the same action string.
        sendBroadcast(new Intent("com.brinedor.weather.widget.cliff.receiver.action.widget.PERIODIC_ALARM"));
        break;

      default:
        break;
    }
  }

  /**
   * With a proxy, data is requested only while bound as well; with none, one retry runs after 3000
   * ms. Example: called right after bindRemote, before onServiceConnected, so handleRequest runs 3
   * s later and requests data if connected by then, or calls bindRemote again.
   */
  private void requestWeatherData() {
    try {
      if (weatherService != null) {
        if (isConnected()){
          weatherService.requestData(clientBinder);
        }
      } else {
        new Handler(this::handleRequest).sendEmptyMessageDelayed(0, 3000);
      }
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  private boolean handleRequest(Message msg) {
    try {
      if (isConnected()) {
        if (weatherService != null) weatherService.requestData(clientBinder);
      } else {
        bindRemote();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Returning false lets the Handler's own handleMessage run, which for a plain Handler does
    // nothing.
    return false;
  }

  private void subscribeToWeather() {
    // Added to the composite so onDestroy cancels it, and taken out of it once it ends. ioToMain
    // makes results arrive on the main thread, where broadcastWeather runs.
    final Subscription[] subscription = new Subscription[1];
    subscription[0] = WeatherDataManager.getInstance(this)
        .loadWeather(App.getInstance().getWeatherConfig())
        .compose(RxSchedulers.ioToMain())
        .doAfterTerminate(() -> subscriptions.remove(subscription[0]))
        .subscribe(this::broadcastWeather);
    addSubscription(subscription[0]);
  }

  @Override public IBinder onBind(Intent intent) {
    // Returning null means clients cannot bind; the service is only started.
    return null;
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Remote teardown runs first, unregistering the listener and then leaving, while the proxy
    // still exists.
    try {
      if (weatherService != null) {
        weatherService.unregisterWeatherDataListener(clientBinder, dataListener);
        weatherService.leave(clientBinder);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Exceptions here are swallowed, and steps after a throwing one do not run.
    try {
      unbindRemote();
      unregisterReceiver(screenReceiver);
      // After unsubscribe, the composite also unsubscribes any subscription added later.
      subscriptions.unsubscribe();
    } catch (Exception e) {
      }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public void startForegroundCompat() {
    try {
      // Any error is printed, leaving the service running without this foreground step.
      ForegroundService.attach(this);
      startService(new Intent(this, ForegroundService.class));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void unbindRemote() {
    // Clearing the flag makes repeated calls harmless.
    if (bound) {
      unbindService(connection);
      bound = false;
    }
  }

  private void bindRemote() {
    Log.d(TAG, "bindService: ");
    // The action is the AIDL interface name, and the explicit class targets the provider service
    // in the main app's package; BIND_AUTO_CREATE creates it if it is not running.
    Intent intent = new Intent(IWeatherProviderService.class.getName());
    intent.setClassName("com.brinedor.temperature.weather", "com.brinedor.weather.appwidget.WeatherRemoteService");
    bindService(intent, connection, Context.BIND_AUTO_CREATE);
    // Set regardless of bindService's result.
    bound = true;
  }

  public void tryBind() {
    if (!bound && weatherService == null && canBindRemote()) {
      try {
        bindRemote();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private boolean canBindRemote() {
    // Binding needs both the main app installed and ConfigChecker enabled.
    return AppUtils.isMainAppInstalled(this) && ConfigChecker.isEnabled();
  }

  private void registerListener() throws RemoteException {
    // Called only from onServiceConnected, right after weatherService is assigned; the client
    // joins before its listener is registered.
    weatherService.join(clientBinder, getPackageName(), 0);
    weatherService.registerWeatherDataListener(clientBinder, dataListener);
  }

  protected boolean isConnected() {
    return bound && weatherService != null;
  }

  protected void addSubscription(Subscription subscription) {
    subscriptions.add(subscription);
  }

  private ServiceConnection connection = new ServiceConnection() {

    @Override public void onServiceConnected(ComponentName name, IBinder service) {
      Log.e(TAG, "onServiceConnected: ");
      weatherService = IWeatherProviderService.Stub.asInterface(service);
      try {
        // Steps run in order and share one catch, so a failure in requestWeatherConfig skips
        // listener registration and the data request; the data returns through onLoadWeatherData.
        App.getInstance().setWeatherConfig(weatherService.requestWeatherConfig());
        App.getInstance().setSupportMiniVersion(weatherService.getSupportMiniVersion());
        registerListener();
        weatherService.requestData(clientBinder);
      } catch (RemoteException e) {
        Log.e(TAG, "onServiceConnected: error:" + e.getMessage());
      }
    }

    @Override public void onServiceDisconnected(ComponentName name) {
      Log.e(TAG, "onServiceDisconnected: ");
      // Leaving may fail once the remote has gone; any failure is printed and the reset still
      // proceeds.
      if (weatherService != null) {
        try {
          weatherService.leave(clientBinder);
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
      weatherService = null;
      unbindRemote();
      // The remote process went away. State is reset and the binding released first, then the
      // service rebinds only while the main app is installed and the config allows it.
      if (canBindRemote()) bindRemote();
    }
  };
}
