/*
 * Stand-in for Urban Airship's TagEditor (the Airship SDK is not served here): collects tags to
 * add and hands them to the channel on apply().
 */
package com.urbanairship.channel;

import java.util.HashSet;
import java.util.Set;

public class TagEditor {

    private final AirshipChannel channel;
    private final Set<String> added = new HashSet<>();

    TagEditor(AirshipChannel channel) {
        this.channel = channel;
    }

    public TagEditor addTag(String tag) {
        added.add(tag);
        return this;
    }

    public void apply() {
        channel.addTags(added);
    }
}
