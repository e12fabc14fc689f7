// Runs the app's pending WorkManager work, for the runner's `work` command and for tests: WorkManager (on MainApplication's own configuration) runs it on its own threads while this lets the main looper turn.
package host.runner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;

public final class WorkRunner {
  private static final long QUIET_MS = 300;
  private static final long TIMEOUT_MS = 30_000;
  private static final Map<UUID, String> reported = new HashMap<>();

  private WorkRunner() {}

  /**
   * Gives this app a WorkManager of its own, on the app's configuration and a fresh in-memory
   * database (each test has a new app, while WorkManager's instance is process-wide).
   */
  public static void install(Application app) {
    Configuration configuration = ((Configuration.Provider) app).getWorkManagerConfiguration();
    WorkManagerImpl.setDelegate(
        new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
  }

  /** Drops the WorkManager that {@link #install} gave. */
  public static void uninstall() {
    WorkManagerImpl.setDelegate(null);
  }

  /**
   * Lets the pending work run until no work is running and the states have stayed the same for a
   * while, then tells each work whose state changed since the last call, as "Worker STATE attempt
   * N [output]". Work waiting for its backoff stays ENQUEUED until the clock passes it.
   */
  public static List<String> run(Context context) throws Exception {
    WorkManager workManager = WorkManager.getInstance(context);
    WorkQuery all = WorkQuery.Builder.fromStates(Arrays.asList(WorkInfo.State.values())).build();
    List<WorkInfo> infos = new ArrayList<>();
    String last = null;
    long quietSince = System.currentTimeMillis();
    long deadline = quietSince + TIMEOUT_MS;
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      infos = workManager.getWorkInfos(all).get();
      StringBuilder snapshot = new StringBuilder();
      boolean running = false;
      for (WorkInfo info : infos) {
        snapshot.append(info.getId()).append(info.getState()).append(info.getRunAttemptCount()).append(';');
        running |= info.getState() == WorkInfo.State.RUNNING;
      }
      long now = System.currentTimeMillis();
      if (!snapshot.toString().equals(last)) {
        last = snapshot.toString();
        quietSince = now;
      } else if (!running && now - quietSince >= QUIET_MS) {
        break;
      }
      Thread.sleep(10);
    }
    List<String> changes = new ArrayList<>();
    for (WorkInfo info : infos) {
      String line = workerName(info) + " " + info.getState() + " attempt " + info.getRunAttemptCount()
          + (info.getOutputData().size() > 0 ? " " + info.getOutputData().getKeyValueMap() : "");
      if (!line.equals(reported.put(info.getId(), line))) {
        changes.add(line);
      }
    }
    return changes;
  }

  /** The runner's `work`: runs the pending work of the app under test and prints each change. */
  public static void runPending() {
    try {
      for (String line : run(RuntimeEnvironment.getApplication())) {
        System.out.println("> work " + line);
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static String workerName(WorkInfo info) {
    for (String tag : info.getTags()) {
      if (tag.contains(".")) {
        return tag.substring(tag.lastIndexOf('.') + 1);
      }
    }
    return info.getId().toString();
  }
}
