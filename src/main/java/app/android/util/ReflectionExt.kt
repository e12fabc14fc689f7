/*
 * Reflective field lookup and write that search a class and all its superclasses and swallow every
 * failure.
 */
package app.android.util

import java.lang.reflect.Field

fun Class<*>.findField(name: String): Field? {
  var clazz: Class<*>? = this
  // getDeclaredField only sees fields declared on that exact class, so the loop climbs the
  // hierarchy until one matches or none is left.
  while (clazz != null) {
    try {
      return clazz.getDeclaredField(name)
    } catch (ignored: Throwable) {
      // ignore
    }
    clazz = clazz.getSuperclass()
  }
  return null
}

fun Any.setFieldValue(name: String, value: Any): Boolean {
  val field = this::class.java.findField(name)

  if (field != null) {
    try {
      // This opens access to private fields, and any failure here or in set returns false instead
      // of throwing.
      field.isAccessible = true
      field.set(this, value)

      return true
    } catch (ignored: Throwable) {
      // ignore
    }
  }

  return false
}
