/*
 * Keeps a static reference to the running Application so that code without a Context can still
 * reach the application context.
 */
package com.belsavik.recipientAppAndroid

import android.app.Application
import android.content.Context

class ApplicationInstance : Application() {

    /*
         +-------------------------------------------------+
         | PUBLIC METHODS                                  |
         +-------------------------------------------------+
     */

    companion object {
        private var instance: ApplicationInstance? = null

        fun applicationContext(): Context {
            // Throws if it is called before the Application object has been constructed.
            return instance!!.applicationContext
        }
    }

    init {
        // Assigned during construction, so the context is reachable even before onCreate runs.
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        ApplicationInstance.applicationContext()
    }

}
