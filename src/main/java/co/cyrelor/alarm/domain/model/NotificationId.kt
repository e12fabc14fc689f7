/*
 * Wraps an integer notification identifier for Parcels and kotlinx serialization. A Parcel holds
 * just that one int, which writeToParcel writes and the CREATOR reads back.
 */
package co.cyrelor.alarm.domain.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class NotificationId(val value: Int) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NotificationId> = NotificationIdCreator()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(value)
    }

    class NotificationIdCreator : Parcelable.Creator<NotificationId> {
        override fun createFromParcel(parcel: Parcel): NotificationId {
            return NotificationId(parcel.readInt())
        }

        override fun newArray(size: Int): Array<NotificationId?> = arrayOfNulls(size)
    }
}
