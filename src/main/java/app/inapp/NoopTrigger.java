package app.inapp;

/**
 * Trigger that is always available.
 */
class NoopTrigger extends Trigger {

    @Override
    public boolean isAvailable() {
        // Never blocks, so acquire and release need no state.
        return true;
    }

    @Override
    public void onReleased(Request message) {
        // no-op
    }

    @Override
    public void onAcquired(Request message) {
        // no-op
    }
}
