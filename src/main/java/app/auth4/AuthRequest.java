/*
 * Read-only view of an authorization request: client id, state, redirect URI.
 */
package app.auth4;

import android.net.Uri;

public interface AuthRequest {
    String getClientId();
    String getState();
    Uri getRedirectUri();
}
