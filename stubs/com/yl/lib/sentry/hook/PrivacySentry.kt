// Stand-in for PrivacySentry (no registry serves it): init keeps the application that it was given.
package com.yl.lib.sentry.hook

import android.app.Application

class PrivacySentry {
    object Privacy {
        var application: Application? = null
            private set

        fun init(ctx: Application, builder: Any?) {
            application = ctx
        }
    }
}
