/*
 * Turns the help JSON files of the selected language into SectionContent pages for the help
 * screens. loadContent takes one of three paths: the root list of files, a walk down one file by
 * breadcrumb titles, or a search of every file for a page key. Each non-root path ends in
 * toContent, which maps a page and its sub-pages onto InputField rows. Nothing is cached, so a
 * language change in PreferenceStore shows on the next page loaded, and a file that cannot be read
 * counts as absent rather than as an error.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.helpAndSupport;

import android.content.Context;

import app.config.PreferenceStore;
import app.config2.LocalizationUtils;
import app.help.HelpStore;
import app.storage.AssetReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import survey.model.InputField;
import survey.model.SectionContent;
import survey.model.SiteSummary;

/**
 * Reads the help pages from the help files the config host serves for the selected language
 * ("<name>_<lang>_<country>.json", listed in HelpStore). A file is a page tree; each page has a
 * "key", a "title" (or "section"), a "description" and a "type" (HTML when it has a "content" and no
 * "items"): LIST (sub-pages in "items"), HTML ("content"),
 * COMPLEX (contacts with a "format" EMAIL or URL and one option) or HIGH_COMPLEX (contacts with the
 * options phone, email and notes). The root page lists the help files by their sort order.
 */
public class HelpContentLoader {

    /** Help files whose answers are shown under their question. */
    public enum HelpCategory {
        FAQ("faq"),
        GLOSSARY("glossary");

        private final String value;

        HelpCategory(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final Context context;

    public HelpContentLoader(Context context) {
        this.context = context;
    }

    /**
     * The page of a help topic: an empty topic gives the list of help files. A topic naming a help
     * file gives the page reached in that file by following the breadcrumb titles below the file
     * (titles 1 to level; title 0 is the file's own row). Any other topic is a page key looked up in
     * the language's help files.
     */
    public SectionContent loadContent(String topic, int level, List titles) throws IOException, JSONException {
        // Null and empty topics both give the root list; level and titles are then ignored.
        if (topic == null || topic.length() == 0) {
            return loadRoot();
        }
        // A topic names its help file whatever its case (key "faq", file "FAQ_UK_EN.json").
        for (Object entry : helpFiles()) {
            // When several files match, the last one in sort order wins, because the loop goes on
            // after a match.
            if (((SiteSummary) entry).getName().equalsIgnoreCase(topic)) {
                topic = ((SiteSummary) entry).getName();
            }
        }
        // A null page means the topic names no file or the file could not be read; the walk is
        // then skipped and the key search below takes over.
        JSONObject page = readFile(topic);
        // Only titles 1 to level are followed, capped at the list size: with level 2 and titles
        // [FAQ, Orders, Refunds] the walk goes FAQ, Orders, Refunds, while level 0 stays on the
        // file's root page.
        for (int i = 1; page != null && titles != null && i <= level && i < titles.size(); i++) {
            page = findChild(page, String.valueOf(titles.get(i)));
            // Once the file is found, a missing title is an error, with no fall back to the key
            // search.
            if (page == null) {
                throw new IOException("No help page " + titles.get(i) + " in " + topic);
            }
        }
        if (page == null) {
            // Searches the files in sort order and stops at the first file holding a page with
            // that key; unreadable files are skipped.
            for (Object entry : helpFiles()) {
                JSONObject file = readFile(((SiteSummary) entry).getName());
                page = file == null ? null : findPage(file, topic);
                if (page != null) {
                    break;
                }
            }
        }
        if (page == null) {
            throw new IOException("No help page " + topic);
        }
        return toContent(page);
    }

    /**
     * One row per readable file: title holds the file name, which loadContent accepts as a topic,
     * and the label falls back from title to section to the file name.
     */
    private SectionContent loadRoot() throws JSONException {
        SectionContent content = new SectionContent();
        content.setKind(SectionContent.SectionKind.LIST);
        ArrayList items = new ArrayList();
        for (Object entry : helpFiles()) {
            String name = ((SiteSummary) entry).getName();
            JSONObject file = readFile(name);
            if (file == null) {
                continue;
            }
            InputField field = new InputField();
            field.setTitle(name);
            field.setLabel(file.optString("title", file.optString("section", name)));
            field.setValue(file.optString("description", ""));
            items.add(field);
        }
        content.setItems(items);
        return content;
    }

    /** The help files of the selected language, by sort order. */
    private List helpFiles() {
        // A null language key becomes the empty string, and spaces become underscores, so "UK EN"
        // gives "UK_EN" as in the file names.
        String language = PreferenceStore.getInstance().getSelectedCountryLangKey(context);
        ArrayList files = HelpStore.loadHelpEntries(language == null ? "" : language.trim().replace(" ", "_"));
        // Ascending by getCount; the root list and the key search both follow this order.
        Collections.sort(files, new Comparator() {
            public int compare(Object a, Object b) {
                return ((SiteSummary) a).getCount() - ((SiteSummary) b).getCount();
            }
        });
        return files;
    }

    /**
     * Any failure to read the asset gives null, so callers treat the file as absent; a file that
     * reads but is not valid JSON still throws JSONException.
     */
    private JSONObject readFile(String name) throws JSONException {
        String json;
        try {
            json = AssetReader.readAsset(context, LocalizationUtils.buildFileName(context, name, ".json"));
        } catch (Exception e) {
            return null;
        }
        return new JSONObject(json);
    }

    private static JSONObject findChild(JSONObject page, String title) {
        JSONArray items = page.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            if (title.equals(items.optJSONObject(i).optString("title"))) {
                return items.optJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Depth-first search by key: the page itself first, then each sub-page in order, so the first
     * match in document order wins.
     */
    private static JSONObject findPage(JSONObject page, String key) {
        if (key.equals(page.optString("key"))) {
            return page;
        }
        JSONArray items = page.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject found = findPage(items.optJSONObject(i), key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static SectionContent toContent(JSONObject page) throws JSONException {
        SectionContent content = new SectionContent();
        // A page with a text but no sub-pages ({"section", "content"}) is an HTML page.
        content.setKind(SectionContent.SectionKind.valueOf(page.optString("type", page.has("content") && !page.has("items") ? "HTML" : "LIST")));
        ArrayList items = new ArrayList();
        if (content.getKind() == SectionContent.SectionKind.HTML) {
            InputField field = new InputField();
            field.setLabel(page.optString("title", page.optString("section")));
            field.setValue(page.optString("content"));
            items.add(field);
        } else {
            // Every other kind lists the sub-pages: title carries each page's key, which
            // loadContent accepts as a topic, and format and options fill the contact rows of
            // COMPLEX and HIGH_COMPLEX pages.
            JSONArray pages = page.optJSONArray("items");
            for (int i = 0; pages != null && i < pages.length(); i++) {
                JSONObject item = pages.getJSONObject(i);
                InputField field = new InputField();
                field.setTitle(item.optString("key"));
                field.setLabel(item.optString("title"));
                field.setValue(item.optString("description"));
                if (item.has("format")) {
                    field.setFormat(InputField.FieldFormat.valueOf(item.getString("format")));
                }
                ArrayList options = new ArrayList();
                JSONArray values = item.optJSONArray("options");
                for (int j = 0; values != null && j < values.length(); j++) {
                    options.add(values.getString(j));
                }
                field.setOptions(options);
                items.add(field);
            }
        }
        content.setItems(items);
        return content;
    }
}
