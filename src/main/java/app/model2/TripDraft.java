/*
 * Duplicates a draft trip: name and start time are copied, each stop is cloned, and the change
 * requests go into a new notes list.
 */
package app.model2;

import app.changerequest.ChangeRequest;

import java.util.ArrayList;
import java.util.Iterator;

public class TripDraft extends Trip {
    public synchronized TripDraft copy() {
        TripDraft tripDraft;
        tripDraft = new TripDraft();
        tripDraft.setName(this.name);
        tripDraft.setStartedAt(this.startedAt);
        Iterator it = this.steps.iterator();
        while (it.hasNext()) {
            // Each element of steps must be a Stop, or the cast throws ClassCastException.
            tripDraft.addStep(((Stop) it.next()).copy());
        }
        // The copy always gets a non-null list, which is empty when the source notes are null.
        tripDraft.notes = new ArrayList();
        if (this.notes != null) {
            Iterator it2 = this.notes.iterator();
            while (it2.hasNext()) {
                // Requests are added by reference, so both drafts share the same objects.
                tripDraft.notes.add((ChangeRequest) it2.next());
            }
        }
        return tripDraft;
    }
}
