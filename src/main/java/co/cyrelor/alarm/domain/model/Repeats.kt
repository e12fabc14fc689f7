/*
 * Holds a repeat schedule as a raw integer bitmask that can be serialized or parcelled. The Parcel
 * form is that single int, so writeToParcel and RepeatsCreator must keep writing and reading
 * exactly one int.
 */
package co.cyrelor.alarm.domain.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class Repeats(val bitmask: Int) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Repeats> = RepeatsCreator()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(bitmask)
    }

    class RepeatsCreator : Parcelable.Creator<Repeats> {
        override fun createFromParcel(parcel: Parcel): Repeats {
            return Repeats(parcel.readInt())
        }

        override fun newArray(size: Int): Array<Repeats?> = arrayOfNulls(size)
    }
}
