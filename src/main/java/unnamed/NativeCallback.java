/*
 * Turns one callback from the Egret native player into a call on MainActivity. The integer action
 * code given at construction decides which action that is. On each callback, the switch maps the
 * code to a BridgeActions constant and a string name. It then passes both, together with the
 * message, to activity.handleAction.
 */
package unnamed;

import com.qualevel.game.MainActivity;

import org.egret.runtime.launcherInterface.INativePlayer;

import kotlin.jvm.internal.Intrinsics;

import static welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing.BridgeActions.*;

public final class NativeCallback implements INativePlayer.INativeInterface {

    /**
     * This is read only in callback. Codes outside 0 to 13 fall through to the default branch.
     */
    public final int action;
    /**
     * Receives every forwarded call. The constructor does not check it for null.
     */
    public final MainActivity activity;

    public NativeCallback(int action, MainActivity activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void callback(String message) {

        // The code fixed at construction picks the branch, so an instance always forwards to the
        // same action. For example, action 7 sends REFRESH with the name "refresh".
        switch (action) {

            // Every branch checks the message for null before forwarding it.
            case 0: Intrinsics.checkNotNullParameter(message, "message");
                // The second argument is a name passed alongside the constant and need not match
                // its spelling: case 4 pairs START_GAME_CHECK_VER with "checkNativeVer".
                activity.handleAction(SWITCH_ACCOUNT, "switchAccount", message);
                break;

            case 1: Intrinsics.checkNotNullParameter(message, "message");
                activity.handleAction(USER_CENTER, "userCenter", message);
                break;

            case 2: Intrinsics.checkNotNullParameter(message, "message");
                activity.handleAction(START_TS_GAME, "startTsGame", message);
                break;

            case 3: Intrinsics.checkNotNullParameter(message, "message");
                activity.handleAction(SEND_LOG, "sendLog", message);
                break;

            case 4: Intrinsics.checkNotNullParameter(message, "message");
                activity.handleAction(START_GAME_CHECK_VER, "checkNativeVer", message);
                break;

            case 5: Intrinsics.checkNotNullParameter(message, "message");
                activity.handleAction(CHANGE_VIEW, "changeView", message);
                break;

            case 6: Intrinsics.checkNotNullParameter(message, "message");
                activity.handleAction(CHANGE_LANGUAGE, "changeLanguage", message);
                break;

            case 7: Intrinsics.checkNotNullParameter(message, "message");
                activity.handleAction(REFRESH, "refresh", message);
                break;

            case 8: Intrinsics.checkNotNullParameter(message, "message");
                activity.handleAction(START_GAME, "startGame", message);
                break;

            case 9: Intrinsics.checkNotNullParameter(message, "message");
                activity.handleAction(PEI, "pei", message);
                break;

            case 10: Intrinsics.checkNotNullParameter(message, "message");
                activity.handleAction(GIVE_LIKE, "giveLike", message);
                break;

            case 11: Intrinsics.checkNotNullParameter(message, "message");
                activity.handleAction(CONTACT, "contact", message);
                break;

            case 12: Intrinsics.checkNotNullParameter(message, "message");
                activity.handleAction(REPORT_TO_THIRD, "report2Third", message);
                break;

            case 13: Intrinsics.checkNotNullParameter(message, "message");
                activity.handleAction(OPEN_URL, "openURL", message);
                break;

            default:
                // Throwing null raises a NullPointerException, so an unmapped code fails on the
                // first callback rather than at construction.
                throw null;
        }
    }
}
