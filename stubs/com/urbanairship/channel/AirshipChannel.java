/*
 * Stand-in for Urban Airship's AirshipChannel (the Airship SDK is not served here): the device
 * channel with its id and its tags. Tag edits take effect on apply(), as in the SDK.
 */
package com.urbanairship.channel;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class AirshipChannel {

    /**
     * Fixed at construction here; the SDK's getId() is null until the channel is registered.
     */
    private final String id = UUID.randomUUID().toString();
    private final Set<String> tags = new HashSet<>();

    public String getId() {
        return id;
    }

    public synchronized void setTags(Set<String> newTags) {
        tags.clear();
        tags.addAll(newTags);
    }

    public synchronized Set<String> getTags() {
        return Collections.unmodifiableSet(new HashSet<>(tags));
    }

    public TagEditor editTags() {
        return new TagEditor(this);
    }

    synchronized void addTags(Set<String> added) {
        tags.addAll(added);
    }
}
