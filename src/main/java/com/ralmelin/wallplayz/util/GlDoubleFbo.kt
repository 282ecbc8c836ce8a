package com.ralmelin.wallplayz.util

/** Ping-pong pair: read the previous state while writing the next. */
class GlDoubleFbo(var read: GlFbo, var write: GlFbo) {
    /**
     * Call after each pass so the target just written becomes the next read source.
     */
    fun swap() {
        val t = read
        read = write
        write = t
    }
}
