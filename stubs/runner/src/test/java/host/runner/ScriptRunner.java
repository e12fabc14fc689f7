// The runner: starts the app under Robolectric and plays React Native's JavaScript side (and Android's) from a script.
package host.runner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.scroll.ReactHorizontalScrollView;
import com.facebook.react.views.scroll.ReactScrollView;
import host.server.LocalServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Runs the app (its own MainApplication from the manifest) and plays a script:
 * {@code mvn -q test -Dtest=ScriptRunner -Dscript=path/to/script.txt}. Without -Dscript it only
 * starts the app.
 *
 * <p>Script: one command per line; blank lines and lines starting with # are skipped. JSON
 * arguments are JSON values separated by spaces.
 *
 * <pre>
 * Module.method [json args...]   call a @ReactMethod of the module JavaScript knows by that name
 *                                (also: call Module.method ...). The arguments fill the method's
 *                                parameters in order, converted as the bridge does (numbers to
 *                                int/double/float..., objects to ReadableMap, arrays to
 *                                ReadableArray); a Promise or Callback parameter takes no argument
 *                                and reports what the method does with it.
 * wait &lt;ms&gt;                      let that much (virtual) time pass: SystemClock moves on and the
 *                                main and background loopers run what falls due (the wall clock
 *                                the app's classes read, System.currentTimeMillis, stays real)
 * sleep &lt;ms&gt;                     let real time pass (for work on plain threads: network, IO)
 * broadcast &lt;action&gt; [json]      send a broadcast with the object's fields as extras
 * alarms [next]                  fire the AlarmManager alarms that are due (and list the others);
 *                                with next, also the earliest one as if its time had come
 * work                           run pending WorkManager work (Hooks.runWork)
 * dismiss &lt;id&gt;                  the user swipes away the notification with that id: it goes and its
 *                                delete intent is sent
 * tap &lt;id&gt;                      the user taps the notification with that id: its content intent is
 *                                sent; the activity it starts becomes the current activity (a
 *                                current one of that class, unless launchMode standard, gets it in
 *                                onNewIntent)
 * notifications                  list the posted notifications (id, channel, title; foreground service)
 * network wifi|cellular|none     the device's active network becomes that one (or none); the
 *                                callbacks registered with ConnectivityManager hear onAvailable of
 *                                the new network (onLost of the old one for none)
 * open &lt;Activity&gt; [json]         open an activity (class name, or relative to the app package:
 *                                MainActivity, .ui.X) with extras; it becomes the current activity
 * click &lt;idName&gt;                 click the view with that id (R.id.idName) in the current activity
 * screenshot &lt;file.png&gt;          save a PNG of the current activity's window
 * view &lt;ViewManager&gt; [json]      make that view manager's view, set the props, show it
 * scrollview &lt;tag&gt; [horizontal]  show a React scroll view with a long content under a React tag
 * fling &lt;tag&gt; &lt;velocity&gt;         fling that scroll view (pixels per second)
 * host pause|resume|destroy      the host activity's lifecycle, as React Native reports it
 * install &lt;package&gt; [version]   install another app (a package name and its versionName)
 * result &lt;resultCode&gt;            answer the activity last started (for a result) with that code
 * log &lt;tag&gt;                      print the logcat lines of that tag written so far
 * {cacheDir} in a line stands for the app's cache folder
 * storage &lt;key&gt; &lt;json&gt;           store an entry as JavaScript does with AsyncStorage (a string as
 *                                its text, another value as its JSON)
 * enqueue &lt;Worker&gt; [json]        enqueue that worker (class name) with the object's fields as input
 * server down|up                 stop or start the local server of the app's backends
 * </pre>
 *
 * Output lines start with "> ": the command itself ("> $ ..."), then what JavaScript would see:
 * {@code resolve Module.method <json>}, {@code reject Module.method <code> <message> [userInfo]},
 * {@code callback Module.method [args]}, {@code return Module.method <json>} (synchronous
 * methods), {@code ok Module.method} (a method without Promise or Callback returned),
 * {@code event <name> <json>}, and what Android records: {@code started-activity},
 * {@code started-service}, {@code alarm}; failures as {@code error ...}.
 */
@RunWith(ScriptRunner.Runner.class)
public class ScriptRunner {

  /**
   * Robolectric with native graphics (real pixels in screenshots) where its native runtime exists
   * (Linux x86-64, macOS, Windows); legacy graphics elsewhere (Linux Arm). -Drobolectric.graphicsMode
   * overrides.
   */
  public static class Runner extends RobolectricTestRunner {
    static {
      String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
      String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
      boolean x86 = arch.equals("amd64") || arch.equals("x86_64");
      boolean nativeRuntime = os.contains("mac") || (x86 && (os.contains("linux") || os.contains("windows")));
      if (System.getProperty("robolectric.graphicsMode") == null) {
        System.setProperty("robolectric.graphicsMode", nativeRuntime ? "NATIVE" : "LEGACY");
      }
      try {
        LocalServer.reserveUrl(); // before the app is built, so that it calls the local server
      } catch (IOException e) {
        throw new ExceptionInInitializerError(e);
      }
    }

    public Runner(Class<?> testClass) throws InitializationError {
      super(testClass);
    }
  }

  private static final long SETTLE_GRACE_MS = 20;

  private Application app;
  private ReactInstanceManager manager;
  private ReactContext reactContext;
  private ActivityController<? extends Activity> controller;
  private Activity activity;
  private Intent lastStartedActivity;
  private LocalServer server;

  @Test
  public void run() throws Exception {
    app = RuntimeEnvironment.getApplication();
    if (Hooks.beforeScript != null) {
      Hooks.beforeScript.run();
    }
    server = LocalServer.start();
    manager = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
    reactContext = manager.getCurrentReactContext();
    reactContext.addJSEventListener((name, data) -> out("event " + name + " " + Json.write(data)));
    List<String> names = new ArrayList<>();
    for (NativeModule module : manager.getNativeModules()) {
      names.add(module.getName());
    }
    out("ready " + app.getClass().getName() + " modules " + Json.write(names)
        + " view managers " + Json.write(manager.getViewManagerNames()));
    settle(true);

    String script = System.getProperty("script");
    if (script == null || script.isEmpty()) {
      return;
    }
    List<String> lines = Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8);
    for (String raw : lines) {
      String line = raw.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      out("$ " + line);
      try {
        execute(line);
      } catch (Throwable t) {
        error(line, t);
      }
      settle(true);
    }
  }

  private void execute(String line) throws Exception {
    line = line.replace("{cacheDir}", app.getCacheDir().getPath());
    String[] parts = line.split("\\s+", 2);
    String command = parts[0];
    String rest = parts.length > 1 ? parts[1].trim() : "";
    String[] words = rest.isEmpty() ? new String[0] : rest.split("\\s+", 2);
    String first = words.length > 0 ? words[0] : "";
    String second = words.length > 1 ? words[1] : "";
    switch (command) {
      case "call":
        call(first, second);
        break;
      case "wait":
        passTime(Long.parseLong(first));
        break;
      case "sleep":
        Thread.sleep(Long.parseLong(first));
        break;
      case "broadcast":
        Intent broadcast = new Intent(first);
        putExtras(broadcast, second);
        app.sendBroadcast(broadcast);
        break;
      case "alarms":
        fireAlarms(first.equals("next"));
        break;
      case "work":
        Runnable work = Hooks.runWork;
        if (work == null) {
          out("error work: Hooks.runWork is not set");
        } else {
          work.run();
        }
        break;
      case "dismiss":
        dismiss(Integer.parseInt(first));
        break;
      case "tap":
        tap(Integer.parseInt(first));
        break;
      case "network":
        network(app, first);
        break;
      case "notifications":
        for (StatusBarNotification posted : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
          Notification notification = posted.getNotification();
          out("notification " + posted.getId() + " " + notification.getChannelId() + " "
              + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
              + ((notification.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0 ? " foreground" : ""));
        }
        break;
      case "open":
        open(first, second);
        break;
      case "click":
        click(first);
        break;
      case "screenshot":
        screenshot(first);
        break;
      case "view":
        showView(first, second);
        break;
      case "scrollview":
        showScrollView(Integer.parseInt(first), second.equals("horizontal"));
        break;
      case "fling":
        fling(Integer.parseInt(first), Integer.parseInt(second.trim()));
        break;
      case "install":
        PackageInfo info = new PackageInfo();
        info.packageName = first;
        info.versionName = second.isEmpty() ? null : second.trim();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = first;
        shadowOf(app.getPackageManager()).installPackage(info);
        break;
      case "result":
        shadowOf(requireActivity()).receiveResult(lastStartedActivity, Integer.parseInt(first), null);
        break;
      case "log":
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(first)) {
          out("log " + first + " " + item.msg);
        }
        break;
      case "host":
        host(first);
        break;
      case "storage":
        Object value = Json.parseAll(second).get(0);
        AsyncStorage.setItem(app, first, value instanceof String ? (String) value : Json.write(value));
        break;
      case "enqueue":
        enqueue(first, second);
        break;
      case "server":
        if (first.equals("down")) {
          server.down();
        } else {
          server.up();
        }
        break;
      default:
        if (command.contains(".")) {
          call(command, rest);
        } else {
          out("error unknown command " + command);
        }
    }
  }

  // JavaScript calls

  private void call(String target, String argText) throws Exception {
    int dot = target.lastIndexOf('.');
    String moduleName = target.substring(0, dot);
    String methodName = target.substring(dot + 1);
    NativeModule module = manager.getNativeModule(moduleName);
    if (module == null) {
      out("error " + target + " no native module named " + moduleName);
      return;
    }
    Method method = null;
    for (Method candidate : module.getClass().getMethods()) {
      if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(ReactMethod.class)) {
        method = candidate;
      }
    }
    if (method == null) {
      out("error " + target + " no @ReactMethod " + methodName);
      return;
    }
    List<Object> jsArgs = Json.parseAll(argText);
    Class<?>[] types = method.getParameterTypes();
    Object[] args = new Object[types.length];
    int next = 0;
    for (int i = 0; i < types.length; i++) {
      if (types[i] == Promise.class) {
        args[i] = promise(target);
      } else if (types[i] == Callback.class) {
        args[i] = (Callback) values -> out("callback " + target + " " + Json.write(values));
      } else if (next < jsArgs.size()) {
        args[i] = fromJs(jsArgs.get(next++), types[i], target);
      } else {
        throw new IllegalArgumentException(target + " takes more arguments than " + jsArgs.size());
      }
    }
    if (next < jsArgs.size()) {
      throw new IllegalArgumentException(target + " takes " + next + " arguments, got " + jsArgs.size());
    }
    final Method m = method;
    final boolean answers = Arrays.asList(types).contains(Promise.class) || Arrays.asList(types).contains(Callback.class);
    boolean sync = method.getAnnotation(ReactMethod.class).isBlockingSynchronousMethod();
    Runnable invoke =
        () -> {
          try {
            Object result = m.invoke(module, args);
            if (sync && m.getReturnType() != void.class) {
              out("return " + target + " " + Json.write(result));
            } else if (!answers) {
              out("ok " + target); // returned; JavaScript hears nothing more from it
            }
          } catch (InvocationTargetException e) {
            error(target, e.getCause());
          } catch (Throwable t) {
            error(target, t);
          }
        };
    if (sync) {
      invoke.run(); // on the JavaScript thread, which is the runner's
    } else {
      reactContext.runOnNativeModulesQueueThread(invoke);
    }
  }

  private Promise promise(String target) {
    return new PromiseImpl(
        values -> out("resolve " + target + " " + Json.write(values[0])),
        values -> {
          ReadableMap error = (ReadableMap) values[0];
          ReadableMap userInfo = error.getMap("userInfo");
          out("reject " + target + " " + error.getString("code") + " " + error.getString("message")
              + (userInfo == null ? "" : " " + Json.write(userInfo)));
        });
  }

  /** A JavaScript value as the bridge passes it to a parameter of this type. */
  private static Object fromJs(Object value, Class<?> type, String target) {
    if (value == null) {
      if (type.isPrimitive()) {
        throw new IllegalArgumentException(target + ": null for a " + type + " argument");
      }
      return null;
    }
    if (type == int.class || type == Integer.class) {
      return ((Number) value).intValue();
    } else if (type == double.class || type == Double.class) {
      return ((Number) value).doubleValue();
    } else if (type == float.class || type == Float.class) {
      return ((Number) value).floatValue();
    } else if (type == long.class || type == Long.class) {
      return ((Number) value).longValue();
    } else if (type == boolean.class || type == Boolean.class) {
      return (Boolean) value;
    } else if (type == String.class) {
      return (String) value;
    } else if (type == ReadableMap.class) {
      return (ReadableMap) value;
    } else if (type == ReadableArray.class) {
      return (ReadableArray) value;
    } else if (type.isInstance(value)) {
      return value;
    }
    throw new IllegalArgumentException(target + ": cannot pass " + Json.write(value) + " as " + type.getName());
  }

  // Time and loopers

  /** Runs every looper until none has a task due, then (grace) waits a little real time for other threads. */
  private void settle(boolean grace) {
    int quietRounds = 0;
    for (int round = 0; round < 100_000; round++) {
      boolean ran = false;
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        try {
          ShadowLooper shadow = shadowOf(looper);
          if (!shadow.isIdle()) {
            shadow.idle();
            ran = true;
          }
        } catch (RuntimeException e) {
          // a looper that has quit
        }
      }
      if (ran) {
        quietRounds = 0;
        continue;
      }
      if (!grace || ++quietRounds > 3) {
        break;
      }
      try {
        Thread.sleep(SETTLE_GRACE_MS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
    }
    reportStarted();
  }

  /** Moves the clock on by ms, stopping at each looper task that falls due on the way. */
  private void passTime(long ms) {
    long end = SystemClock.uptimeMillis() + ms;
    settle(false);
    while (true) {
      long now = SystemClock.uptimeMillis();
      long next = end;
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        try {
          long due = shadowOf(looper).getNextScheduledTaskTime().toMillis();
          if (due > now && due < next) {
            next = due;
          }
        } catch (RuntimeException e) {
          // a looper that has quit
        }
      }
      if (next > now) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(next - now));
      }
      settle(false);
      if (next >= end) {
        break;
      }
    }
  }

  private void reportStarted() {
    ShadowApplication shadowApp = shadowOf(app);
    for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; ) {
      out("started-activity " + describe(intent));
      lastStartedActivity = intent;
    }
    for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
      out("started-service " + describe(intent));
    }
  }

  private static String describe(Intent intent) {
    String text = intent.toString();
    if (intent.getExtras() != null) {
      List<String> keys = new ArrayList<>(intent.getExtras().keySet());
      java.util.Collections.sort(keys);
      text += " extras " + keys;
    }
    return text;
  }

  // Android

  /**
   * Fires the alarms that are due by the clock the app reads (System.currentTimeMillis for RTC
   * alarms: the app's classes see the real wall clock; SystemClock.elapsedRealtime, which `wait`
   * moves, for ELAPSED ones). With next, fires the earliest alarm as if its time had come.
   */
  private void fireAlarms(boolean next) {
    AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    ShadowAlarmManager shadow = shadowOf(alarmManager);
    List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>(shadow.getScheduledAlarms());
    long earliest = Long.MAX_VALUE;
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
      earliest = Math.min(earliest, alarm.getTriggerAtMs() - now(alarm));
    }
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
      long in = alarm.getTriggerAtMs() - now(alarm);
      String what = alarm.operation != null ? describe(shadowOf(alarm.operation).getSavedIntent()) : "listener";
      if (in <= 0 || (next && in == earliest)) {
        out("alarm " + what + (in > 0 ? " (due in " + in + " ms)" : ""));
        shadow.fireAlarm(alarm);
        next = false;
      } else {
        out("alarm-pending " + what + " in " + in + " ms");
      }
    }
  }

  private static long now(ShadowAlarmManager.ScheduledAlarm alarm) {
    boolean elapsed =
        alarm.getType() == AlarmManager.ELAPSED_REALTIME
            || alarm.getType() == AlarmManager.ELAPSED_REALTIME_WAKEUP;
    return elapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
  }


  private void enqueue(String workerClass, String json) throws Exception {
    Data.Builder data = new Data.Builder();
    JSONObject fields = new JSONObject(json.isEmpty() ? "{}" : json);
    for (java.util.Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
      String key = keys.next();
      Object value = fields.get(key);
      if (value instanceof String) {
        data.putString(key, (String) value);
      } else if (value instanceof Boolean) {
        data.putBoolean(key, (Boolean) value);
      } else if (value instanceof Integer) {
        data.putInt(key, (Integer) value);
      } else if (value instanceof Long) {
        data.putLong(key, (Long) value);
      } else if (value instanceof Number) {
        data.putDouble(key, ((Number) value).doubleValue());
      } else {
        throw new IllegalArgumentException("input " + key + ": no way to pass " + value);
      }
    }
    Class<? extends ListenableWorker> worker = Class.forName(workerClass).asSubclass(ListenableWorker.class);
    WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(worker).setInputData(data.build()).build());
  }

  private void dismiss(int id) throws Exception {
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(manager).getNotification(id);
    if (notification == null) {
      throw new IllegalArgumentException("no notification with id " + id);
    }
    manager.cancel(id);
    out("dismiss " + id + " " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    if (notification.deleteIntent != null) {
      notification.deleteIntent.send();
    }
  }

  private void tap(int id) throws Exception {
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(manager).getNotification(id);
    if (notification == null || notification.contentIntent == null) {
      throw new IllegalArgumentException("no notification with id " + id + " and a content intent");
    }
    out("tap " + id + " " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
      manager.cancel(id);
    }
    PendingIntent pending = notification.contentIntent;
    if (!shadowOf(pending).isActivityIntent()) {
      pending.send();
      return;
    }
    Intent intent = shadowOf(pending).getSavedIntent();
    Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
    if (activityClass.isInstance(activity) && info.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
      controller.newIntent(intent);
      layout();
      out("new-intent " + activityClass.getName());
    } else {
      start(activityClass, intent);
      out("opened " + activityClass.getName());
    }
  }

  /** Sets the active network (wifi, cellular or none) and tells the registered network callbacks; tests use it too. */
  public static void network(Context app, String type) {
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    ShadowConnectivityManager shadow = shadowOf(connectivity);
    Network old = connectivity.getActiveNetwork();
    if (type.equals("none")) {
      shadow.setActiveNetworkInfo(null);
    } else if (type.equals("wifi") || type.equals("cellular")) {
      int networkType = type.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
      shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
          NetworkInfo.DetailedState.CONNECTED, networkType, 0, true, NetworkInfo.State.CONNECTED));
    } else {
      throw new IllegalArgumentException("network wifi|cellular|none, not " + type);
    }
    Network now = connectivity.getActiveNetwork();
    out("network " + type + (now == null ? "" : " netId " + now));
    for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadow.getNetworkCallbacks())) {
      if (now != null) {
        callback.onAvailable(now);
      } else if (old != null) {
        callback.onLost(old);
      }
    }
  }

  private void putExtras(Intent intent, String json) throws Exception {
    if (json.isEmpty()) {
      return;
    }
    JSONObject extras = new JSONObject(json);
    for (java.util.Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
      String key = keys.next();
      Object value = extras.get(key);
      if (value instanceof String) {
        intent.putExtra(key, (String) value);
      } else if (value instanceof Boolean) {
        intent.putExtra(key, (Boolean) value);
      } else if (value instanceof Integer) {
        intent.putExtra(key, (Integer) value);
      } else if (value instanceof Long) {
        intent.putExtra(key, (Long) value);
      } else if (value instanceof Number) {
        intent.putExtra(key, ((Number) value).doubleValue());
      } else if (value instanceof JSONObject
          && Hooks.objectExtra != null
          && Hooks.objectExtra.put(intent, key, value.toString())) {
        continue;
      } else {
        throw new IllegalArgumentException("extra " + key + ": no way to pass " + value);
      }
    }
  }

  private void open(String className, String extrasJson) throws Exception {
    if (className.startsWith(".")) {
      className = app.getPackageName() + className;
    } else if (!className.contains(".")) {
      className = app.getPackageName() + "." + className;
    }
    Class<? extends Activity> activityClass = Class.forName(className).asSubclass(Activity.class);
    Intent intent = new Intent(app, activityClass);
    putExtras(intent, extrasJson);
    start(activityClass, intent);
    out("opened " + activityClass.getName());
  }

  /** Starts the activity as the current one; the previous one pauses and stops. */
  private void start(Class<? extends Activity> activityClass, Intent intent) {
    ActivityController<? extends Activity> previous = controller;
    if (previous != null) {
      previous.pause();
    }
    controller = Robolectric.buildActivity(activityClass, intent).setup();
    activity = controller.get();
    if (!(activity instanceof ReactActivity)) {
      manager.onHostResume(activity); // a ReactActivity tells the instance manager itself
    }
    if (previous != null) {
      previous.stop();
    }
    layout();
  }

  private Activity requireActivity() {
    if (activity == null) {
      throw new IllegalStateException("no activity is open (use: open <Activity>)");
    }
    return activity;
  }

  private void click(String idName) {
    Activity current = requireActivity();
    int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
    View view = id == 0 ? null : current.findViewById(id);
    if (view == null) {
      throw new IllegalArgumentException("no view with id " + idName + " in " + current.getClass().getName());
    }
    layout();
    out("click " + idName + " " + view.performClick());
  }

  private void screenshot(String path) throws Exception {
    Activity current = requireActivity();
    layout();
    View decor = current.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    File file = new File(path).getAbsoluteFile();
    file.getParentFile().mkdirs();
    try (OutputStream stream = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
    }
    out("screenshot " + path + " " + bitmap.getWidth() + "x" + bitmap.getHeight()
        + " graphics " + System.getProperty("robolectric.graphicsMode"));
  }

  /** Measures and lays out the current activity's window at the display size. */
  private void layout() {
    if (activity == null) {
      return;
    }
    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    View decor = activity.getWindow().getDecorView();
    decor.measure(
        View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
    decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
  }

  private void show(View view) {
    ViewGroup content = requireActivity().findViewById(android.R.id.content);
    content.addView(view, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    layout();
  }

  // React UI manager

  @SuppressWarnings({"rawtypes", "unchecked"})
  private void showView(String managerName, String propsJson) throws Exception {
    ViewManager viewManager = manager.getViewManager(managerName);
    if (viewManager == null) {
      throw new IllegalArgumentException("no view manager named " + managerName);
    }
    ThemedReactContext themed =
        new ThemedReactContext((ReactApplicationContext) reactContext, requireActivity());
    Method create = ViewManager.class.getDeclaredMethod("createViewInstance", ThemedReactContext.class);
    create.setAccessible(true);
    View view = (View) create.invoke(viewManager, themed);
    Map<String, Object> props =
        propsJson.isEmpty() ? new java.util.HashMap<>() : ((ReadableMap) Json.parseAll(propsJson).get(0)).toHashMap();
    for (Map.Entry<String, Object> prop : props.entrySet()) {
      Method setter = null;
      for (Method candidate : viewManager.getClass().getMethods()) {
        ReactProp annotation = candidate.getAnnotation(ReactProp.class);
        if (annotation != null && annotation.name().equals(prop.getKey())) {
          setter = candidate;
        }
      }
      if (setter == null) {
        out("error view " + managerName + " has no prop " + prop.getKey());
        continue;
      }
      Class<?> type = setter.getParameterTypes()[1];
      Object value = prop.getValue();
      if (value == null && type.isPrimitive()) {
        ReactProp annotation = setter.getAnnotation(ReactProp.class);
        value = type == float.class ? annotation.defaultFloat()
            : type == double.class ? annotation.defaultDouble()
            : type == int.class ? annotation.defaultInt()
            : (Object) annotation.defaultBoolean();
      } else if (value instanceof Map || value instanceof List) {
        value = Json.toJs(new org.json.JSONTokener(Json.write(value)).nextValue());
      }
      setter.invoke(viewManager, view, fromJs(value, type, managerName + "." + prop.getKey()));
    }
    show(view);
    out("view " + managerName + " " + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight());
  }

  private void showScrollView(int tag, boolean horizontal) {
    Activity current = requireActivity();
    FrameLayout scrollView = horizontal ? new ReactHorizontalScrollView(current) : new ReactScrollView(current);
    View content = new View(current);
    DisplayMetrics metrics = current.getResources().getDisplayMetrics();
    int length = 20 * Math.max(metrics.widthPixels, metrics.heightPixels);
    // a scroll view measures its child without limit, so the length is the child's minimum
    if (horizontal) {
      content.setMinimumWidth(length);
    } else {
      content.setMinimumHeight(length);
    }
    scrollView.addView(content);
    reactContext.getNativeModule(UIManagerModule.class).registerView(tag, scrollView);
    show(scrollView);
    out("scrollview " + tag + " " + scrollView.getClass().getSimpleName());
  }

  private void fling(int tag, int velocity) {
    View view = reactContext.getNativeModule(UIManagerModule.class).resolveView(tag);
    layout();
    if (view instanceof ScrollView) {
      ((ScrollView) view).fling(velocity);
    } else if (view instanceof HorizontalScrollView) {
      ((HorizontalScrollView) view).fling(velocity);
    } else {
      throw new IllegalArgumentException("view " + tag + " is not a scroll view");
    }
  }

  private void host(String what) {
    boolean react = activity instanceof ReactActivity;
    switch (what) {
      case "pause":
        if (controller != null) {
          controller.pause();
        }
        if (!react) {
          manager.onHostPause(activity);
        }
        break;
      case "resume":
        if (controller != null) {
          controller.resume();
        }
        if (!react) {
          manager.onHostResume(activity);
        }
        break;
      case "destroy":
        if (controller != null) {
          controller.pause().stop().destroy();
        }
        if (!react) {
          manager.onHostDestroy(activity);
        }
        controller = null;
        activity = null;
        break;
      default:
        throw new IllegalArgumentException("host pause|resume|destroy, not " + what);
    }
    out("host " + what + " " + reactContext.getLifecycleState());
  }

  // Output

  private static synchronized void out(String line) {
    System.out.println("> " + line);
    System.out.flush();
  }

  /** Prints the failure; its stack goes to stderr unless it is a mistake in the script. */
  private static void error(String what, Throwable t) {
    out("error " + what + " " + t);
    if (!(t instanceof IllegalArgumentException)) {
      t.printStackTrace();
    }
  }
}
