/*
 * Holds up to MAX_ID integer settings keyed by id, with a bitmask recording which ids were
 * explicitly set. The typed getters return a stored value only when its bit is set and otherwise
 * fall back to a fixed default. merge copies only the set entries of another instance over this
 * one, leaving the ids it lacks untouched.
 */
package app.http2

class Settings {
    
    // Bit i of flags marks values[i] as set.
    private var flags = 0
    
    private val values = IntArray(MAX_ID)
    
    operator fun get(id: Int): Int {
        // Reads the raw slot without checking flags, so an id that was never set reads 0.
        return values[id]
    }
    
    fun getHeaderTableSize(): Int {
        return if ((flags and (1 shl OPT_HEADER_TABLE_SIZE)) != 0) values[OPT_HEADER_TABLE_SIZE] else -1
    }
    
    fun getMaxFrameSize(): Int {
        return if ((flags and (1 shl OPT_MAX_FRAME_SIZE)) != 0) values[OPT_MAX_FRAME_SIZE] else 16384
    }
    
    fun getMaxConcurrentStreams(): Int {
        return if ((flags and (1 shl OPT_MAX_CONCURRENT_STREAMS)) != 0) values[OPT_MAX_CONCURRENT_STREAMS]
               else Integer.MAX_VALUE
    }
    
    fun getInitialWindowSize(defaultValue: Int): Int {
        return if ((flags and (1 shl OPT_INITIAL_WINDOW_SIZE)) != 0) values[OPT_INITIAL_WINDOW_SIZE] else defaultValue
    }
    
    fun isSet(id: Int): Boolean {
        return flags and (1 shl id) != 0
    }
    
    fun merge(other: Settings) {
        for (i in 0 until MAX_ID) {
            if (other.isSet(i)) set(i, other[i])
        }
    }
    
    fun set(id: Int, value: Int): Settings {
        // Ids outside 0 until 10 are ignored without touching flags, and this is still returned so
        // chained calls keep working.
        if (id < 0 || id >= values.size) {
            return this
        }
        // For example, set(7, 32768) ORs in 1 shl 7 = 128, so getMaxFrameSize then returns 32768
        // instead of 16384 and size() counts one more bit.
        flags = flags or (1 shl id)
        values[id] = value
        return this
    }
    
    fun size(): Int {
        return Integer.bitCount(flags)
    }
    
    companion object {
        
        const val MAX_ID = 10
        
        const val OPT_HEADER_TABLE_SIZE = 1
        
        const val OPT_MAX_CONCURRENT_STREAMS = 4
        
        const val OPT_INITIAL_WINDOW_SIZE = 5
        
        const val OPT_MAX_FRAME_SIZE = 7
    }
    
}
