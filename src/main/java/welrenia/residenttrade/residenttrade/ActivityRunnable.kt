package welrenia.residenttrade.residenttrade

import android.app.Activity
import android.content.Intent
import com.qualevel.game.MainActivity

/** Opens the game screen and closes the launcher. */
class ActivityRunnable(private val launchActivity: Activity) : Runnable {
    override fun run() {
        launchActivity.startActivity(Intent(launchActivity, MainActivity::class.java))
        launchActivity.finish()
    }
}
