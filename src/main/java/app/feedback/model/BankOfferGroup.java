/*
 * Groups one site's feedback counts and its level-1 entries, which the TreeMap keeps in key order.
 */
package app.feedback.model;

import java.util.TreeMap;

/**
 * Feedback of one site, keyed by level-1 code.
 */
public class BankOfferGroup extends FeedbackBase {
    public String bankId;
    public String bankName;
    public TreeMap<String, FeedbackItem> facilities;
}
