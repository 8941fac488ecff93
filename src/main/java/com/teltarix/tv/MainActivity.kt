package com.teltarix.tv

import android.os.Bundle
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.facebook.react.ReactActivity
import com.teltarix.tv.workers.TvChannelSynchronizer
import com.newrelic.agent.android.NewRelic
import java.util.concurrent.TimeUnit

class MainActivity : ReactActivity() {

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    override fun getMainComponentName(): String = "Motortrend"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Monitoring starts before the Fire TV check so it runs on every device.
        NewRelic.withApplicationToken("YOUR_NEW_RELIC_APPLICATION_TOKEN").start(application)

        // Channel sync is not scheduled on Fire TV devices
        // The feature check is against the amazon.hardware.fire_tv system feature; on those
        // devices onCreate stops here.
        if (isFireTV()) {
            return
        }

        // Trigger events once every one hour; a job already scheduled by an earlier launch is kept
        WorkManager.getInstance(baseContext).enqueueUniquePeriodicWork(
        TvChannelSynchronizer::class.java.name,
        ExistingPeriodicWorkPolicy.KEEP,
        PeriodicWorkRequest.Builder(
            TvChannelSynchronizer::class.java,
            1,
            TimeUnit.HOURS)
            .setInitialDelay(1, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        )
    }

    private fun isFireTV(): Boolean {
        return baseContext.packageManager.hasSystemFeature("amazon.hardware.fire_tv")
    }
}
