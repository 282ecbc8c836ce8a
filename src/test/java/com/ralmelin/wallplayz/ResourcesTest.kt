package com.ralmelin.wallplayz

import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    @Test
    fun givenIdsReadAStringAndADrawable() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("Custom Clock", context.getString(R.string.wp_label_clock))
        val thumb = ContextCompat.getDrawable(context, R.drawable.thumb_clock)!!
        assertTrue(thumb.intrinsicWidth > 0 && thumb.intrinsicHeight > 0)
    }
}
