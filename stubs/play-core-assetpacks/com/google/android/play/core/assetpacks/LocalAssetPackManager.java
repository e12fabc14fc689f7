// Stands for Play Core's asset pack manager service (Play Asset Delivery): delivers packs from a local folder of packs.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.Task;
import com.google.android.play.core.tasks.Tasks;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The folder of packs (system property {@code playcore.assetpacks.dir}, by default
 * stubs/play-core-assetpacks/packs) holds one folder per pack name, with the pack's assets/ inside.
 * fetch copies a pack into the app's files (files/assetpacks/NAME) on a background thread and
 * reports DOWNLOADING with byte counts, then COMPLETED, to the listeners on the main looper; a pack
 * missing from the folder is FAILED with PACK_UNAVAILABLE. Like Play, a pack larger than
 * {@code playcore.cellular.limit.bytes} (150 MB by default) waits for Wi-Fi on a mobile network
 * until the user allows mobile data through showCellularDataConfirmation.
 */
final class LocalAssetPackManager implements AssetPackManager {
  private static final int PACK_UNAVAILABLE = -2;
  private static final int INVALID_REQUEST = -3;
  private static final int INTERNAL_ERROR = -100;

  private final Context context;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService executor =
      Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "asset-pack-delivery");
        thread.setDaemon(true);
        return thread;
      });
  private final Set<AssetPackStateUpdateListener> listeners = new CopyOnWriteArraySet<>();
  private final Set<String> delivering = ConcurrentHashMap.newKeySet();
  private volatile boolean cellularAllowed;

  LocalAssetPackManager(Context context) {
    this.context = context;
  }

  @Override
  public void registerListener(@NonNull AssetPackStateUpdateListener listener) {
    listeners.add(listener);
  }

  @Override
  public void unregisterListener(@NonNull AssetPackStateUpdateListener listener) {
    listeners.remove(listener);
  }

  @NonNull
  @Override
  public Task<AssetPackStates> fetch(@NonNull List<String> packNames) {
    if (packNames.isEmpty() || packNames.contains(null)) {
      return Tasks.forException(new AssetPackException(INVALID_REQUEST));
    }
    Map<String, AssetPackState> states = new HashMap<>();
    for (String name : packNames) {
      File installed = installedFolder(name);
      File source = new File(packsFolder(), name);
      if (installed.isDirectory()) {
        long size = sizeOf(installed);
        states.put(name, new AssetPackState(name, AssetPackStatus.COMPLETED, 0, size, size));
      } else if (!source.isDirectory()) {
        AssetPackState failed = new AssetPackState(name, AssetPackStatus.FAILED, PACK_UNAVAILABLE, 0, 0);
        states.put(name, failed);
        post(failed);
      } else {
        long size = sizeOf(source);
        states.put(name, new AssetPackState(name, AssetPackStatus.PENDING, 0, 0, size));
        if (delivering.add(name)) {
          executor.execute(() -> deliver(name, source, installed, size));
        }
      }
    }
    return Tasks.forResult(new AssetPackStates(states));
  }

  @Nullable
  @Override
  public AssetPackLocation getPackLocation(@NonNull String packName) {
    File installed = installedFolder(packName);
    if (!installed.isDirectory()) {
      return null;
    }
    return new AssetPackLocation(new File(installed, "assets").getPath());
  }

  @NonNull
  @Override
  public Task<Integer> showCellularDataConfirmation(@NonNull Activity activity) {
    PendingTask<Integer> task = new PendingTask<>();
    // A plain AlertDialog with fixed text stands in for Play's own confirmation screen, and the OK
    // answer is kept only in this manager instance.
    main.post(() -> new AlertDialog.Builder(activity)
        .setMessage("Download the asset packs over mobile data?")
        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
          cellularAllowed = true;
          task.complete(Activity.RESULT_OK);
        })
        .setNegativeButton(android.R.string.cancel, (dialog, which) -> task.complete(Activity.RESULT_CANCELED))
        .setOnCancelListener(dialog -> task.complete(Activity.RESULT_CANCELED))
        .show());
    return task;
  }

  private void deliver(String name, File source, File installed, long size) {
    long[] copied = {0};
    try {
      if (size > cellularLimit() && !cellularAllowed && !onWifi()) {
        post(new AssetPackState(name, AssetPackStatus.WAITING_FOR_WIFI, 0, 0, size));
        // Delivery stops here and nothing resumes it, so after the user allows mobile data only a
        // new fetch starts the copy; Play continues a waiting download once the user accepts.
        return;
      }
      File partial = new File(installed.getPath() + ".part");
      deleteRecursively(partial);
      copy(name, source, partial, copied, size);
      if (!partial.renameTo(installed)) {
        throw new IOException("Cannot move " + partial + " to " + installed);
      }
      // Status goes straight from DOWNLOADING to COMPLETED, whereas Play reports TRANSFERRING in
      // between while it moves the pack into place.
      post(new AssetPackState(name, AssetPackStatus.COMPLETED, 0, size, size));
    } catch (IOException e) {
      post(new AssetPackState(name, AssetPackStatus.FAILED, INTERNAL_ERROR, copied[0], size));
    } finally {
      delivering.remove(name);
    }
  }

  private void copy(String name, File from, File to, long[] copied, long size) throws IOException {
    if (from.isDirectory()) {
      if (!to.mkdirs() && !to.isDirectory()) {
        throw new IOException("Cannot create " + to);
      }
      File[] children = from.listFiles();
      if (children != null) {
        for (File child : children) {
          copy(name, child, new File(to, child.getName()), copied, size);
        }
      }
      return;
    }
    byte[] buffer = new byte[16 * 1024];
    try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
      int read;
      while ((read = in.read(buffer)) >= 0) {
        out.write(buffer, 0, read);
        copied[0] += read;
        post(new AssetPackState(name, AssetPackStatus.DOWNLOADING, 0, copied[0], size));
      }
    }
  }

  private void post(AssetPackState state) {
    main.post(() -> {
      for (AssetPackStateUpdateListener listener : listeners) {
        listener.onStateUpdate(state);
      }
    });
  }

  private boolean onWifi() {
    ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
    NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
    return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
  }

  private File installedFolder(String name) {
    return new File(new File(context.getFilesDir(), "assetpacks"), name);
  }

  private static File packsFolder() {
    return new File(System.getProperty("playcore.assetpacks.dir", "stubs/play-core-assetpacks/packs"));
  }

  private static long cellularLimit() {
    return Long.getLong("playcore.cellular.limit.bytes", 150L * 1024 * 1024);
  }

  private static long sizeOf(File file) {
    File[] children = file.listFiles();
    if (children == null) {
      return file.length();
    }
    long size = 0;
    for (File child : children) {
      size += sizeOf(child);
    }
    return size;
  }

  private static void deleteRecursively(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteRecursively(child);
      }
    }
    file.delete();
  }
}
