/*
 * Carries one feedback record as public fields with no logic; callers fill the fields and read
 * them directly.
 */
package app.feedback.model;

import java.util.ArrayList;

/**
 * One customer feedback record as read from the /Feedbacks service and stored in the feedback
 * table. bankId is the retail site id, facilityId the level-1 code and itemId the level-2 code.
 */
public class FeedbackEntity {
    public String consumerFbId;
    public String bankId;
    public String bankName;
    public String facilityId;
    public String itemId;
    public String status;
    public String rootCause;
    public String typeId;
    public long creationDate;
    /**
     * closureDate starts at -1 rather than 0, so a record that never had a closure date set keeps
     * -1.
     */
    public long closureDate = -1;
    public int sl1OpenCount;
    public int sl1ClosedCount;
    public String contactFirstName;
    public String contactLastName;
    public String contactEmail;
    public String additionalNotes;
    public boolean overflowCommentFlag;
    public ArrayList<Comment> comments;
    public int openTotal;
    public int closedTotal;
    // Comment text the user submits with an update.
    public String remarks;
}
