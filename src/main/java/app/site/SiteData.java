/*
 * Plain holder grouping a site's attributes, position, ranking and change requests. Every field is
 * null until a caller sets it.
 */
package app.site;

import app.model2.GeoPoint;

import java.util.ArrayList;

/**
 * The attributes of one site as the site attribute response gives them: site information,
 * coordinates, ranking and the change requests of all its attributes.
 */
public class SiteData {
    public ArrayList changeRequests;
    public SiteAttributes attributes;
    public GeoPoint geoPoint;
    public RankingData rankings;
}
