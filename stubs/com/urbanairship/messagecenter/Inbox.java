/*
 * Stand-in for Urban Airship's message-center Inbox (the Airship SDK is not served here). It holds
 * the rich messages delivered to the device (a push carrying a rich-push id "_uamid", handed over
 * through PushProviderBridge), keeps their read state and tells its listeners, on the main thread,
 * when its content changes. There is no Airship server here, so fetchMessages() has nothing new to
 * bring in.
 */
package com.urbanairship.messagecenter;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Inbox {

    private final Map<String, Message> messages = new LinkedHashMap<>();
    private final List<InboxListener> listeners = new CopyOnWriteArrayList<>();

    Inbox() {
    }

    /** All messages, newest first (by sent date), as the SDK returns them. */
    public synchronized List<Message> getMessages() {
        List<Message> list = new ArrayList<>(messages.values());
        java.util.Collections.sort(list, (a, b) -> Long.compare(b.getSentDateMS(), a.getSentDateMS()));
        return list;
    }

    public synchronized Message getMessage(String messageId) {
        return messageId == null ? null : messages.get(messageId);
    }

    /** Asks the server for new messages; without an Airship server there are none to add. */
    public void fetchMessages() {
    }

    public void addListener(InboxListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(InboxListener listener) {
        listeners.remove(listener);
    }

    /** Stores a delivered message (a later one with the same id replaces it) and notifies. */
    void deliver(Message message) {
        synchronized (this) {
            messages.put(message.getMessageId(), message);
        }
        notifyInboxUpdated();
    }

    void notifyInboxUpdated() {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (InboxListener listener : listeners) {
                listener.onInboxUpdated();
            }
        });
    }
}
