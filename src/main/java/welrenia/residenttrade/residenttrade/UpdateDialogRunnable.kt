package welrenia.residenttrade.residenttrade

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import com.sanwu.sott.R
import welrenia.residenttrade.residenttrade.canadianhardilyacceptable.SdkParams

/** The app update prompt: the forced one has no way past it, the optional one can be cancelled. */
class UpdateDialogRunnable(private val launchActivity: Activity, private val force: Boolean) : Runnable {
    override fun run() {
        val builder = AlertDialog.Builder(launchActivity)
        builder.setTitle(R.string.alert)
        builder.setMessage(if (force) R.string.update_force else R.string.update_optional)
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.update, null)
        if (!force) {
            builder.setNegativeButton(R.string.cancel, null)
        }
        // set after show, so that the update button opens the store and leaves the dialog up
        builder.show().getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            launchActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SdkParams.getInstance().forceUrl)))
        }
    }
}
