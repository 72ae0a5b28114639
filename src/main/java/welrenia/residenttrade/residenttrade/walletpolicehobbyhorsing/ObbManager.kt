/*
 * One shared instance holds the activity and the OBB file name. hasObb stays false until both are
 * set, then checks the activity's OBB folder for that file.
 */
package welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing

import android.app.Activity
import java.io.File

class ObbManager {
    var destPath: String? = null
    var activity: Activity? = null
    var obbName: String? = null

    /** Whether the OBB file is in the app's OBB folder. */
    fun hasObb(): Boolean {
        val obbDir = activity?.obbDir ?: return false
        return File(obbDir, obbName ?: return false).exists()
    }

    companion object {
        private val instance = ObbManager()

        fun getInstance() = instance
    }
}
