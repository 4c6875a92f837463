/*
 * Holds one summary row with a name, flags, a timestamp, text fields, a count and an array of
 * ApproverInfo entries. It offers site attribute names as aliases over the same fields.
 */
package app.changerequest;

public class ChangeRequestSummary {

    /**
     * Every field has a non-null default: "" for text, -1 for the timestamp and count, false for
     * the flags and an empty array. Getters return these until a setter runs.
     */
    private String name = "";
    private boolean enabled = false;
    private long timestamp = -1;
    private String description = "";
    private String owner = "";
    private int count = -1;
    private boolean flagged = false;

    private ApproverInfo[] items = new ApproverInfo[0];

    public ChangeRequestSummary(){

    }

    /**
     * The stored array itself is returned, so changes to its elements show in this summary.
     */
    public ApproverInfo[] getItems() {
        return items;
    }

    public void setItems(ApproverInfo[] items) {
        this.items = items;
    }

    public void setName(String name){
        this.name = name;
    }
    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    public void setTimestamp(long timestamp){
        this.timestamp = timestamp;
    }
    public void setFlagged(boolean flagged){
        this.flagged = flagged;
    }

    public void setDescription(String description){
        this.description = description;
    }

    public void setOwner(String owner){
        this.owner = owner;
    }

    public void setCount(int count){
        this.count = count;
    }

    public String getName(){
        return name;
    }

    public long getTimestamp(){
        return timestamp;
    }

    public String getDescription(){
        return description;
    }

    public String getOwner(){
        return  owner;
    }

    public int getCount(){
        return count;
    }

    public boolean isEnabled(){
        return enabled;
    }

    /**
     * Returns a boxed Boolean around the primitive field; isMultipleSelectionAllowed unboxes it
     * again.
     */
    public Boolean isFlagged(){
        return flagged;
    }

    // One site attribute row: Category, Name, Type, TypeValueIndex, LastChangedDate, Editable,
    // MultipleSelectionAllowed and Values.
    public String getCategory(){
        // Each alias reads or writes one field: category is description, type is owner,
        // typeValueIndex is count, lastChanged is timestamp, editable is enabled,
        // multipleSelectionAllowed is flagged, and values are items.
        return getDescription();
    }

    public void setCategory(String category){
        setDescription(category);
    }

    public String getType(){
        return getOwner();
    }

    public void setType(String type){
        setOwner(type);
    }

    public int getTypeValueIndex(){
        return getCount();
    }

    public void setTypeValueIndex(int index){
        setCount(index);
    }

    public void setLastChanged(long lastChanged){
        setTimestamp(lastChanged);
    }

    public long getLastChanged(){
        return getTimestamp();
    }

    public boolean isEditable(){
        return isEnabled();
    }

    public void setEditable(boolean editable){
        setEnabled(editable);
    }

    public boolean isMultipleSelectionAllowed(){
        return isFlagged();
    }

    public void setMultipleSelectionAllowed(boolean allowed){
        setFlagged(allowed);
    }

    public ApproverInfo[] getValues(){
        return getItems();
    }

    public void setValues(ApproverInfo[] values){
        setItems(values);
    }


}
