/*
 * Background work that stops a ringing alarm. It decodes the Alarm the same way StartAlarmWorker
 * does, cancels its notification, marks the player state as no longer in alarm mode, and restarts
 * the stored playlist when the player is idle.
 */
package co.cyrelor.modules.alarm.worker

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.alarm.AlarmNotifier
import co.cyrelor.alarm.domain.model.Alarm
import co.cyrelor.modules.player.CyrelorPlayer

class StopAlarmWorker(
    appContext: Context,
    workerParams: WorkerParameters,
    private val alarmNotifier: AlarmNotifier,
    private val cyrelorPlayer: CyrelorPlayer,
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val parcel = Parcel.obtain()
        val alarm = try {
            val bytes = inputData.getByteArray("KEY_ALARM")
            if (bytes != null) {
                parcel.unmarshall(bytes, 0, bytes.size)
                parcel.setDataPosition(0)
                val creator = Alarm::class.java.getField("CREATOR").get(null) as Parcelable.Creator<*>
                creator.createFromParcel(parcel) as Alarm?
            } else null
        } finally {
            parcel.recycle()
        }
        if (alarm == null) {
            return Result.failure()
        }

        alarmNotifier.cancel(alarm)
        cyrelorPlayer.playerState.setAlarmActive(false)

        // Playback resumes only if nothing is playing and a playlist is stored; setPlaylist is
        // then called with the current playlist and the arguments 0, 0 and true.
        if (!cyrelorPlayer.playerHelper.isPlaying() && cyrelorPlayer.playerState.hasPlaylist()) {
            cyrelorPlayer.setPlaylist(cyrelorPlayer.playerState.currentPlaylist(), 0, 0, true)
        }

        return Result.success()
    }

}
