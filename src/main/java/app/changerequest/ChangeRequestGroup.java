/*
 * Holds the state of one filtered, paged request list: search text, date range, sort order, page
 * size, item arrays and raw response lists, all set and read through plain accessors. The request
 * items keep a cloned copy that is taken on each assignment. getResponseAt reads the response list
 * as TextFlag entries. A second set of getters reads the inherited Record fields under site names,
 * so the same object can stand for a site and its master data.
 */
package app.changerequest;

import app.model.BaseEntry;
import app.model2.AddressInfo;
import app.model2.Record;
import app.model2.TextFlag;
import app.track.AttachmentRecord;
import app.track.RouteTrack;
import java.util.ArrayList;

public class ChangeRequestGroup extends Record {

    private String groupName;

    private String status;
    private BaseEntry filter;
    private AddressInfo handler;

    private String searchText;
    private String fromDate;
    private String toDate;
    boolean loading = false;
    /**
     * pageSize, totalCount, maxCount and offset2 start at -1 until a setter gives them a value.
     */
    long pageSize = -1;
    String keyword = "";

    /**
     * The arrays start empty rather than null, so their length can be read before any setter runs.
     */
    RequestItem[] requestItems = new RequestItem[0];
    RequestItem[] requestItemsCopy = new RequestItem[0];

    private ArrayList responseItems;
    private String sortOrder;
    private String region2;
    long totalCount = -1;
    ChangeRequestItem[] items = new ChangeRequestItem[0];
    ChangeRequestItem[] itemsCopy = new ChangeRequestItem[0];
    boolean completed;

    private ArrayList responseList;
    String lastQuery = "";

    ChangeRequestItem[] archivedItems = new ChangeRequestItem[0];
    ChangeRequestItem[] archivedItemsCopy = new ChangeRequestItem[0];

    String lastToken = "";

    ChangeRequest[] changeRequests = new ChangeRequest[0];

    long maxCount = -1;

    long offset2 = -1;

    RouteTrack[] attachments = new RouteTrack[0];

    AttachmentRecord[] attachmentRecords =  new AttachmentRecord[0];

    String pendingMessage = "";

    ArrayList selectedItems = new ArrayList();

    /**
     * Both response lists start empty, so getResponseList and getResponseAt work before a setter
     * replaces them.
     */
    public ChangeRequestGroup(){

        responseItems = new ArrayList();
        responseList = new ArrayList();
    }

    public void setSearchText(String value){
        searchText = value;
    }
    public void setFromDate(String fromDate){
        this.fromDate = fromDate;
    }

    public void setToDate(String toDate){
        this.toDate = toDate;
    }

    public void setRegion2(String region2){
        this.region2 = region2;
    }

    public void setSortOrder(String sortOrder){
        this.sortOrder = sortOrder;
    }


    public void setHandler(AddressInfo handler) {
        this.handler = handler;
    }

    public void setFilter(BaseEntry status) {
        this.filter = status;
    }

    public void setLastToken(String value){
        lastToken = value;
    }

    public void setChangeRequests(ChangeRequest[] value){

        this.changeRequests = value;

    }

    public void setAttachments(RouteTrack[] value){

        this.attachments = value;

    }



    public void setPageSize(long pageSize) {
        this.pageSize = pageSize;
    }
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }


    /**
     * The copy is taken right after the new array is stored, so it clones these items, not the
     * previous ones.
     */
    public void setRequestItems(RequestItem[] texts){
        requestItems = texts;
        requestItemsCopy = this.cloneRequestItems();
    }

    public void setSelectedItems(ArrayList list){
        selectedItems = list;
    }

    /**
     * Each element goes through RequestItem.clone, so setter calls on an original do not reach its
     * copy; the array must not hold null, or the clone call throws NullPointerException.
     */
    public RequestItem[] cloneRequestItems(){
        RequestItem[] texts = new RequestItem[requestItems.length];
        for(int i=0; i< requestItems.length; i++){
            texts[i] = requestItems[i].clone();
        }
        return texts;
    }


    public BaseEntry getFilter() {
        return filter;
    }

    public AddressInfo getHandler() {
        return handler;
    }

    public String getSearchText() {
        return searchText;
    }


    public String getFromDate() {
        return fromDate;
    }

    public String getToDate(){
        return toDate;
    }

    public void setCompleted(boolean value) {
        completed = value;
    }

    public void setResponseItems(ArrayList items){
        responseItems = items;
    }

    public void setMaxCount(long value){
        this.maxCount = value;
    }

    public ChangeRequestItem[] copyItems(){
        ChangeRequestItem[] temp = new ChangeRequestItem[items.length];
        if(items.length > 0){
            // copying a non-empty array is not supported and always fails
            throw new NullPointerException();
        }

        return temp;
    }


    public ArrayList getResponseItems() {
        return responseItems;
    }


    public long getMaxCount() {
        return maxCount;
    }



    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }


    public ArrayList getResponseList() {
        return responseList;
    }

    public void setResponseList(ArrayList responseList) {
        this.responseList = responseList;
    }

    public void setItems(ChangeRequestItem[] items) {
        this.items = items;
        itemsCopy = copyItems();

    }

    public void setStatus(String value){
        status = value;
    }

    public String getStatus(){
        return  status;
    }

    /**
     * An index past the end gives a new empty TextFlag instead of an exception, so index 3 of a
     * two-entry list is blank. A negative index still throws from get, and every entry must be a
     * TextFlag or the cast fails.
     */
    public TextFlag getResponseAt(int index){
        if(index < responseList.size())
            return (TextFlag) responseList.get(index);
        else
            return new TextFlag();
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public void setTotalCount(long count) {
        this.totalCount = count;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setPendingMessage(String value) {
        pendingMessage = value;
    }

    public RouteTrack[] getAttachments() {
        return attachments;
    }
    public String getRegion2() {
        return region2;
    }


    public String getSortOrder() {
        return sortOrder;
    }

    public void setLastQuery(String value){
        lastQuery = value;
    }

    // As a site: title holds the site id (ShipTo), category its name, details its country.
    public String getSiteId() {
        // getSiteId, getId, getSiteKey and getKey all return the same inherited title, and
        // getName, getSiteName and getDisplayName the same category, so they always agree.
        return getTitle();
    }

    public String getId() {
        return getTitle();
    }

    public String getSiteName() {
        return getCategory();
    }

    public String getName() {
        return getCategory();
    }

    public String getDisplayName() {
        return getCategory();
    }

    public String getCountry() {
        return getDetails();
    }

    // As a site's master data: when the coordinates last changed, the version and the time of the
    // last update.
    long coordinateTime = -1;
    /**
     * version starts at 0 and lastUpdated at "", while coordinateTime starts at -1.
     */
    long version;
    String lastUpdated = "";

    public long getCoordinateTime() {
        return coordinateTime;
    }

    public void setCoordinateTime(long value) {
        coordinateTime = value;
    }

    public void setVersion(long value) {
        version = value;
    }

    public void setLastUpdated(String value) {
        lastUpdated = value;
    }

    // The master data's parts: maxCount holds when the facilities changed, totalCount when the
    // fuels changed.
    public long getFacilitiesUpdatedAt() {
        return getMaxCount();
    }

    public long getUpdatedDate() {
        return getTotalCount();
    }

    public String getSiteKey() {
        return getTitle();
    }

    public String getSiteCode() {
        // getSiteCode and getAddress both return the inherited code, so a site's code and its
        // street are one value.
        return getCode();
    }

    // As a site (see SiteRepository.toModel): code = street, summary = city, color = zip code.
    public String getKey() {
        return getTitle();
    }

    public String getAddress() {
        return getCode();
    }

    public String getCity() {
        return getSummary();
    }

    public String getPostalCode() {
        return getColor();
    }
}
