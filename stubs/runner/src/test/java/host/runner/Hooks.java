// Runner hooks: what other parts of the project plug into the script runner.
package host.runner;

import android.content.Intent;

/**
 * Set these here (as field initialisers) or from any code that runs before the script.
 */
public final class Hooks {
  private Hooks() {}

  /** HOOK for the `work` command: runs the WorkManager work that is pending (and its results). */
  public static volatile Runnable runWork = WorkRunner::runPending;

  /** HOOK for extras given as JSON objects in `open` and `broadcast` (e.g. a Parcelable alarm). */
  public static volatile ObjectExtra objectExtra = Device::putSerializableExtra;

  /** HOOK run once when the app has started, before the script: what the device provides. */
  public static volatile Runnable beforeScript = Device::setUp;

  public interface ObjectExtra {
    /** Puts extra key, built from json, into intent; false if it cannot. */
    boolean put(Intent intent, String key, String json);
  }
}
