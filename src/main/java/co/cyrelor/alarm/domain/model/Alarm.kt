/*
 * Defines an alarm that can be serialized with kotlinx.serialization and passed through Android
 * Parcels. Parceling writes the fields in a fixed order and hands the id, repeats and notification
 * data to their own writers, while CREATOR reads them back in that same order.
 */
package co.cyrelor.alarm.domain.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class Alarm(
	val id: AlarmId,
	val wakeup: String,
	val bedtime: String,
	val repeats: Repeats,
	val isActive: Boolean,
	val notificationData: NotificationData,
) : Parcelable {
	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<Alarm> = object : Parcelable.Creator<Alarm> {
			override fun createFromParcel(source: Parcel): Alarm {
				// Reads must follow writeToParcel's order exactly, because a Parcel stores no
				// field names.
				return Alarm(
					AlarmId.CREATOR.createFromParcel(source),
					source.readString()!!,
					source.readString()!!,
					Repeats.CREATOR.createFromParcel(source),
					source.readInt() != 0,
					NotificationData.CREATOR.createFromParcel(source),
				)
			}

			override fun newArray(size: Int): Array<Alarm?> {
				return arrayOfNulls(size)
			}
		}
	}

	override fun describeContents(): Int = 0
	override fun writeToParcel(dest: Parcel, flags: Int) {
		id.writeToParcel(dest, flags)
		dest.writeString(wakeup)
		dest.writeString(bedtime)
		repeats.writeToParcel(dest, flags)
		// The boolean is stored as an int, and the reader treats any nonzero value as true.
		dest.writeInt(if (isActive) 1 else 0)
		notificationData.writeToParcel(dest, flags)
	}
}
