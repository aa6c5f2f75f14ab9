/*
 * Launches another installed app by its package name and checks whether a package is installed,
 * both through the Context's PackageManager.
 */
package dk.daldelia.android.payment.psd2

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

internal class RedirectNavigator(private val context: Context) {
    /**
     * Open application using packageName
     */
    fun openApp(packageName: String) {
        val packageManager = context.packageManager

        // There is no launch intent when the package has no launcher activity or is not installed;
        // the method then opens nothing.
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        // NEW_TASK lets a non-activity Context start the activity, and CLEAR_TASK clears the
        // target's existing task so it starts fresh.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

        context.startActivity(intent)
    }

    /**
     * Check if application is installed on device, based on packageName
     */
    fun isAppInstalled(packageName: String?) = try {
        context.packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_ACTIVITIES
        )

        true
    } catch (ignored: PackageManager.NameNotFoundException) {
        // Only a missing package yields false; any other exception from getPackageInfo propagates.
        false
    }
}
