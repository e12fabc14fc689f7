/*
 * Puts a Parcelable into work Data as its marshalled Parcel bytes, which the alarm workers read
 * back with the class's CREATOR.
 */
package app.workdata

import android.os.Parcel
import android.os.Parcelable
import androidx.work.Data

fun Data.Builder.putObject(key: String, value: Parcelable): Data.Builder {
    val parcel = Parcel.obtain()
    try {
        value.writeToParcel(parcel, 0)
        return putByteArray(key, parcel.marshall())
    } finally {
        parcel.recycle()
    }
}
