package app.inapp;

import com.urbanairship.actions.ActionRunRequest;

import java.util.Map;
import java.util.Set;

import app.actions.ActionRequestFactory;

public abstract class Attributes {

    public static void applyAttributes(Map attributes) {
        applyAttributesWith(attributes, null);
    }

    /**
     * Runs a request for each entry, created by the given provider or by the default factory.
     *
     * @param attributes Map of request names to values.
     * @param tagsEditorProvider Optional provider of the requests.
     */
    public static void applyAttributesWith(Map attributes, ActionRequestFactory tagsEditorProvider) {
        // A null map does nothing; applyTaskAttributes likewise skips a null holder.
        if (attributes == null) {
            return;
        }

        // Keys must be Strings or the cast throws; each request runs immediately, in the map's
        // iteration order.
        for (Map.Entry attribute : (Set<Map.Entry>) attributes.entrySet()) {
            final String key = (String) attribute.getKey();
            // Without a provider, the action library's own createRequest is used.
            ActionRunRequest editor = tagsEditorProvider == null ? ActionRunRequest.createRequest(key) : tagsEditorProvider.createRequest(key);
            editor.setValue(attribute.getValue()).run();
        }
    }

    public static void applyTaskAttributes(AttributeHolder holder) {
        if (holder!=null) {
            applyAttributes(holder.getAttributes());
        }
    }


}
