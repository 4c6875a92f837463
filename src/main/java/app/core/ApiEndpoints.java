/*
 * Holds the server endpoint paths, most built by appending a file name to baseUrl. The static
 * block runs once, when the class is first used, and builds the prefixed paths from baseUrl's
 * value at that moment. RESET_PASSWORD alone is a plain constant without the base.
 */
package app.core;

public abstract class ApiEndpoints
{

    /**
     * An abstract class can't be instantiated directly, and everything here is static, so this
     * constructor serves only subclasses.
     */
    public ApiEndpoints()
    {
    }

    /**
     * Not final, but reassigning it after class initialisation changes none of the paths below,
     * since they were concatenated once in the static block.
     */
    public static String baseUrl = "/rsma/UnitTestsFiles/android";
    /**
     * These thirteen paths stay assignable, so any code can replace one after initialisation.
     */
    public static String rsmaUserContextPath;
    public static String feedbackPath;
    public static String allFeedbackPath;
    public static String closeFeedbackPath;
    public static String refreshUserContextPath;
    public static String sitesWithoutCompetitorsPath;
    public static String shellSiteDetailsPath;
    public static String shellAttributesSmdPath;
    public static String shellAttributesCsmdPath;
    public static String competitorsListPath;
    public static String competitorProductsPricesPath;
    public static String sitesProductsPricesPath;
    public static String userTokenPath;
    /**
     * Blank finals: the compiler requires each to be assigned exactly once, which the static block
     * does, and they cannot change afterwards.
     */
    public static final String comMessagesPath;
    public static final String shellTradingHoursPath;
    public static final String shellShopTradingHoursPath;
    public static final String exceptionalTradingHoursPath;
    public static final String sitesNpsPath;
    public static final String siteTypeSubTypesPath;
    public static final String subtypeTouchPointsPath;
    public static final String pelraRioPath;
    public static final String siteEventMessagePath;
    // The password reset endpoint under the API base URL (not a demo file).
    public static final String RESET_PASSWORD = "/ResetPassword";

    /**
     * Runs after baseUrl's initialiser because static initialisers run in source order; placed
     * above that field, it would read null and every path would start with "null".
     */
    static 
    {
        // For example, this yields "/rsma/UnitTestsFiles/android/GetRSMAUserContext.json".
        rsmaUserContextPath = (new StringBuilder()).append(ApiEndpoints.baseUrl).append("/GetRSMAUserContext.json").toString();
        feedbackPath = (new StringBuilder()).append(ApiEndpoints.baseUrl).append("/Feedback.json").toString();
        allFeedbackPath = (new StringBuilder()).append(ApiEndpoints.baseUrl).append("/AllFeedback.json").toString();
        closeFeedbackPath = (new StringBuilder()).append(ApiEndpoints.baseUrl).append("/CloseFeedback.json").toString();
        refreshUserContextPath = (new StringBuilder()).append(ApiEndpoints.baseUrl).append("/RefreshRSMAUserContext.json").toString();
        sitesWithoutCompetitorsPath = (new StringBuilder()).append(ApiEndpoints.baseUrl).append("/getShellSitesWithoutCompetitors.json").toString();
        // This path and the shop trading hours path end without the .json extension the others
        // carry.
        shellSiteDetailsPath = (new StringBuilder()).append(ApiEndpoints.baseUrl).append("/GetShellSiteDetails").toString();
        shellAttributesSmdPath = (new StringBuilder()).append(ApiEndpoints.baseUrl).append("/GetShellAttributes(SMD).json").toString();
        shellAttributesCsmdPath = (new StringBuilder()).append(ApiEndpoints.baseUrl).append("/GetShellAttributes(CSMD).json").toString();
        competitorsListPath = (new StringBuilder()).append(ApiEndpoints.baseUrl).append("/getCompetitorsList.json").toString();
        competitorProductsPricesPath = (new StringBuilder()).append(ApiEndpoints.baseUrl).append("/getCompetitorProductsPrices.json").toString();
        sitesProductsPricesPath = (new StringBuilder()).append(ApiEndpoints.baseUrl).append("/getShellSitesProductsPrices.json").toString();
        userTokenPath = (new StringBuilder()).append(ApiEndpoints.baseUrl).append("/getUserToken.json").toString();
        comMessagesPath = (new StringBuilder()).append(ApiEndpoints.baseUrl).append("/GetComMessages.json").toString();
        shellTradingHoursPath = (new StringBuilder()).append(ApiEndpoints.baseUrl).append("/GetShellTradingHours.json").toString();
        shellShopTradingHoursPath = (new StringBuilder()).append(ApiEndpoints.baseUrl).append("/GetShellShopTradingHours").toString();
        exceptionalTradingHoursPath = (new StringBuilder()).append(ApiEndpoints.baseUrl).append("/GetShellExceptionalTradingHours.json").toString();
        sitesNpsPath = (new StringBuilder()).append(ApiEndpoints.baseUrl).append("/GetSiteNPS.json").toString();
        siteTypeSubTypesPath = (new StringBuilder()).append(ApiEndpoints.baseUrl).append("/GetSiteTypeSubTypes.json").toString();
        subtypeTouchPointsPath = (new StringBuilder()).append(ApiEndpoints.baseUrl).append("/GetSubtypeTouchPoints.json").toString();
        pelraRioPath = (new StringBuilder()).append(ApiEndpoints.baseUrl).append("/PelraRio.json").toString();
        siteEventMessagePath = (new StringBuilder()).append(ApiEndpoints.baseUrl).append("/site_event_message_view.json").toString();
    }
}
