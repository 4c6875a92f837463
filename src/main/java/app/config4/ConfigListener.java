/*
 * Callback contract for reporting whether a config or translation load finished or failed.
 */
package app.config4;

public interface ConfigListener {
	public void onFinish();
	public void onError(int status, Exception ex);
}
