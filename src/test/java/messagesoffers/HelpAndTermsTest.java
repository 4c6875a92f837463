/*
 * Drives the help screens and the terms screen with Robolectric. It uses files written straight
 * into app storage, the way the config download leaves them. downloadedFiles writes a FAQ list, a
 * contact page and the terms for en GB, then registers the two help files in HelpStore. Each
 * navigation step builds the next HelpAndSupportActivity from the intent the previous one
 * recorded, and checks the shared AppState.helpLevel and helpTitles breadcrumb. The last test runs
 * the full start and login against the local backend instead, to see how a link in the terms is
 * rendered.
 */
package messagesoffers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TableLayout;
import android.widget.TextView;

import app.config.PreferenceStore;
import app.core.AppState;
import app.help.HelpStore;
import app.storage.AssetReader;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.helpAndSupport.HelpAndSupportActivity;
import com.cynovia.sitibv.retailsitemanagers.ui.helpAndSupport.TermsandConditionsActivity;
import com.cynovia.sitibv.sitecentric.ui.SiteCenticMoreOptionsActivity;

import java.util.ArrayList;
import java.util.Arrays;

import localbackend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.AppFlow;

import survey.model.SiteSummary;

/** Help pages from the downloaded help files, and the terms and conditions screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndTermsTest {

    /** The help files and terms as the config download leaves them for language en GB. */
    private static void downloadedFiles(String faq) throws Exception {
        // The stored language key has a space ("en GB"), while the file names and help entries use
        // "en_GB".
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.getInstance().setSelectedCountryLangKey(app, "en GB");
        // The FAQ file name is a parameter so one test can make it differ in case from the page
        // key. The FAQ is a LIST whose single item is an HTML answer.
        AssetReader.writeFile(app, faq + "_en_GB.json", "{\"sortorder\":2,\"key\":\"faq\",\"title\":\"Help (FAQ)\",\"description\":\"Common questions\",\"type\":\"LIST\","
                + "\"items\":[{\"key\":\"faq\",\"title\":\"How do I send prices?\",\"description\":\"\",\"type\":\"HTML\",\"content\":\"Open Fuel pricing and tap Send.\"}]}");
        // The contact item's options hold, in order, a phone number, an email address and a note;
        // the contact test taps the first two.
        AssetReader.writeFile(app, "contact_en_GB.json", "{\"sortorder\":1,\"key\":\"contact\",\"title\":\"Contact\",\"description\":\"Service desk\",\"type\":\"HIGH_COMPLEX\","
                + "\"items\":[{\"title\":\"Hotline\",\"description\":\"Day and night\",\"options\":[\"+44 100 200\",\"desk@example.com\",\"Calls are recorded\"]}]}");
        AssetReader.writeFile(app, "tc_en_GB.json", "{\"section\":\"Terms of use\",\"content\":\"<p>Use the app for your sites only.</p>\"}");
        // Each entry gives a file name, its language and a count. FAQ gets 2 and contact gets 1,
        // and the list test expects Contact in the first row.
        ArrayList entries = new ArrayList();
        for (String[] file : new String[][]{{faq, "2"}, {"contact", "1"}}) {
            SiteSummary entry = new SiteSummary();
            entry.setName(file[0]);
            entry.setDescription("en_GB");
            entry.setCount(Integer.parseInt(file[1]));
            entries.add(entry);
        }
        HelpStore.saveHelpEntries(entries);
    }

    @Test
    public void helpListsTheHelpFilesAndGoesDownToAnAnswerAndBackUp() throws Exception {
        Fixture.signIn();
        downloadedFiles("faq");
        SiteCenticMoreOptionsActivity options = Robolectric.buildActivity(SiteCenticMoreOptionsActivity.class).setup().get();
        options.findViewById(R.id.helpAndSupId).performClick();
        // Robolectric does not start activities on its own, so the intent recorded by the shadow
        // is handed to a new activity controller.
        HelpAndSupportActivity root = Robolectric.buildActivity(HelpAndSupportActivity.class, shadowOf(options).getNextStartedActivity()).setup().get();
        TableLayout rows = root.findViewById(R.id.helpAndSupportTable);
        // One row for each of the two registered help files.
        assertEquals(2, rows.getChildCount());
        assertEquals("Contact", ((TextView) rows.getChildAt(0).findViewById(R.id.helpAndSupportTitle)).getText().toString());

        // Row 1 is the FAQ. Opening that list leaves helpLevel at 0.
        rows.getChildAt(1).performClick();
        assertEquals(0, AppState.helpLevel);
        HelpAndSupportActivity faq = Robolectric.buildActivity(HelpAndSupportActivity.class, shadowOf(root).getNextStartedActivity()).setup().get();
        TableLayout questions = faq.findViewById(R.id.helpAndSupportTable);
        questions.getChildAt(0).performClick();
        // Tapping a question appends its title to the breadcrumb after the list title.
        assertEquals(Arrays.asList("Help (FAQ)", "How do I send prices?"), AppState.helpTitles);
        HelpAndSupportActivity answer = Robolectric.buildActivity(HelpAndSupportActivity.class, shadowOf(faq).getNextStartedActivity()).setup().get();
        TextView html = answer.findViewById(R.id.helpAndSupportHTML);
        // The answer shows the question in bold, two line breaks, then the content. Both sides go
        // through Html.fromHtml so only the plain text is compared.
        assertEquals(Html.fromHtml("<b>How do I send prices?</b><br/><br/>Open Fuel pricing and tap Send.").toString(), html.getText().toString());

        // Going back drops the question title but keeps the list title and level 0.
        answer.onBackPressed();
        assertEquals(0, AppState.helpLevel);
        assertEquals(Arrays.asList("Help (FAQ)"), AppState.helpTitles);
    }

    @Test
    public void aQuestionKeyedInLowerCaseOpensItsAnswerInTheDownloadedFile() throws Exception {
        Fixture.signIn();
        // The download names the file after the config's URL: "FAQ_en_GB.json".
        downloadedFiles("FAQ");
        // The breadcrumb and level are set as if the user had navigated here. The intent asks for
        // key "faq" while the file is named "FAQ_en_GB.json", so the answer is only found if the
        // lookup ignores that case difference.
        AppState.helpTitles = new ArrayList(Arrays.asList("Help (FAQ)", "How do I send prices?"));
        AppState.helpLevel = 1;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpAndSupportActivity.class).putExtra("pageKey", "faq").putExtra("pageName", "How do I send prices?");
        HelpAndSupportActivity answer = Robolectric.buildActivity(HelpAndSupportActivity.class, intent).setup().get();
        assertTrue(((TextView) answer.findViewById(R.id.helpAndSupportHTML)).getText().toString().contains("Open Fuel pricing and tap Send."));
    }

    @Test
    public void aContactRowDialsTheNumberAndMailsTheAddress() throws Exception {
        Fixture.signIn();
        downloadedFiles("faq");
        AppState.helpTitles = new ArrayList(Arrays.asList("Contact"));
        AppState.helpLevel = 0;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpAndSupportActivity.class).putExtra("pageKey", "contact").putExtra("pageName", "Contact");
        HelpAndSupportActivity contact = Robolectric.buildActivity(HelpAndSupportActivity.class, intent).setup().get();

        // The telephone row dials the first option; the tel: URI keeps the space in the number.
        contact.findViewById(R.id.helpAndSupportInfoRowTelephone).performClick();
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+44 100 200", dial.getData().toString());

        contact.findViewById(R.id.helpAndSupportInfoRowEmail).performClick();
        // The email is sent through a chooser, so the actual mail intent is read from the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(contact).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("desk@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void termsShowTheDownloadedTextAndAcceptingIsStoredBeforeHomeOpens() throws Exception {
        Fixture.signIn();
        downloadedFiles("faq");
        // The title comes from the terms file's "section" and the body from its "content".
        TermsandConditionsActivity terms = Robolectric.buildActivity(TermsandConditionsActivity.class).setup().get();
        assertEquals("Terms of use", ((TextView) terms.findViewById(R.id.termsAndConditionsTitle)).getText().toString());
        assertTrue(((TextView) terms.findViewById(R.id.termsAndConditionsContent)).getText().toString().contains("Use the app for your sites only."));

        // Accept must store the flag, start HomeScreenActivity and finish the terms screen; all
        // three are checked.
        terms.findViewById(R.id.acceptButton).performClick();
        assertTrue(PreferenceStore.getInstance().isTcAccepted(terms));
        assertTrue(shadowOf(terms).getNextStartedActivity().getComponent().getClassName().endsWith("HomeScreenActivity"));
        assertTrue(terms.isFinishing());
    }

    @Test
    public void aLinkInTheDownloadedTermsStaysALinkToItsAddress() throws Exception {
        LocalBackend backend = AppFlow.backend();
        // The backend's seed terms file is edited before the app starts, so the download delivers
        // a link. The key is the path of that file in the seed data.
        backend.data("start").getJSONObject("files").getJSONObject("/rsma/RSMAv4.2/Languages/UK_EN/tc_UK_EN.json").getJSONObject("content")
                .put("content", "<p>Read the <a href=\"https://example.com/privacy\">privacy notice</a>.</p>");
        // The accepted flag is cleared so that the login goes on to the terms screen.
        PreferenceStore.getInstance().setTcAccepted(false, AppFlow.app());
        AppFlow.startApp();
        AppFlow.login(AppFlow.USER, AppFlow.PASSWORD);
        TermsandConditionsActivity terms = AppFlow.opened(TermsandConditionsActivity.class);

        Spanned content = (Spanned) ((TextView) terms.findViewById(R.id.termsAndConditionsContent)).getText();
        int start = content.toString().indexOf("privacy notice");
        // Exactly one URLSpan must cover the link text, and it must start and end exactly at that
        // text. This shows the anchor kept both its target and its extent.
        URLSpan[] links = content.getSpans(start, start + "privacy notice".length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("https://example.com/privacy", links[0].getURL());
        assertEquals(start, content.getSpanStart(links[0]));
        assertEquals(start + "privacy notice".length(), content.getSpanEnd(links[0]));
    }
}
