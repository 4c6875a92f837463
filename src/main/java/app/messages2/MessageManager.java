/*
 * Lazily created singleton that caches messages fetched from the messages API and can delete one
 * of them. fetchMessages replaces the cache and then requests messages for the first assigned site
 * that passes a permission check. getMessages and getUnreadMessages read that cache, and reset
 * discards both the cache and the singleton. Every request is skipped while AppState's
 * suspendRequests and suspendRequestsConfirmed flags are both set. Each request carries a bearer
 * token taken from the current site details.
 */
package app.messages2;

import android.content.Context;

import app.api2.ApiRequest;

import app.config.PreferenceStore;

import app.config3.AppConfig;

import app.core.AppState;
import app.core.ApiEndpoints;

import errors.ServiceException;

import app.http.HttpHeader;

import app.messages.MessageItem;

import app.permissions.PermissionManager;

import app.request.HttpRequest;

import com.cynovia.sitibv.retailsitemanager.MyApplication;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class MessageManager {
    private static MessageManager instance;
    private ArrayList messages;

    private MessageManager() {
    }

    public static MessageManager getInstance() {
        if (instance == null) {
            instance = new MessageManager();
        }
        return instance;
    }

    public void fetchMessages(Context aContext) throws ServiceException {
        if (AppState.suspendRequests && AppState.suspendRequestsConfirmed) {
            return;
        }
        ArrayList arrayList = new ArrayList();
        // The cache is replaced before the paused and no-site exits, so after those exits
        // getMessages returns an empty list. An early return on the suspend flags keeps the
        // previous list.
        this.messages = new ArrayList();
        arrayList.add(new HttpHeader("Authorization", "Bearer " + AppState.getSiteDetails().getAccessToken()));
        // While paused, only the ping-id token timeout preference is updated and no request is
        // sent.
        if (AppState.isPaused) {
            String configValue = AppConfig.protocol + PreferenceStore.getInstance().getCloudUrl(aContext);
            PreferenceStore.getInstance().setPingIdTokenTimeout(aContext, MyApplication.getInstance().getPingIdTokenTimeout());
            String endpoint = configValue + ApiEndpoints.comMessagesPath;
            return;
        }
        arrayList.add(new HttpHeader("Content-Type", "application/json"));
        ArrayList arrayList2 = AppState.loadSiteDetails(aContext).assignedSites;
        if (arrayList2 == null || arrayList2.size() <= 0) {
            return;
        }
        for (int i = 0; i < arrayList2.size(); i++) {
            String str = PreferenceStore.getInstance().getBaseApiUrl() + "/Messages?" + PreferenceStore.getInstance().getApiKeyParam();
            // Sites are tried in list order. The method returns right after the first site that
            // passes, so later sites are never queried, and that site's header is the only one
            // added.
            if (PermissionManager.getInstance(aContext).hasPermission(4, (String) arrayList2.get(i))) {
                // The site identifier travels as a request header, not in the URL.
                arrayList.add(new HttpHeader("ShellShipTo", (String) arrayList2.get(i)));
                ApiRequest apiRequest = new HttpRequest(3, "application/json", arrayList, null, aContext, str);
                this.messages.addAll(apiRequest.fetchList(aContext));
                return;
            }
        }
    }

    public ArrayList getMessages() {
        return this.messages;
    }

    /**
     * The fetched messages whose read flag is not set; null before the first fetch.
     */
    public ArrayList getUnreadMessages() {
        if (this.messages == null) {
            return null;
        }
        ArrayList unread = new ArrayList();
        for (Object message : this.messages) {
            if (!((MessageItem) message).readFlag) {
                unread.add(message);
            }
        }
        return unread;
    }

    /**
     * The next getInstance call creates a fresh instance. Anyone still holding the old one sees a
     * null message list.
     */
    public void reset() {
        this.messages = null;
        instance = null;
    }

    public void deleteMessage(Context aContext, MessageItem aMessageItem) throws IOException, JSONException, ServiceException {
        if (AppState.suspendRequests && AppState.suspendRequestsConfirmed) {
            return;
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(new HttpHeader("Authorization", "Bearer " + AppState.getSiteDetails().getAccessToken()));
        arrayList.add(new HttpHeader("Content-Type", "application/json"));
        // The message key is quoted inside the URL path, and the item itself is also handed to the
        // request.
        new HttpRequest(4, "application/json", arrayList, aMessageItem, aContext, PreferenceStore.getInstance().getBaseApiUrl() + "/Messages('" + aMessageItem.key + "')?" + PreferenceStore.getInstance().getApiKeyParam()).execute(aContext);
    }
}
