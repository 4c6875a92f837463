/*
 * Callback contract that reports success or failure of an authentication attempt.
 */
package app.auth;

public interface AuthCallback {
  void onSuccess();
  void onFailure();
}
