package app.core;

import android.location.Location;

import app.auth3.AuthManager;
import app.changerequest.ChangeRequestGroup;
import app.config.PreferenceStore;
import app.messages.MessageIndex;
import app.model.ValueEntry;
import app.model2.Trip;
import app.site.manager.SiteRepository;
import app.sitedetails.SiteDetails;
import app.track.RouteTrack;

import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.Vector;

/**
 * Process-wide mutable state shared by the whole app. Values do not survive a process restart, and
 * no field access is synchronized.
 */
public abstract class AppState
{

    public AppState()
    {
    }

    public static Date getCurrentDate()
    {
        // The first read locks in the current time; later calls keep returning that same instant
        // until setCurrentDate replaces it.
        if(currentDate == null)
            currentDate = new Date();
        return currentDate;
    }

    /**
     * Loads once for the user stored now and then caches the result. After a user change, call
     * setSiteEntries(null) to force a reload.
     */
    public static ChangeRequestGroup[] getSiteEntries(Context context)
    {
        if(siteEntries == null)
            siteEntries = SiteRepository.getInstance().getSites(context, PreferenceStore.getInstance().getUsername(context));
        return siteEntries;
    }

    public static SiteDetails getSiteDetails()
    {
        // This may still return null when the stored user has no session.
        if(siteDetails == null)
            loadSiteDetails(PreferenceStore.getInstance().getContext());
        return siteDetails;
    }

    // Copies the stored session details of the current user into a fresh instance
    public static SiteDetails loadSiteDetails(Context context)
    {
        // Does nothing once siteDetails is set, so to reload you must first clear the field. It
        // copies field by field into a fresh instance, so later edits do not touch the stored
        // session object.
        if(siteDetails == null && AuthManager.getInstance().hasSession(context, PreferenceStore.getInstance().getUsername(context)))
        {
            SiteDetails sitedetails = AuthManager.getInstance().loadSession(context, PreferenceStore.getInstance().getUsername(context));
            siteDetails = new SiteDetails();
            siteDetails.setSiteId(sitedetails.getSiteId());
            siteDetails.setSiteName(sitedetails.getSiteName());
            siteDetails.setSiteType(sitedetails.getSiteType());
            siteDetails.setCountryCode(sitedetails.getCountryCode());
            siteDetails.setTimeZone(sitedetails.getTimeZone());
            siteDetails.setCurrency(sitedetails.getCurrency());
            siteDetails.cultureSettings.dateFormat = sitedetails.cultureSettings.dateFormat;
            siteDetails.cultureSettings.timeFormat = sitedetails.cultureSettings.timeFormat;
            siteDetails.cultureSettings.decimalSeparator = sitedetails.cultureSettings.decimalSeparator;
            siteDetails.cultureSettings.groupSeparator = sitedetails.cultureSettings.groupSeparator;
            siteDetails.cultureSettings.currencySymbol = sitedetails.cultureSettings.currencySymbol;
            siteDetails.cultureSettings.languageCode = sitedetails.cultureSettings.languageCode;
        }
        return siteDetails;
    }

    public static boolean isReady()
    {
        // Both flags must hold: isEnabled starts true and isBlocked starts false.
        return isEnabled && !isBlocked;
    }

    public static boolean isFlagged()
    {
        return flagged;
    }

    public static void setCurrentDate(Date date)
    {
        currentDate = date;
    }

    public static void setFlagged(boolean flag)
    {
        flagged = flag;
    }

    public static void setSiteEntries(ChangeRequestGroup achangerequestgroup[])
    {
        siteEntries = achangerequestgroup;
    }

    public static void setSiteDetails(SiteDetails sitedetails)
    {
        // Null is stored as an empty instance, not as null, so getSiteDetails will not try to load
        // it from the session again.
        if(sitedetails != null)
            siteDetails = new SiteDetails(sitedetails);
        else
            siteDetails = new SiteDetails();
    }

    public static Timer timer = new Timer();
    public static ArrayList recentSites = new ArrayList();
    public static List siteList;
    public static List siteRecords = null;
    public static int siteIndex;
    public static ChangeRequestGroup siteArray[];
    public static ChangeRequestGroup otherSites[];
    public static ChangeRequestGroup currentSite;
    public static int requestCount = 0;
    public static ChangeRequestGroup sitesArrayY[];
    public static Vector itemVector;
    public static RouteTrack routeTrack;
    public static boolean isActive;
    public static List cache;
    public static List tempList;
    public static List dataList;
    public static List itemList;
    public static List resultList;
    public static boolean isBlocked;
    public static int selectedIndex;
    public static Trip trip;
    public static Trip previousTrip;
    public static ArrayList trips;
    public static ArrayList events;
    public static ArrayList resultItems;
    public static boolean isLoading;
    public static boolean isEnabled;
    public static boolean networkReady;
    public static boolean hasUpdates;
    public static boolean isSubmitting;
    public static boolean isLoggingIn;
    public static boolean isPaused;
    public static boolean isExpired;
    public static boolean isRefreshing;
    public static int retryCount;
    public static boolean isPrefetching;
    public static ArrayList pendingItems;
    public static boolean isOffline;
    public static Location lastLocation;
    public static boolean isLocationEnabled;
    public static int pageIndex;
    public static int sequence;
    public static long lastSyncTime;
    public static long lastUpdateTime;
    public static ChangeRequestGroup offlineSites[];
    public static long updateIntervalMillis;
    public static ChangeRequestGroup nearbySites[];
    public static boolean isHidden;
    public static boolean isFirstRun;
    public static boolean isFirstLaunch;
    public static boolean isConfigured;
    public static boolean isLoadingSites;
    public static boolean isSupported;
    public static int errorCount;
    public static int pollCount;
    public static boolean isDebug;
    public static boolean isAuthenticated;
    public static net.openid.appauth.c_2 authState;
    public static String selectedLanguage;
    private static Date currentDate;
    private static SiteDetails siteDetails;
    private static ChangeRequestGroup siteEntries[];
    public static boolean isSyncing;
    public static boolean isSyncEnabled;
    public static boolean isUpdating;
    public static int loginAttempts;
    public static String currentUser;
    public static String currentToken;
    public static int statusCode;
    public static String lastError;
    public static List pendingRequests;
    public static SubmissionStatusBar submissionStatusBar;
    public static MessageIndex messageIndex;
    private static boolean flagged;
    public static ValueEntry siteData;

    static 
    {
        isActive = true;
        cache = null;
        tempList = null;
        dataList = null;
        itemList = null;
        resultList = null;
        // -1 means nothing is selected.
        selectedIndex = -1;
        trip = null;
        previousTrip = null;
        trips = null;
        events = new ArrayList();
        resultItems = null;
        isEnabled = true;
        hasUpdates = false;
        isSubmitting = false;
        isLoggingIn = false;
        isPaused = false;
        isExpired = false;
        isRefreshing = false;
        retryCount = 0;
        isPrefetching = false;
        pendingItems = null;
        isOffline = false;
        isLocationEnabled = true;
        pageIndex = 0;
        sequence = 0;
        lastSyncTime = 0L;
        lastUpdateTime = 0L;
        // 1,200,000 ms is 20 minutes.
        updateIntervalMillis = 1200000L;
        isFirstRun = true;
        isFirstLaunch = false;
        isConfigured = false;
        isLoadingSites = false;
        isSupported = true;
        errorCount = 0;
        pollCount = 0;
        isAuthenticated = false;
        authState = null;
        selectedLanguage = null;
        currentDate = null;
        siteDetails = null;
        siteEntries = null;
        isSyncing = false;
        isSyncEnabled = false;
        isUpdating = false;
        loginAttempts = 0;
        lastError = "";
        pendingRequests = null;
        messageIndex = null;
        flagged = false;
        siteData = null;
    }
}
