/*
 * Shows the text as a long toast over the activity held in UpdateState.
 */
package welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing

import android.widget.Toast

class ToastRunnable(private val text: String) : Runnable {
    override fun run() {
        Toast.makeText(UpdateState.activity, text, Toast.LENGTH_LONG).show()
    }
}
