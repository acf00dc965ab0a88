package com.garverex.app

import android.app.Application

import com.garverex.app.di.AppContainer
import com.garverex.app.di.DefaultAppContainer

/**
 * Holds the one AppContainer of the process; activities, the widget and the lock-screen notifier
 * reach the repository and use cases through it.
 */
class GarveRexApplication : Application() {
    val appContainer: AppContainer by lazy { DefaultAppContainer(this) }
}
