/*
 * Replacement for androidx.core's ContextCompat (androidx is served only by Google's
 * repository): the permission check, handed on to the framework's.
 */
package androidx.core.content

import android.content.Context
import android.os.Process

object ContextCompat {
    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED, as the framework answers. */
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
