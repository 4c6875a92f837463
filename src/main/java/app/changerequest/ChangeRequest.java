/*
 * Holds one change request for display and computes a localized status label from its numeric
 * state once, at construction. Time strings are normalized when read and written back to their
 * fields. A second set of setters stores site attribute values in the same fields, so one object
 * can carry either kind of row.
 */
package app.changerequest;

import app.config2.LocalizationUtils;
import com.cynovia.sitibv.retailsitemanager.MyApplication;

public class ChangeRequest {
    String title;
    String date;
    String ownerName;
    long startTime;
    long endTime;
    String timeRange;
    String comment;
    String code;
    String details;
    String shiftTime;
    String group;
    String reference;
    private boolean locked;
    String notes = "";
    private int state;
    String statusText;


    String statusLabel;

    /**
     * The title argument is stored as details, not title; title is only set through setTitle or
     * setName.
     */
    public ChangeRequest(String date, String ownerName, String title,
                         int state, String group, String code, String timeRange, String shiftTime, String reference){
        this.date = date;
        this.ownerName = ownerName;
        this.details = title;
        this.group = group;
        this.code = code;
        this.timeRange = timeRange;
        this.shiftTime = shiftTime;
        this.reference = reference;
        //for localization.
        this.state = state;
        // The label is fixed here from state and needs the application instance for localization;
        // state has no setter, and only setStatusLabel changes the label afterwards.
        statusLabel = resolveStatusLabel();
    }


    public String getStatusText() {
        // A null status text is replaced by "" and kept, so callers never get null.
        if(null == statusText)
            statusText = "";

        return statusText;
    }

    public String getDetails() {
        return details;
    }

    public int getState() {
        return state;
    }

    public String getStatusLabel(){
        return statusLabel;
    }

     String resolveStatusLabel(){
        String label;
        // For example, state 0 or -1 gives the new label, 203 the rejected label and 7 the text
        // "7".
        switch (state){
            case -1:
            case 0:
                label = LocalizationUtils.getOthersString(MyApplication.getInstance().getAppContext(),"smd_changerequest_new");break;
            case 1 :    label = LocalizationUtils.getOthersString(MyApplication.getInstance().getAppContext(),"smd_changerequest_approved");break;
            case 4 :    label = LocalizationUtils.getOthersString(MyApplication.getInstance().getAppContext(),"smd_changerequest_cancelled");break;
            case 2:
            case 201:
            case 202:
            case 203:
            case 204: label = LocalizationUtils.getOthersString(MyApplication.getInstance().getAppContext(),"smd_changerequest_rejected");break;
            case 3 :    label = LocalizationUtils.getOthersString(MyApplication.getInstance().getAppContext(),"smd_changerequest_overwritten");break;
            case 5 :    label = LocalizationUtils.getOthersString(MyApplication.getInstance().getAppContext(),"smd_changerequest_implemented"); break;
            default: label = "" + state;
        }

        // Any state from 201 to 230 is relabelled as rejected after the switch, so 215, which fell
        // to the default "215", also reads as rejected; 231 keeps "231".
        if(state > 200 && state < 231)
            label = LocalizationUtils.getOthersString(MyApplication.getInstance().getAppContext(),"smd_changerequest_rejected");

        return  label;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return this.title;
    }


    public long getStartTime() {
        return this.startTime;
    }

    public String getReference() {
        return reference;
    }


    public String getTimeRange() {

        // The placeholder "--:-- - --:--" is stored back as "00:00 - 00:00"; timeRange must be
        // non-null because equals is called on it.
        if(timeRange.equals("--:-- - --:--"))
            timeRange = "00:00 - 00:00";
        return timeRange;
    }

    public String getShiftTime() {
        // The placeholder becomes "00:00 - 00:00"; otherwise each bare "0:0" becomes "00:00", so
        // "0:0 - 8:30" gives "00:00 - 8:30". The result is stored back in the field.
        if(shiftTime.equals("--:-- - --:--"))
            shiftTime = "00:00 - 00:00";
        else if(shiftTime.contains("0:0")){
            // The lookarounds leave a match that has a digit next to it untouched, so "10:05"
            // stays as it is.
            shiftTime = shiftTime.replaceAll("(?<!\\d)0:0(?!\\d)", "00:00");
        }
        return shiftTime;
    }

    public String getDate() {
        return date;
    }

    public long getEndTime() {
        return endTime;
    }


    public String getComment() {
        return comment;
    }


    public boolean isClosed() {
        boolean ret = false;
        // State 2 or anything above 200 counts as closed, so 205 and 300 both do, while 1 and 5 do
        // not.
        if (state == 2 || state > 200) {
            ret = true;
        }
        return ret;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public void setStatusLabel(String label){
        this.statusLabel  = label;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }


    public void setComment(String comment) {
        this.comment = comment;
    }

    // The site attribute response's names: Category (shown before the field name), Name (the
    // field), the request date, the creation time and the subcategory (shown after the field).
    public void setCategory(String category) {
        // Category is kept as statusText and comes back through getStatusText; name goes to title,
        // timestamp to startTime, creation time to endTime and the subcategory value to comment.
        setStatusText(category);
    }

    public void setName(String name) {
        setTitle(name);
    }

    public void setTimestamp(long timestamp) {
        setStartTime(timestamp);
    }

    public void setCreatedOn(long createdOn) {
        setEndTime(createdOn);
    }

    public void setSubcategoryValue(String value) {
        setComment(value);
    }


}
