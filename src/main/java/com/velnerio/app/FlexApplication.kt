package com.velnerio.app

import android.app.Application

/** The app's Application: it holds the one AppContainer that MainActivity and the eval receiver read. */
class FlexApplication : Application() {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
