/*
 * Holds one selectable entry with an id, name, visibility, tags and a chosen value, orders entries
 * by id, and copies itself through the copy constructor.
 */
package app.changerequest;

public class RequestItem implements Comparable{
    String id = "";
    String name = "";
    boolean visible = true;
    boolean selected = false;
    String [] tags;


    public RequestItem(){
    }

    public RequestItem(RequestItem item){
        this.id = item.id;
        this.name = item.name;
        this.visible = item.visible;
        this.tags = item.tags;
        this.selectedValue = item.selectedValue;
    }

    @Override
    public RequestItem clone(){
        RequestItem item = new RequestItem(this);
        return item;
    }

    @Override
    public int compareTo(Object object){
        RequestItem requestItem = (RequestItem) object;
        return this.compareItem(requestItem);
    }
    public String getId(){
        return id;
    }

    public int compareItem(RequestItem o1){
        int i =  this.getId().compareTo(o1.getId());
        return i;
    }



    public void setVisible(boolean visible) {
        this.visible = visible;
    }


    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    // A site detail field: its options (drop-down), whether it may be edited and the value chosen
    // (null until one is).
    String selectedValue;

    public String getSelectedValue() {
        return selectedValue;
    }

    public void setSelectedValue(String selectedValue) {
        this.selectedValue = selectedValue;
    }

    /**
     * Options are stored as tags and editable as visible, so setEditable(false) also sets visible
     * to false.
     */
    public void setOptions(String[] options) {
        setTags(options);
    }

    public void setEditable(boolean editable) {
        setVisible(editable);
    }
}
