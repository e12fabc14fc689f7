/*
 * Wraps an alarm's integer id in an inline value class that serializes as its Int and parcels as a
 * single int.
 */
package co.cyrelor.alarm.domain.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class AlarmId(val value: Int) : Parcelable {
	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<AlarmId> = object : Parcelable.Creator<AlarmId> {
			override fun createFromParcel(source: Parcel): AlarmId {
				return AlarmId(source.readInt())
			}

			override fun newArray(size: Int): Array<AlarmId?> {
				return arrayOfNulls(size)
			}
		}
	}

	override fun describeContents(): Int = 0
	/**
	 * Writes exactly one int, so a parent parcel can read it back in place through CREATOR.
	 */
	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeInt(value)
	}
}
