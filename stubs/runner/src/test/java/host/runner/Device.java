// What the device that runs a script provides: granted exact alarms, playable media, the bound player service, Parcelable extras from JSON.
package host.runner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcelable;
import co.cyrelor.modules.player.PlayerService;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SerializersKt;
import kotlinx.serialization.json.Json;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;

final class Device {
  private Device() {}

  /**
   * The user has allowed exact alarms; every media source plays for a minute (a MediaPlayer under
   * Robolectric plays only what it is told of); the player service can be bound;
   * -Ddevice.manufacturer=NAME sets the maker.
   */
  static void setUp() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    // Binding the player service creates it, as BIND_AUTO_CREATE does on a device.
    Application app = RuntimeEnvironment.getApplication();
    PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(null));
    String manufacturer = System.getProperty("device.manufacturer");
    if (manufacturer != null && !manufacturer.isEmpty()) {
      ShadowBuild.setManufacturer(manufacturer);
    }
  }

  /**
   * An extra given as {"@class": "a.Serializable.Parcelable", ...fields}: the object that
   * kotlinx.serialization decodes from the fields, put as a Parcelable.
   */
  @SuppressWarnings("unchecked")
  static boolean putSerializableExtra(Intent intent, String key, String json) {
    try {
      JSONObject object = new JSONObject(json);
      if (!object.has("@class")) {
        return false;
      }
      Class<?> type = Class.forName((String) object.remove("@class"));
      KSerializer<Object> serializer = (KSerializer<Object>) SerializersKt.serializer(type);
      Object value = Json.Default.decodeFromString(serializer, object.toString());
      intent.putExtra(key, (Parcelable) value);
      return true;
    } catch (ReflectiveOperationException | org.json.JSONException e) {
      throw new IllegalArgumentException("extra " + key + ": " + e, e);
    }
  }
}
