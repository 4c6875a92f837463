/*
 * Mutable result container that pairs an ItemInfo summary with a raw item list, along with paging,
 * name and timestamp fields. ODataRequest puts the one returned by ResponseParser.parseSiteInfo
 * into a one-element list.
 */
package model;

import java.util.ArrayList;

public class ResultHolder {

    private int size;
    private int pageNumber;
    private long timestamp;
    private ItemInfo info;
    private String name;
    /**
     * Raw list stored by reference through setItems, so getItems returns the caller's own list and
     * its elements are not typed.
     */
    private ArrayList items;

    public long getTimestamp() {
        return timestamp;
    }

    public ItemInfo getInfo() {
        return info;
    }

    public ArrayList getItems() {
        return items;
    }

    public void setPageNumber(int pageNumber){
        this.pageNumber = pageNumber;
    }

    public void setSize(int size){
        this.size = size;
    }

    public void setTimestamp(long timestamp){
        this.timestamp = timestamp;
    }

    public void setInfo(ItemInfo info){
        this.info = info;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setItems(ArrayList items){
        this.items = items;
    }
}
