/*
 * Device stand-in (set up only by the start and the tests): the URI-permission grants that a
 * device keeps for this app. None until granted; a grant covers the URIs under it, path segment
 * by path segment, as the system's prefix grants of the folder picker do.
 */
package device.standin

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

object UriGrants {
    private const val MODES = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
    private val grants = LinkedHashMap<Uri, Int>()

    @Synchronized
    fun grant(uri: Uri, flags: Int) {
        grants[uri] = (grants[uri] ?: 0) or (flags and MODES)
    }

    @Synchronized
    fun clear() = grants.clear()

    /**
     * True when grants whose URI is [uri] or one of its ancestors give every mode of [flags].
     */
    @Synchronized
    fun covers(uri: Uri, flags: Int): Boolean {
        var given = 0
        for ((granted, modes) in grants) {
            val prefix = granted.pathSegments
            if (granted.authority == uri.authority && uri.pathSegments.take(prefix.size) == prefix) given = given or modes
        }
        return (flags and MODES) != 0 && given and flags and MODES == flags and MODES
    }
}

/**
 * Answers the app's URI-permission checks from [UriGrants].
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
class ShadowUriGrantsContext : ShadowContextImpl() {
    @Implementation
    protected fun checkUriPermission(uri: Uri, pid: Int, uid: Int, modeFlags: Int): Int =
        if (UriGrants.covers(uri, modeFlags)) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
}
