/*
 * Stand-in for the Support Library's ContextCompat (ProGuard name a_2): a(context, permission) is
 * checkSelfPermission, answered by the framework's Context.checkPermission for this process.
 */
package android.support.v4.b;

import android.content.Context;
import android.os.Process;

public class a_2 {

    // checkSelfPermission: PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
