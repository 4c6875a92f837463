package app.inapp;

import app.events.Event;
import app.events.EventCallback;

/**
 * Creates In App Display event requests.
 */
class InAppDisplayRequest extends EventRequest {

    private final Request message;

    /**
     * The message ID is read here, so a null message throws before anything is stored.
     */
    private InAppDisplayRequest(String eventId, Request message, EventCallback callback) {
        super(eventId, message.getMessageId(), callback);
        this.message = message;
    }

    /**
     * Factory constructor helper method.
     *
     * @param eventId The event ID.
     * @param message A Request.
     * @param callback An event generation callback.
     * @return An InAppDisplayRequest.
     */
    public static InAppDisplayRequest create(String eventId, Request message, EventCallback callback) {
        return new InAppDisplayRequest(eventId, message, callback);
    }

    @Override
    public final String getEventName() {
        // Final, so every display request reports the same event name.
        return EVENT_NAME;
    }

    @Override
    protected Event.Builder buildEvent(Event.Builder eventBuilder) {
        // The locale is read when the event is built, not when the request is created.
        return eventBuilder.put("locale", message.getLocale());
    }

    /**
     * Name of display events.
     */
    private static final String EVENT_NAME = "in_app_display";
}
