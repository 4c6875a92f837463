package app.core;

import android.location.Location;

import app.auth3.AuthManager;
import app.changerequest.ChangeRequestGroup;
import app.config.PreferenceStore;
import app.messages.MessageIndex;
import app.model.ValueEntry;
import app.model2.Contact;
import app.model2.KeyValuePair;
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
            siteDetails = new SiteDetails(sitedetails);
        }
        return siteDetails;
    }

    /** The device's push address: the Airship channel id the backend sends notifications to. */
    public static String getPushToken(Context context)
    {
        return com.urbanairship.UAirship.shared().getChannel().getId();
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
    public static net.openid.appauth.AuthState authState;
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
    // The site list the stock and delivery overview shows, taken when it refreshes.
    public static ChangeRequestGroup siteSnapshot[];
    public static MessageIndex messageIndex;
    private static boolean flagged;
    public static ValueEntry siteData;
    // Fuel pricing: a price list was submitted / the overview redraws from DataManager on resume.
    public static boolean dataSubmitted;
    public static boolean needsRefresh;
    // Fuel pricing: permission conflicts to report; the conflict panel stays hidden while it has entries.
    public static List permissionConflicts;
    // Fuel pricing: the competitor chosen in the overview and its site.
    public static int selectedCompetitorIndex;
    public static RouteTrack selectedCompetitorTrack;
    // Translated fuel type and week day names (KeyValuePair lists) from the translation asset.
    public static ArrayList<KeyValuePair> fuelTypes;
    public static ArrayList weekDays;
    // Site master data: the facilities as edited (copies of AppContext's), the sites the fuel
    // pricing list shows, and a change sent from an editor: the overview reloads on resume.
    public static ArrayList<Contact> editedFacilities;
    public static ChangeRequestGroup sitesList[];
    public static boolean reloadRequired;
    // The user is logged in (a session is open); screens close when it turns false.
    public static boolean isLoggedIn;
    // The device has a network connection (set by ConnectivityChangeListener).
    public static boolean isOnline;
    // An ID token from the identity provider (Janrain / PingID sign-in) goes with each request.
    public static boolean hasIdToken;
    public static boolean isJanrainEnabled;
    public static boolean isPingIdEnabled;
    public static String countryCode;
    // The competitor picked on the capture screen.
    public static RouteTrack selectedCompetitor;
    // Set after the unsent prices were resent.
    public static boolean resent;
    // Open customer feedback over all permitted sites (last summary load).
    public static int feedbackCount;
    // Feedback awaiting a retail answer, counted by the summary load.
    public static int retailCount;
    // Set when the user picked another country language in the settings.
    public static boolean languageChanged;
    // The country languages cached by the config loader (settings language list).
    public static Vector pendingSites;
    // The user-level permission mask last shown on the permissions screen.
    public static int permissionFlags;
    // Per-site permission entries of the assigned sites (SiteParser): value = site id, position = bits.
    public static List valueEntries = new ArrayList();
    // The translations must be downloaded again (empty cache or a newer config).
    public static boolean configRefreshRequired;
    // "Country lang" pairs of the global config, and the LanguageInfo list built from it.
    public static Vector countryLanguageList;
    public static ArrayList languageInfoList;
    // A known help file of the selected language changed on the server.
    public static boolean sitDetected;
    // Token renewal runs at the full timeout instead of 5 minutes before it.
    public static boolean skipRenewalMargin;
    // Home screen start state, set by Navigator before a home screen opens.
    public static boolean isPortfolioView;
    public static boolean isHomeFirstLaunch;
    public static boolean isHomeRefreshNeeded;
    public static int homeSelectedTab;
    public static int homeSelectedPosition;
    // Home screen notification / feedback / offer counts and load state.
    public static int notificationTotal;
    public static int pendingCount;
    public static boolean dataLoaded;
    public static boolean syncStarted;
    public static boolean retryRequired;
    public static int offersPending;
    public static int offersCount;
    public static boolean messagesEnabled;
    // HSSE tip: an alert is due / the tip is still to be shown.
    public static boolean showHsseAlert;
    public static boolean hsseTipPending;
    // The home screen reloads its content / recreates itself on the next resume.
    public static boolean needsReload;
    public static boolean needsRecreate;
    // Without a session the splash screen insists on a connection before it loads the config.
    public static boolean connectionRequired;
    // A push notification waiting to be handled (kept while the user is logged out).
    public static android.content.Intent pendingPushIntent;
    // Trading hours were saved (OpeningHoursActivity); the trading hours screen reloads on resume.
    public static boolean submitSucceeded;

    // Help screens: the breadcrumb titles of the open help pages and the depth of the page on top
    // (-1 at the help root; Navigator.openHelpAndSupport resets both).
    public static ArrayList helpTitles;
    public static int helpLevel;
    public static ArrayList helpHistory;
    // Site-centric home: the inbox has been read into messageIndex on this resume, and the
    // notification check of this resume is done (with the push and offer counts it found).
    public static boolean richNotificationLoaded;
    public static boolean notificationCheckComplete;
    public static int notificationCount;
    public static int offerNotificationCount;
    // Server requests are held back while both flags are set.
    public static boolean suspendRequests;
    public static boolean suspendRequestsConfirmed;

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
