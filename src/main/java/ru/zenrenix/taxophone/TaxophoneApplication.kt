/*
 * Sets up process-wide state when the app starts: the base context is wrapped by LocaleManager
 * before anything else runs, and then onCreate publishes the static instance, builds the
 * dependency holder, pins the font scale, migrates preferences and installs the Rx error handler,
 * in that order. Other code reaches the application context through instance() and the injected
 * graph through getAppComponent().
 */
package ru.zenrenix.taxophone

import android.content.Context
import android.content.res.Configuration
import android.view.WindowManager
import androidx.multidex.MultiDexApplication
import ru.zenrenix.taxophone.di.AppComponentHolder
import ru.zenrenix.taxophone.di.component.AppComponent
import ru.zenrenix.taxophone.locale.LocaleManager
import ru.zenrenix.taxophone.logging2.Logger
import ru.zenrenix.taxophone.preferences.AppPreferences

class TaxophoneApplication : MultiDexApplication() {

    lateinit var injector: AppComponentHolder

    // The component built by the holder, for callers that inject themselves through it
    fun getAppComponent(): AppComponent = injector.getComponent()

    override fun attachBaseContext(base: Context) {
        // Runs before onCreate, so every resource lookup made through this application's base
        // context uses the wrapped locale.
        super.attachBaseContext(LocaleManager.getInstance().wrapContext(base))
    }

    override fun onCreate() {
        super.onCreate()

        // Assigned first so later steps can call instance(); reading application before this line
        // throws, because it is lateinit.
        application = this

        injector = AppComponentHolder(this)

        resetFontScale(resources.configuration)

        AppPreferences.migrateOnUpdate()

        Logger.getInstance().installRxErrorHandler()
    }

    // Keeps text sizes independent of the system font scale
    @Suppress("DEPRECATION")
    private fun resetFontScale(configuration: Configuration) {
        // A scale already at 1.0 leaves the configuration untouched.
        if (configuration.fontScale != 1.0f) {
            configuration.fontScale = 1f
            val metrics = this.resources.displayMetrics
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.defaultDisplay.getMetrics(metrics)
            // With a scale of 1 this equals density, e.g. density 2.75 gives scaledDensity 2.75,
            // so sp units render the same size as dp.
            metrics.scaledDensity = configuration.fontScale * metrics.density
            baseContext.resources.updateConfiguration(configuration, metrics)
        }
    }

    companion object {

        @JvmStatic
        lateinit var application: TaxophoneApplication
            private set

        @JvmStatic
        fun instance(): Context = application
    }
}
