/*
 * Callbacks that carry each changed value. The date callbacks pass both the shown text and its
 * long form, and the reason callback passes the chosen item's index rather than a code.
 */
package app.listeners;

/**
 * Told by a WelleRelEditLayout row when one of its values changes. isMainChanged is the row's
 * apply-to-all flag: true for the main row, whose edits may be copied to the other rows.
 */
public interface SiteEventListener {

    void onFromDateChanged(boolean isMainChanged, String fromDate, long dateAsLong);

    void onToDateChanged(boolean isMainChanged, String toDate, long dateAsLong);

    void onReasonChanged(boolean isMainChanged, int itemIndex);

    void onDailySalesChanged(boolean isMainChanged, String dailySales);

    void onOtherInfoChanged(boolean isMainChanged, String otherInfo);
}
