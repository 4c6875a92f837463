/*
 * Mutable item summary filled through setters and read through getTotal and getCount. Its int
 * fields default to 0 and its strings to null until they are set.
 */
package model;

public class ItemInfo {

    private int code;
    private String description;
    private String title;
    private int total;
    private int count;

    public int getTotal() {
        return total;
    }

    public int getCount() {
        return count;
    }

    public void setCode(int code){
        this.code = code;
    }

    public void setDescription(String description){
        this.description = description;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public void setTotal(int total){
        this.total = total;
    }

    public void setCount(int count){
        this.count = count;
    }
}
