/*
 * Keeps the latest Context and pushes it to listeners: publishContext stores it and then notifies
 * each registered listener, while addListener first replays any stored Context to the newcomer.
 * clearContext only forgets the value and notifies nobody.
 */
package app.context;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ContextRegistry {
    private volatile Context context;
    private final Set<ContextListener> listeners = new CopyOnWriteArraySet<>();

    public final void addListener(ContextListener listener) {
        // Read once into a local so the null check and the callback use the same value.
        Context current = context;
        if (current != null) {
            listener.onContextChanged(current);
        }
        listeners.add(listener);
    }

    public final void clearContext() {
        context = null;
    }

    public final void publishContext(Context context) {
        this.context = context;
        for (ContextListener listener : listeners) {
            listener.onContextChanged(context);
        }
    }
}
