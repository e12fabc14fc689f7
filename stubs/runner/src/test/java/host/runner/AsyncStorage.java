// Stores an entry as React Native's AsyncStorage does for the JavaScript side: in its SQLite database RKStorage, table catalystLocalStorage (key, value).
package host.runner;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class AsyncStorage {
  private AsyncStorage() {}

  public static void setItem(Context context, String key, String value) {
    try (SQLiteDatabase database = context.openOrCreateDatabase("RKStorage", Context.MODE_PRIVATE, null)) {
      database.execSQL("CREATE TABLE IF NOT EXISTS catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
      database.execSQL("INSERT OR REPLACE INTO catalystLocalStorage (key, value) VALUES (?, ?)", new Object[] {key, value});
    }
  }
}
