/*
 * Keeps one process-wide editing session for schedule data: a loaded TripDraft document and Trip
 * request, working copies of each, and a flag for unsaved changes, with loading and saving handed
 * to SiteDataService. fetchDocument or fetchRequest sets the session group whose site id
 * checkRequest and checkDocument read. Edits go into copies built by the prepare methods.
 * updateMatchingItem changes a lazily taken copy of the current document, and markPendingChanges
 * saves the current steps so that discardChanges can put them back.
 */
package app.stock.sync;

import android.content.Context;

import errors.ApiException;
import errors.ServiceException;

import app.changerequest.ChangeRequest;

import app.changerequest.ChangeRequestGroup;

import app.core.StringUtils;

import app.model2.Counter;


import app.model2.Stop;

import app.model2.Trip;

import app.model2.TripDraft;

import app.site.manager.SiteDataService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;

public class StockManager {

	/**
	 * Created on the first getInstance call; clearInstance drops the reference so the next call
	 * starts with empty state.
	 */
	private static StockManager instance;
	private SiteDataService siteDataService = new SiteDataService();
	
	TripDraft currentDocument;
	TripDraft editedDocument;
	TripDraft baseDocument;

	/**
	 * Starts as an empty Trip rather than null, until fetchRequest or setOriginalRequest replaces
	 * it.
	 */
	Trip originalRequest = new Trip();
	Trip editedRequest;

	ArrayList searchResults;
	List pendingItems;
	public List sortedItems;
	boolean modified;
	private ChangeRequestGroup session;
	private long syncTime;
	Stop matchedKey;

	private StockManager() {}

	public static StockManager getInstance() {
		if (instance == null) {
			instance = new StockManager();
		}
		return instance;
	}

	private TripDraft toDocument(Trip request) {
		TripDraft base = new TripDraft();
		base.setSteps(request.getSteps());
		base.setNotes(request.getNotes());
		base.setStartedAt(request.getStartedAt());
		base.setName(request.getName());
		return base;
	}


	// ===== SESSION =====

	public void setCurrentDocument(TripDraft document) {
		this.currentDocument = document;
	}

	public void prepareEditedDocument() {
		editedDocument = new TripDraft();
		editedDocument.setName(currentDocument.getName());

		// With a base document, steps are copied from it only when its name equals the current
		// name, and notes stay as TripDraft creates them. Otherwise an unmodified session copies
		// the current document, and a modified one copies the original request's steps.
		if (hasBaseDocument()) {
			if (editedDocument.getName().equals(baseDocument.getName())) {
				for (Stop i : baseDocument.getSteps()) {
					editedDocument.addStep(i.copy());
				}
			}
		} else if (!modified) {
			for (Stop i : currentDocument.getSteps()) {
				editedDocument.addStep(i.copy());
			}
			// A fresh list holds the same ChangeRequest objects, so adding or removing notes here
			// leaves the current document's list alone.
			editedDocument.setNotes(new ArrayList<ChangeRequest>());
			if (currentDocument.getNotes() != null) {
				for (ChangeRequest note : (List<ChangeRequest>) currentDocument.getNotes()) {
					editedDocument.getNotes().add(note);
				}
			}

		} else if (modified) {
			for (Stop i : originalRequest.getSteps()) {
				editedDocument.addStep(i.copy());
			}
		}
	}

	public void setOriginalRequest(Trip request) {
		this.originalRequest = request;
	}

	public void prepareEditedRequest() {
		editedRequest = new Trip();
		editedRequest.setName(originalRequest.getName());

		// Each stop is copied with copy(), so edits to editedRequest's stops leave the original's
		// stops untouched.
		for (Stop i : originalRequest.getSteps()) {
			editedRequest.addStep(i.copy());
		}

		editedRequest.setNotes(new ArrayList<ChangeRequest>());
		if (originalRequest.getNotes() != null) {
			for (ChangeRequest note : (List<ChangeRequest>) originalRequest.getNotes()) {
				editedRequest.getNotes().add(note);
			}
		}
	}

	public boolean[] checkRequest(Context context, Trip request, Trip changes) throws IOException, JSONException, ApiException {
		// session stays null until fetchDocument or fetchRequest has run, so this needs one of
		// them first.
		String siteId = session.getSiteId();
		return siteDataService.saveWeeklyHours(context, request, changes, siteId);
	}

	public boolean[] checkDocument(Context context, TripDraft document, TripDraft changes) throws IOException, JSONException, ApiException {
		String siteId = session.getSiteId();
		return siteDataService.saveWeeklyHoursOverride(context, document, changes, siteId);
	}

	// restores the steps saved by markPendingChanges
	public void discardChanges() {
		// Acts only after markPendingChanges has run. It also drops the base document, so the next
		// updateMatchingItem starts from a fresh copy of the current document.
		if (pendingItems != null) {
			editedDocument.setSteps(pendingItems);
			
			modified = false;
			baseDocument = null;
		}
	}

	// ===== APPLY CHANGES =====

	public void updateMatchingItem(Stop item) {
		// The first update copies the current document, and later updates keep changing that same
		// copy until it is cleared.
		if (baseDocument == null) {
			baseDocument = currentDocument.copy();
		}

		for (Stop i : baseDocument.getSteps()) {
			// Only the first matching stop is changed, since the loop breaks after it; matchedKey
			// keeps that stop as it was before its addresses were replaced.
			if (item.matchesId(i)) {
				matchedKey = i.copy();
				i.setAddresses(item.getAddresses());
				break;
			}
		}
	}

	/**
	 * Leaves the current and original data, the saved steps and the session in place.
	 */
	public void resetState() {
		clearModified();
		clearBaseDocument();
		clearEditedDocument();
	}

	public void sendBatch(Context context, ChangeRequestGroup group, String siteId, ArrayList calendar, int type)
			throws IOException, JSONException, ServiceException {
		// Types 0, 1 and 2 are passed on as the send mode; any other value sends nothing.
		if (type == 0) {
			siteDataService.sendEntries(context, calendar, siteId, 0);
		} else if (type == 1) {
			siteDataService.sendEntries(context, calendar, siteId, 1);
		} else if (type == 2) {
			siteDataService.sendEntries(context, calendar, siteId, 2);
		}
	}

	// ==== BASIC ====

	public ChangeRequestGroup getSession() {
		return session;
	}

	/**
	 * Reads the list from the last buildSortedItems call, so that method must run first.
	 */
	public ChangeRequest getSortedItem(int index) {
		return (ChangeRequest) sortedItems.get(index);
	}

	public List buildSortedItems() {
		List items = new ArrayList();

		if (originalRequest != null) {
			items.addAll(originalRequest.getNotes());
		}

		if (currentDocument != null) {
			items.addAll(currentDocument.getNotes());
		}

		// Sorts newest first: b is compared before a, so an item with a later reference date comes
		// ahead of an earlier one.
		Collections.sort(items, new Comparator<ChangeRequest>() {
			@Override
			public int compare(ChangeRequest a, ChangeRequest b) {
				return StringUtils.compareDates(StringUtils.parseDate(b.getReference()), StringUtils.parseDate(a.getReference()));
			}
		});

		sortedItems = items;
		return items;
	}

	// ===== FETCH =====

	public ArrayList loadItems(Context context, ChangeRequestGroup group, String siteId) {
		searchResults = new ArrayList();

		Counter record = siteDataService.buildDefaultRecord(context, group, siteId);
		// When the record has no items, the empty list stays, yet syncTime still takes the
		// record's version.
		if (record.getItems() != null) {
			searchResults = record.getItems();
		}

		syncTime = record.getVersion();
		return searchResults;
	}

// ===== GETTERS =====

	public long getSyncTime() {
		return syncTime;
	}

	public ArrayList getSearchResults() {
		return searchResults;
	}

	public TripDraft getBaseDocument() {
		return baseDocument;
	}

	public TripDraft getCurrentDocument() {
		return currentDocument;
	}

	public TripDraft fetchDocument(Context context, ChangeRequestGroup group, String siteId, boolean autoSave, boolean skipCheck)
			throws IOException, JSONException, ApiException {
		this.session = group;
		currentDocument = toDocument(siteDataService.loadHoursSchedule(context, group, siteId));
		return currentDocument;
	}

	public TripDraft getEditedDocument() {
		return editedDocument;
	}

	public Trip fetchRequest(Context context, ChangeRequestGroup group, String siteId, boolean autoSave, boolean skipCheck)
			throws IOException, JSONException, ApiException {
		this.session = group;
		originalRequest = siteDataService.loadRemoteSchedule(context, group, siteId);
		return originalRequest;
	}

	public Trip getOriginalRequest() {
		return originalRequest;
	}

	public Trip getEditedRequest() {
		return editedRequest;
	}

	public boolean hasBaseDocument() {
		return baseDocument != null;
	}

	public boolean isModified() {
		return modified;
	}

	// ===== CLEAR =====

	public void clearInstance() {
		instance = null;
	}

	public void clearBaseDocument() {
		if (baseDocument != null) {
			baseDocument = null;
		}
	}

	public void clearModified() {
		modified = false;
	}

	public void clearEditedDocument() {
		editedDocument = null;
	}

	public boolean[] validateItems(Context context, ChangeRequestGroup group, String siteId, ArrayList items)
			throws JSONException, ApiException {
		return siteDataService.setExceptionalTradingHours(context, items, siteId);
	}

	/**
	 * modified is set before prepareEditedDocument runs, so without a base document the working
	 * copy takes its steps from the original request, not the current document. Nothing happens
	 * when the current steps are null.
	 */
	public void markPendingChanges() {
		if (currentDocument.getSteps() != null) {
			modified = true;
			pendingItems = currentDocument.getSteps();
			prepareEditedDocument();
		}
	}

}
