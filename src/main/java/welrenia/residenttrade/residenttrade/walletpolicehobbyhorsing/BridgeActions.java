/*
 * Gives the fourteen actions the numbers 0 to 13 that MainActivity.handleAction switches on. Each
 * number is the position of the matching name in MainActivity's actionNames, so both lists must
 * change together.
 */
package welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing;

/** The bridge actions, numbered as NativeCallback's indices. */
public final class BridgeActions {
    public static final int SWITCH_ACCOUNT = 0;
    public static final int USER_CENTER = 1;
    public static final int START_TS_GAME = 2;
    public static final int SEND_LOG = 3;
    /**
     * Registered under the name "checkNativeVer".
     */
    public static final int START_GAME_CHECK_VER = 4;
    public static final int CHANGE_VIEW = 5;
    public static final int CHANGE_LANGUAGE = 6;
    public static final int REFRESH = 7;
    public static final int START_GAME = 8;
    public static final int PEI = 9;
    public static final int GIVE_LIKE = 10;
    public static final int CONTACT = 11;
    public static final int REPORT_TO_THIRD = 12;
    public static final int OPEN_URL = 13;
}
