/*
 * Builds an OData request URL from two maps. buildPath turns the Sites, Types, SubTypes and
 * TouchPoints keys into path segments, always in that order, and buildQueryOptions starts with
 * $format=json and then appends $expand and $filter when they are given. getUrl concatenates the
 * two results, so both builders must run before it is called.
 */
package odata;

import app.http.UrlBuilder;

import java.util.HashMap;

public class ODataQueryBuilder implements UrlBuilder {
    String path;
    String queryOptions;


    @Override
    public String getUrl() {
        return path + queryOptions;
    }
    /**
     * A key that is present with an empty value adds the bare collection segment, and a non-empty
     * value adds a keyed segment. Sites and TouchPoints keys are quoted, while Types and SubTypes
     * are not. For example, {Sites:"S1", Types:""} gives "/Sites('S1')/Types". Values are inserted
     * without escaping, and a value that is not a String throws ClassCastException.
     */
    public void buildPath(HashMap pathParams){
        path = "";
        if(pathParams.get("Sites") != null){
            if(!((String) pathParams.get("Sites")).equals("")){
                path += "/Sites('" + (String) pathParams.get("Sites") + "')";
            }else {
                path += "/Sites";
            }

        }
        if(pathParams.get("Types") != null){
            if(!((String) pathParams.get("Types")).equals("")){
                path += "/Types(" + (String) pathParams.get("Types") + ")";
            }else{
                path += "/Types";
            }
        }
        if(pathParams.get("SubTypes") != null){
            if(!((String) pathParams.get("SubTypes")).equals("")){
                path += "/SubTypes(" + (String) pathParams.get("SubTypes") + ")";
            }else{
                path += "/SubTypes";
            }
        }
        if(pathParams.get("TouchPoints") != null){
            if (!((String) pathParams.get("TouchPoints")).equals("")) {
                path += "/TouchPoints('" + (String) pathParams.get("TouchPoints") + "')";
            } else {
                path += "/TouchPoints";
            }
        }


    }
    public void buildQueryOptions(HashMap queryOptionParams){
        queryOptions = "";
        // The format option is always present, so later options are joined with &. For example,
        // expand "Types" with an empty filter gives "?$format=json&$expand=Types"; empty values
        // are skipped.
        queryOptions = "?$format=json";

        if(queryOptionParams.get("expand") != null){
            if(!((String) queryOptionParams.get("expand")).equals("")) {
                queryOptions += "&$expand=" + (String) queryOptionParams.get("expand");
            }
        }
        if(queryOptionParams.get("filter") != null) {
            if (!((String) queryOptionParams.get("filter")).equals("")) {
                queryOptions += "&$filter=";
                queryOptions += (String) queryOptionParams.get("filter");
            }
        }
    }
}
