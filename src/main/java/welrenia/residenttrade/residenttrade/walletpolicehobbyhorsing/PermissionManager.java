/*
 * One shared instance checks a list of runtime permissions against an activity and asks the system
 * only for those not yet granted. requestAllPermission returns at once. When it returns false, the
 * answer comes later through the activity's permission result, not from this class. The listener
 * is only stored here.
 */
package welrenia.residenttrade.residenttrade.walletpolicehobbyhorsing;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {

    private static final PermissionManager instance = new PermissionManager();

    public PermissionListener listener;

    public static PermissionManager getInstance() {
        return instance;
    }

    public void setListener(PermissionListener listener) {
        this.listener = listener;
    }

    /** True when every permission is granted already; else asks the system for the rest and gives false. */
    public boolean requestAllPermission(Activity activity, String[] permissions, int requestCode) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // An empty permissions array also ends here, with true and no request.
        if (missing.isEmpty()) {
            return true;
        }
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }

    public interface PermissionListener {
        void onResult(int requestCode, boolean granted);

        void onAllGranted();
    }
}
