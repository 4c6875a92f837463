package app.site.source;

/**
 * What a SiteDataSource loads and saves: a snapshot of one site's data.
 */
public interface OfferRetrievable {
}
