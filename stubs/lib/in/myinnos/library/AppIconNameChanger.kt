// Stand-in for the AppIconNameChanger library (in.myinnos.library.AppIconNameChanger; not served here): enables
// the chosen launcher activity-alias and disables the others through PackageManager.setComponentEnabledSetting.
// (Kotlin: `in` is a keyword in Java package names.)
package `in`.myinnos.library

import android.app.Activity
import android.content.ComponentName
import android.content.pm.PackageManager
import android.util.Log

class AppIconNameChanger private constructor(builder: Builder) {

    private val activity: Activity = builder.activity
    private val activeName: String? = builder.activeName
    private val disableNames: List<String> = builder.disableNames
    private val packageName: String = builder.packageName ?: builder.activity.packageName

    fun setNow() {
        val packageManager = activity.packageManager
        for (name in disableNames) {
            try {
                packageManager.setComponentEnabledSetting(
                    ComponentName(packageName, name),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
            } catch (e: Exception) {
                Log.e("AppIconNameChanger", "Cannot disable $name: ${e.message}")
            }
        }
        activeName?.let {
            try {
                packageManager.setComponentEnabledSetting(
                    ComponentName(packageName, it),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )
            } catch (e: Exception) {
                Log.e("AppIconNameChanger", "Cannot enable $it: ${e.message}")
            }
        }
    }

    class Builder(internal val activity: Activity) {
        internal var activeName: String? = null
        internal var disableNames: List<String> = emptyList()
        internal var packageName: String? = null

        fun activeName(activeName: String): Builder {
            this.activeName = activeName
            return this
        }

        fun disableNames(disableNames: List<String>): Builder {
            this.disableNames = ArrayList(disableNames)
            return this
        }

        fun packageName(packageName: String): Builder {
            this.packageName = packageName
            return this
        }

        fun build(): AppIconNameChanger = AppIconNameChanger(this)
    }
}
