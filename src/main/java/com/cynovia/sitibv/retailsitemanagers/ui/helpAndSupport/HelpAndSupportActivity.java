/*
 * Shows one page of a hierarchical help section and lets the user move down and back through it.
 * The topic key and title arrive in the intent. HelpContentLoader turns them, together with
 * AppState.helpLevel and AppState.helpTitles, into a SectionContent whose kind picks the
 * rendering. LIST gives rows that each open a new instance of this activity one level deeper, HTML
 * gives a single styled text, COMPLEX gives rows with one email or website button, and
 * HIGH_COMPLEX gives rows with phone, email and notes. A tap on a LIST row appends its title and
 * increments the level before starting the next page, and onBackPressed undoes both, so this
 * shared state tracks the open pages.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.helpAndSupport;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.cache.PageCacheManager;
import app.config2.ConfigKeys;
import app.config2.LocalizationUtils;
import app.core.AppState;
import app.core.AppUtils;
import app.core.Constants;
import app.core.StringUtils;
import app.navigation.BaseActivity;
import app.navigation.Navigator;
import app.views.ViewFinder2;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import survey.model.InputField;
import survey.model.SectionContent;

import org.json.JSONException;

public class HelpAndSupportActivity extends BaseActivity {

    /**
     * Topic key and displayed page title from the intent. topic selects the FAQ and GLOSSARY
     * handling, and title is passed on to child pages.
     */
    private String title, topic;
    private HelpContentLoader contentLoader;
    private TableLayout helpTable;
    /**
     * Loaded once in initViews. It stays null if loading fails, in which case onCreate adds no
     * rows.
     */
    private SectionContent content;
    /**
     * Set to this in onCreate, so nested click listeners can pass the activity where an anonymous
     * class's own this would be the listener.
     */
    private Activity hostActivity;

    /**
     * Reads the intent extras, sets the header and loads the content; onCreate relies on content
     * being set here before it renders anything.
     */
    private void initViews() {

        // Adding Submission Status Bar
        AppState.submissionStatusBar = (SubmissionStatusBar) this.findViewById(R.id.submissionStatusBarId);
        PageCacheManager.getInstance(this).setListener(HelpAndSupportActivity.this);

        titleBar = (TitleBarLayout) this
                .findViewById(R.id.helpAndSupportHeader);

        helpTable = (TableLayout) this.findViewById(R.id.helpAndSupportTable);
        topic = getIntent().getExtras().getString(Constants.pageKeyName);
        title = getIntent().getExtras().getString(Constants.pageNameKey);

        // On the first level and for FAQ only the text inside the brackets is shown
        String headerTitle = title;
        // Brackets are stripped at level 0 or for the FAQ topic. The first .* is greedy, so the
        // last bracketed part is taken: "Help (Fuel)" gives "Fuel", and "A (B) C (D)" gives "D". A
        // title without brackets is shown whole.
        if (AppState.helpLevel == 0 || topic.equalsIgnoreCase(HelpContentLoader.HelpCategory.FAQ.getValue())) {
            Matcher m = Pattern.compile(".*[(](.*)[)].*").matcher(title);
            if (m.find()) {
                headerTitle = m.group(1);
            }
        }
        titleBar.headerText.setText(headerTitle.toUpperCase());
        titleBar.setVisibility(View.VISIBLE);
        titleBar.setTitleBarListener(HelpAndSupportActivity.this);

        contentLoader = new HelpContentLoader(this);
        if (AppState.helpHistory == null) {
            AppState.helpHistory = new ArrayList<>();
        }
        try {
            // The depth and the stack of titles chosen so far tell the loader which page of the
            // topic to return. Read or parse failures are only logged.
            content = contentLoader.loadContent(topic, AppState.helpLevel, AppState.helpTitles);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A back tap calls onBackPressed, which pops this page's level and title.
        titleBar.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Closes the page and unwinds the shared navigation state. helpLevel drops by one only while
     * it is 0 or more: 1 becomes 0, 0 becomes -1, and -1 stays. The last title is popped when the
     * list is non-empty, matching the append made when this page was opened.
     */
    public void onBackPressed() {
        finish();
        HelpAndSupportActivity.this.overridePendingTransition(R.anim.no_animation,
                R.anim.zoom_center_out);

        if (AppState.helpLevel >= 0) {
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            AppState.helpLevel--;
        }
        if (AppState.helpTitles != null && AppState.helpTitles.size() > 0) {
            AppState.helpTitles.remove(AppState.helpTitles.size() - 1);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The back button runs onBackPressed. Home opens the home screen without touching
        // helpLevel or helpTitles.
        if (v.getId() == titleBar.backButton.getId()) {
            onBackPressed();
            finish();
        } else if (v.getId() == titleBar.homeButton.getId()) {
            runOnUiThread(new Runnable() {
                public void run() {

                    Navigator.getInstance().openHomeScreen(HelpAndSupportActivity.this);
                    HelpAndSupportActivity.this.overridePendingTransition(R.anim.no_animation,
                            R.anim.zoom_center_out);
                    HelpAndSupportActivity.this.finish();
                }
            });
        }
    }

    /**
     * Builds the page after initViews, with each content kind adding its rows to helpTable. Every
     * step runs in one try, so any failure is logged and reported with AppUtils.showError.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.help_and_support);

        hostActivity = this;

        try {
            initViews();

            if (content != null) {
                if (content.getKind() == SectionContent.SectionKind.LIST) {
                    // LIST content: one tappable row per item, each opening a deeper help page.
                    ArrayList<InputField> items = content.getItems();

                    int len = items.size();

                    TableRow tr = null;

                    for (int i = 0; i < len; i++) {
                        final InputField e = items.get(i);

                        tr = (TableRow) LayoutInflater.from(this).inflate(R.layout.help_and_support_list_row, null);

                        ViewFinder2 vf2 = new ViewFinder2(this, tr);
                        TextView titleText = vf2.findTextView(R.id.helpAndSupportTitle);
                        titleText.setText(e.getLabel());

                        TextView descText = vf2.findTextView(R.id.helpAndSupportDesc);
                        // An empty value hides the description and lets the title take
                        // wrap-content size. A null value throws here and ends in the outer catch.
                        if (e.getValue().equals("")) {
                            descText.setVisibility(View.GONE);
                            TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
                            titleText.setLayoutParams(params);
                        } else {
                            descText.setText(e.getValue());
                        }

                        // The row's tags carry what the next page receives: its key from the
                        // item's title and its page title as chosen below.
                        tr.setTag(R.id.helpAndSupportKey, e.getTitle());
                        final String rowTitle = titleText.getText().toString();

                        // At level -1 the child page is titled with this row's label; at any
                        // deeper level it inherits the current page's title. Example: tapping
                        // "Payments" on the top page opens a page titled "Payments", whose own
                        // rows open pages also titled "Payments".
                        if (AppState.helpLevel == -1)
                            tr.setTag(R.id.helpAndSupportTitle, rowTitle);
                        else
                            tr.setTag(R.id.helpAndSupportTitle, title);

                        tr.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View v) {
                                Intent intent = new Intent(HelpAndSupportActivity.this,
                                        HelpAndSupportActivity.class);
                                intent.putExtra(Constants.pageKeyName, v.getTag(R.id.helpAndSupportKey).toString());

                                intent.putExtra(Constants.pageNameKey, v.getTag(R.id.helpAndSupportTitle).toString());

                                // Pushes the tapped label and deepens the level before the new
                                // page starts, since its initViews reads both to load content.
                                // onBackPressed on that page reverses both.
                                AppState.helpTitles.add(rowTitle);
                                AppState.helpLevel++;

                                startActivity(intent);
                                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                            }
                        });

                        helpTable.addView(tr);

                    }

                } else if (content.getKind() == SectionContent.SectionKind.HTML) {
                    // HTML content: only the first item is used, rendered as styled text in a
                    // single row.
                    ArrayList<InputField> items = content.getItems();

                    final InputField e = items.get(0);

                    String faqTxt = "";
                    // For FAQ and GLOSSARY topics, the most recent title is put above the answer
                    // in bold, followed by two line breaks; this needs a non-empty title list.
                    if (AppState.helpTitles.size() > 0
                            && (topic.equalsIgnoreCase(HelpContentLoader.HelpCategory.FAQ.getValue()) || topic
                                    .equalsIgnoreCase(HelpContentLoader.HelpCategory.GLOSSARY.getValue()))) {
                        String labelTxt = (String) AppState.helpTitles.get(AppState.helpTitles.size() - 1);

                        faqTxt = "<b>" + labelTxt + "</b>" + "<br/><br/>";
                    }
                    Spanned faqHTML = Html.fromHtml(faqTxt + e.getValue());

                    TableRow helpAndSupInfoRow = (TableRow) LayoutInflater.from(this).inflate(R.layout.help_and_support_html_row, null);

                    ViewFinder2 vf2 = new ViewFinder2(this, helpAndSupInfoRow);
                    TextView HTMLText = vf2.findTextView(R.id.helpAndSupportHTML);
                    HTMLText.setText(faqHTML);
                    // Turns plain web and email addresses in the text into clickable links after
                    // the HTML has been applied. Linkify drops the HTML's own links, so they are
                    // put back.
                    Linkify.addLinks(HTMLText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                    // Each link span from the parsed HTML is set again at its original offsets.
                    // Those offsets still fit, because Linkify adds spans without changing the
                    // characters.
                    for (URLSpan anchor : faqHTML.getSpans(0, faqHTML.length(), URLSpan.class)) {
                        if (HTMLText.getText() instanceof Spannable)
                            ((Spannable) HTMLText.getText()).setSpan(anchor, faqHTML.getSpanStart(anchor), faqHTML.getSpanEnd(anchor), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    helpTable.addView(helpAndSupInfoRow);

                } else if (content.getKind() == SectionContent.SectionKind.COMPLEX) {
                    // COMPLEX content: items with exactly one option become a row with a single
                    // action button; items with any other option count are skipped.
                    ArrayList<InputField> items = content.getItems();

                    int len = items.size();

                    TableRow tr = null;

                    for (int i = 0; i < len; i++) {
                        final InputField e = items.get(i);

                        ArrayList<String> opt = e.getOptions();
                        if (opt.size() == 1) {
                            tr = (TableRow) LayoutInflater.from(this).inflate(R.layout.help_and_support_info_row2, null);

                            ViewFinder2 vf2 = new ViewFinder2(this, tr);
                            vf2.findHeaderTextView(R.id.helpAndSupportInfoRow2Name).setText(e.getLabel());
                            vf2.findTextView(R.id.helpAndSupportInfoRow2Title).setText(e.getValue());

                            Button utilButton = vf2.findButton(R.id.helpAndSupportInfoRow2Utility);
                            final String emailButtonTitle = opt.get(0);
                            // The option is both the button's tag and, below, the address or URL
                            // it acts on. An empty option hides the button.
                            utilButton.setTag(emailButtonTitle);
                            if(StringUtils.isEmpty(emailButtonTitle)) {
                                utilButton.setVisibility(View.GONE);
                            }
                            TextView title2 = vf2.findHeaderTextView(R.id.helpAndSupportInfoRow2Title2);

                            // EMAIL rows label the button with the address and show a localized
                            // email caption only when an address exists.
                            if (e.getFormat() == InputField.FieldFormat.EMAIL) {
                                if (StringUtils.isEmpty(emailButtonTitle)) {
                                    title2.setVisibility(View.GONE);
                                }
                                else {
                                    title2.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.helpEmail));
                                }
                                utilButton.setText(emailButtonTitle);
                                final String emailAddress = opt.get(0);

                                utilButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // The helper gets the application context, but the
                                            // send is started from hostActivity with the subject
                                            // taken from string resources.
                                            SupportEmailHelper emailHelper = new SupportEmailHelper(getApplicationContext());
                                            emailHelper.sendEmail(hostActivity, emailAddress, getString(R.string.technical_support_mail_subject));

                                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            } else if (e.getFormat() == InputField.FieldFormat.URL) {
                                // URL rows hide the secondary caption and label the button with a
                                // localized visit-website text.
                                title2.setVisibility(View.GONE);
                                utilButton.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.visitWebsite));

                                final String labelTitle = e.getLabel();
                                final String webURL = opt.get(0);

                                utilButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // Opening a URL
                                            String utilAddress = v.getTag().toString();
                                            String url = utilAddress;
                                            if (!url.startsWith("http://") && !url.startsWith("https://"))
                                                url = "http://" + url;

                                            // If no app can handle the view intent, startActivity
                                            // throws and the failure is only logged.
                                            Intent ie = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                            startActivity(ie);

                                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }

                            // Rows are added for any format, though only EMAIL and URL rows get a
                            // click action.
                            helpTable.addView(tr);
                        }
                    }
                } else if (content.getKind() == SectionContent.SectionKind.HIGH_COMPLEX) {
                    // HIGH_COMPLEX content: only items with exactly three options are shown.
                    // Option 0 is a phone number, option 1 an email address and option 2 free
                    // notes text.
                    ArrayList<InputField> items = content.getItems();

                    int len = items.size();

                    TableRow tr = null;

                    for (int i = 0; i < len; i++) {
                        final InputField e = items.get(i);

                        ArrayList<String> opt = e.getOptions();
                        if (opt.size() == 3) {
                            tr = (TableRow) LayoutInflater.from(this).inflate(R.layout.help_and_support_info_row,
                                    null);

                            ViewFinder2 vf2 = new ViewFinder2(this, tr);

                            TextView titleLabel = vf2.findHeaderTextView(R.id.helpAndSupportInfoRowName);
                            String labelTxt = e.getLabel();
                            // Label and value each hide their view when empty, instead of leaving
                            // a blank line.
                            if (StringUtils.isEmpty(labelTxt)) {
                                titleLabel.setVisibility(View.GONE);
                            } else
                                titleLabel.setText(labelTxt);

                            TextView titleName = vf2.findHeaderTextView(R.id.helpAndSupportInfoRowTitle);
                            String descTxt = e.getValue();
                            if (StringUtils.isEmpty(descTxt)) {
                                titleName.setVisibility(View.GONE);
                            } else
                                titleName.setText(descTxt);

                            Button help1Button = vf2.findButton(R.id.helpAndSupportInfoRowTelephone);
                            final String help1Title = opt.get(0);
                            help1Button.setText(help1Title);
                            help1Button.setTag(help1Title);
                            // An empty phone or email option hides its button, and the matching
                            // caption is hidden below as well.
                            if(StringUtils.isEmpty(help1Title)) {
                                help1Button.setVisibility(View.GONE);
                            }

                            Button help2Button = vf2.findButton(R.id.helpAndSupportInfoRowEmail);
                            final String help2Title = opt.get(1);
                            help2Button.setText(help2Title);
                            help2Button.setTag(help2Title);
                            if(StringUtils.isEmpty(help2Title)) {
                                help2Button.setVisibility(View.GONE);
                            }

                            TextView help3Button = vf2.findTextView(R.id.helpAndSupportInfoRowNotes);
                            help3Button.setText(opt.get(2));

                            // Caption lookups share one try, so a failure is only logged and
                            // leaves the remaining captions unset.
                            try {
                                TextView telephoneTitle = vf2.findHeaderTextView(R.id.helpAndSupportInfoRowTelephoneTitle);
                                if (StringUtils.isEmpty(help1Title)) {
                                    telephoneTitle.setVisibility(View.GONE);
                                }else {
                                    telephoneTitle.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.smdTelephone));
                                }

                                TextView emailTitle = vf2.findHeaderTextView(R.id.helpAndSupportInfoRowEmailTitle);
                                if (StringUtils.isEmpty(help2Title)) {
                                    emailTitle.setVisibility(View.GONE);
                                }else {
                                    emailTitle.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.helpEmail));
                                }

                                TextView notesTitle = vf2.findHeaderTextView(R.id.helpAndSupportInfoRowNotesTitle);
                                notesTitle.setText(LocalizationUtils.getTranslatedString(this, "Others", ConfigKeys.helpDesc));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // Reference to the activity for the alert, since this inside the
                            // listener is the listener.
                            final HelpAndSupportActivity host = this;
                            final InputField helpAndSupportField = e;
                            String phoneFieldLabel = helpAndSupportField.getLabel();
                            String phoneFieldValue = helpAndSupportField.getValue();
                            String phoneNumber = opt.get(0);
                            help1Button.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Calls this telephone number
                                        Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                                        // The number is read back from the button tag, and
                                        // ACTION_DIAL opens the dialer with it filled in. If the
                                        // start fails, a localized error alert is shown instead.
                                        phoneIntent.setData(Uri.parse("tel:" + v.getTag().toString()));
                                        startActivity(phoneIntent);
                                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                    } catch (Exception ex) {
                                        AppUtils.showAlert(host,null,LocalizationUtils.getTranslatedString(host, "ERRORS", "ERROR_115"));
                                    }
                                }
                            });

                            final InputField helpAndSupportF = e;
                            final String helpAndSupportLabel = helpAndSupportF.getLabel();
                            String helpAndSupportPhoneNumber = helpAndSupportF.getValue();
                            String helpAndSupportEmail = (String) helpAndSupportF.getOptions().get(1);
                            help2Button.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    try {
                                        // The recipient comes from the button tag. Subject and
                                        // body are empty, and the user picks the mail app from a
                                        // chooser.
                                        Intent email = new Intent(Intent.ACTION_SEND);
                                        // Sets the recipient
                                        email.setType("plain/text");
                                        email.putExtra(Intent.EXTRA_EMAIL, new String[]{v.getTag().toString()});
                                        // Sets the subject
                                        email.putExtra(Intent.EXTRA_SUBJECT, "");
                                        // Set Msg content
                                        email.putExtra(Intent.EXTRA_TEXT, "");

                                        startActivity(Intent.createChooser(email, "Send Email"));

                                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });

                            helpTable.addView(tr);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception from initViews or from row building lands here; rows added before it
            // stay on screen.
            e.printStackTrace();
            AppUtils.showError(e, this, false);
        }
    }

    protected void onResume() {
        super.onResume();
        // Re-registers this activity with the cache manager each time it comes back to the front.
        PageCacheManager.getInstance(HelpAndSupportActivity.this).setListener(HelpAndSupportActivity.this);

        // AppState.submissionStatusBar is shared with other screens, such as
        // PumpPriceVolumeHistoryActivity. On each resume it is pointed at this layout's bar, with
        // this activity as its resend listener.
        AppState.submissionStatusBar = (SubmissionStatusBar) this.findViewById(R.id.submissionStatusBarId);
        if (AppState.submissionStatusBar != null)
            AppState.submissionStatusBar.attachResendListener(HelpAndSupportActivity.this);

    }

}
