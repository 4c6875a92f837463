/*
 * Contract for running a Runnable after a given long delay.
 */
package app.scheduling;

public interface Scheduler {
    void postDelayed(long delay, Runnable runnable);
}
