/*
 * Initializes PrivacySentry with the application in attachBaseContext, before Application.onCreate
 * runs.
 */
package tech.velvivan.starkidapp

import android.app.Application
import android.content.Context

import com.yl.lib.sentry.hook.PrivacySentry

class App : Application() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        PrivacySentry.Privacy.init(this, null)
    }

}
