/*
 * Ties a saved-state object of type a_2 to an owner's lifecycle. performAttach registers a
 * Recreator with the lifecycle and passes the lifecycle to that object. performRestore feeds a
 * saved Bundle into it, and performSave writes its state into an output Bundle. Attach requires
 * the lifecycle state to be exactly INITIALIZED, and restore is refused once the STARTED check
 * passes; both failures throw IllegalStateException. Instances come from the shared Factory or the
 * static create(owner).
 */
package app.savedstate;

import android.os.Bundle;

import androidx.lifecycle.i_2;
import androidx.savedstate.Recreator;

import i7.g_2;
import i7.k_2;

public final class SavedStateController {

    private final androidx.savedstate.a_2 savedStateController;
    private final SavedStateOwner owner;
    /**
     * Set by performAttach; performRestore reads it to attach first when no explicit attach has
     * run.
     */
    private boolean restored;

    private SavedStateController(final SavedStateOwner owner) {
        this.owner = owner;
        this.savedStateController = new androidx.savedstate.a_2();
    }

    public final androidx.savedstate.a_2 getSavedStateRegistry() {
        return savedStateController;
    }

    public final void performAttach() {
        final i_2 lifecycle = owner.getLifecycle();
        // Any state other than INITIALIZED throws, so attaching after the owner has moved on fails
        // rather than registering a Recreator late.
        if (!(lifecycle.b() == i_2.b_2.INITIALIZED)) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage".toString());
        }
        lifecycle.a(new Recreator(owner));
        savedStateController.e(lifecycle);
        restored = true;
    }

    public final void performRestore(Bundle savedState) {
        // A restore without a prior attach goes through performAttach here, so the INITIALIZED
        // check also applies on this path.
        if (!restored) performAttach();

        // Restoring is only allowed before the owner has reached STARTED
        final i_2 lifecycle = owner.getLifecycle();
        if (lifecycle.b().b(i_2.b_2.STARTED)) {
            throw new IllegalStateException("performRestore cannot be called when owner is " + lifecycle.b());
        }
        savedStateController.f(savedState);
    }

    public final void performSave(final Bundle output) {
        k_2.f(output, "outBundle");
        savedStateController.g(output);
    }

    public static final class Factory {

        /**
         * The marker is ignored; this overload only delegates to the private no-argument
         * constructor.
         */
        public Factory(g_2 marker) {
            this();
        }

        public final SavedStateController create(final SavedStateOwner owner) {
            k_2.f(owner, "owner");
            return new SavedStateController(owner, null);
        }

        private Factory() {
        }
    }

    /**
     * The marker is ignored; Factory.create passes null here to reach the private constructor.
     */
    public SavedStateController(final SavedStateOwner owner, g_2 marker) {
        this(owner);
    }

    public static final Factory factory = new Factory(null);

    public static final SavedStateController create(final SavedStateOwner owner) {
        return factory.create(owner);
    }

}
