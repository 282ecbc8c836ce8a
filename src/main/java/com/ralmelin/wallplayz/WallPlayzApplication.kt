package com.ralmelin.wallplayz

import android.app.Application

/**
 * Application class.
 */
class WallPlayzApplication : Application()
