package welrenia.residenttrade.residenttrade.canadianhardilyacceptable

import android.util.Log

object SdkConfig {
    /** The channel SDK of this build; none. */
    val sdkName = ""

    fun log(msg: String) {
        Log.i("SdkConfig", msg)
    }
}
