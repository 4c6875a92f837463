/*
 * Caches, in one process-wide instance, the diagnostic summary and the touch points loaded through
 * SiteRepository for the selected site. fetchDetails fills the summary and replaces its item list
 * with the subtypes. fetchTouchPoints fills the touch point list, which getQuestionsByProgram then
 * searches by index. refresh and reset clear these two caches independently, so each one is
 * reloaded on its next fetch.
 */
package app.diagnostic;

import android.content.Context;

import app.site.SiteListResult;
import app.site.SiteRepository;

import errors.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import model.ExtendedRecordData;
import model.ResultHolder;

import org.json.JSONException;

/**
 * Holds the diagnostic tool data of the selected site: its NPS summary with the type scores, and
 * the touch points (with their questions) of one subtype. The data is read through SiteRepository.
 */
public class DiagnosticService {

    private static DiagnosticService instance;

    private ResultHolder result;
    /**
     * Raw list whose elements getQuestionsByProgram casts to ExtendedRecordData; null until
     * fetchTouchPoints runs, and null again after reset.
     */
    private ArrayList touchPoints;

    /**
     * Created lazily on the first call; every caller shares this one instance and the data it
     * caches.
     */
    public static DiagnosticService getInstance() {
        if (instance == null) {
            instance = new DiagnosticService();
        }
        return instance;
    }

    /**
     * The NPS summary of the last fetchDetails, with the site's types as items; null until loaded.
     */
    public ResultHolder getResult() {
        return result;
    }

    /**
     * Drops the loaded summary, so the next screen loads it again.
     */
    public void refresh() {
        result = null;
    }

    /**
     * Loads the NPS summary of the site and its types with their subtypes, keeps and returns it.
     */
    public ResultHolder fetchDetails(Context context, String siteId) throws ServiceException, IOException, JSONException {
        ResultHolder details = SiteRepository.getInstance().loadSiteDetails(context, siteId);
        // The summary's items are overwritten with the subtype list, so any items set by
        // loadSiteDetails are replaced.
        details.setItems(SiteRepository.getInstance().loadSubTypes(context, siteId));
        // The cache is set only after both loads succeed; if either one throws, the previous
        // result stays.
        result = details;
        return details;
    }

    /**
     * Drops the loaded touch points.
     */
    public void reset() {
        touchPoints = null;
    }

    /**
     * Loads the touch points of one subtype. Returns true when at least one of them has questions.
     */
    public boolean fetchTouchPoints(Context context, String siteId, int typeId, int subTypeId) throws ServiceException, IOException, JSONException {
        SiteListResult list = SiteRepository.getInstance().loadQuestionSet(context, siteId, typeId, subTypeId);
        touchPoints = list.items;
        // The returned flag is the loaded list's hasMore, exactly as loadQuestionSet set it.
        return list.hasMore;
    }

    public ArrayList getTouchPoints() {
        return touchPoints;
    }

    /**
     * The questions of the loaded touch point with this id, grouped by program; empty when the
     * touch point is not loaded.
     */
    public HashMap getQuestionsByProgram(int touchPointId) {
        if (touchPoints != null) {
            for (Object item : touchPoints) {
                // The first touch point whose index equals the id wins. Its attributes map is
                // returned as the same object, so changes made to it reach the cached touch point.
                if (((ExtendedRecordData) item).index == touchPointId) {
                    return ((ExtendedRecordData) item).attributes;
                }
            }
        }
        return new HashMap();
    }
}
