/*
 * Holds a notification's id, optional title and message, and a timestamp in seconds, and parcels
 * them in a fixed order that CREATOR mirrors. The id is written first by its own writer, so it
 * must also be read first.
 */
package co.cyrelor.alarm.domain.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class NotificationData(
	val id: NotificationId,
	val title: String?,
	val message: String?,
	val timestampInSeconds: Int = 0,
) : Parcelable {
	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<NotificationData> =
			object : Parcelable.Creator<NotificationData> {
				override fun createFromParcel(source: Parcel): NotificationData {
					return NotificationData(
						NotificationId.CREATOR.createFromParcel(source),
						source.readString(),
						source.readString(),
						source.readInt()
					)
				}

				override fun newArray(size: Int): Array<NotificationData?> {
					return arrayOfNulls(size)
				}
			}
	}

	override fun describeContents(): Int = 0
	override fun writeToParcel(dest: Parcel, flags: Int) {
		id.writeToParcel(dest, flags)
		dest.writeString(title)
		dest.writeString(message)
		dest.writeInt(timestampInSeconds)
	}
}
