// Stand-in for the GPU renderer (EGL14/GLES20/GLES30) under Robolectric, test side: it records what
// the GL code sends and draws nothing. Shadows given by `shadows=` get no @Resetter call, and EGL14's
// static init runs once per sandbox, so this clears the record and sets EGL_NO_* before each test.
package com.ralmelin.wallplayz.gl

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class GlResetPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        GlRecord.reset()
    }
}
