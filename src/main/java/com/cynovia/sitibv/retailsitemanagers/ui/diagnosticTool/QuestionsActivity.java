/*
 * Lists the diagnostic questions of one touch point, grouped by program, each with a percentage
 * pie chart. onCreate sets the layout, binds the views and then calls loadContent. loadContent
 * reads the touch point name and id from the launching intent, shows the update date of
 * DiagnosticService's current result and asks the service for that touch point's questions keyed
 * by program. populateQuestions then turns that map into table rows. The service's result must
 * already be non-null when this screen opens, because its timestamp is read directly.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.diagnosticTool;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.cache.PageCacheManager;
import app.config2.LocalizationUtils;
import app.core.AppState;
import app.navigation.BaseActivity;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.SubmissionStatusBar;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.TitleBarLayout;
import com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.diagnosticTool.PercentPieChart;

import app.diagnostic.DiagnosticService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import model.RecordData;

public class QuestionsActivity extends BaseActivity {
    private TextView touchPointText, updatedOnText;
    private TableLayout questionsTable;

    /**
     * Maps each program name to its list of RecordData; loadContent sets it before
     * populateQuestions reads it.
     */
    private HashMap questionsByProgram;

    /**
     * For each program with at least one question, adds a header row with the program name and
     * then one row per question; a program with an empty list adds no rows. Programs appear in the
     * order the map's entry set iterates.
     */
    private void populateQuestions() {
        for (Map.Entry entry : (Set<Map.Entry>)questionsByProgram.entrySet()) {
            ArrayList questions = (ArrayList)entry.getValue();

            if (questions.size() > 0) {
                TableRow headerRow = (TableRow) LayoutInflater.from(QuestionsActivity.this).inflate(R.layout.question_program_header_layout, null);

                TextView programHeaderText = (TextView) headerRow.findViewById(R.id.programHeaderId);
                CharSequence programName = (CharSequence)entry.getKey();

                programHeaderText.setText(programName);
                questionsTable.addView(headerRow);

                for (RecordData rd : (ArrayList<RecordData>)questions) {
                    TableRow questionRow = (TableRow) LayoutInflater.from(QuestionsActivity.this).inflate(R.layout.question_item_layout, null);

                    TextView questionLabel = (TextView) questionRow.findViewById(R.id.questionLabelid);
                    questionLabel.setText(rd.name);
                    PercentPieChart percentPC = (PercentPieChart) questionRow.findViewById(R.id.questionPercentChart);
                    // The amount goes through its string form to a float, so an amount of 75
                    // becomes 75.0f for the chart.
                    percentPC.setPercentage(Float.parseFloat("" + rd.amount));

                    questionsTable.addView(questionRow);
                }
            }
        }
    }

    /**
     * Must run before loadContent, which writes into the text views and the table found here.
     */
    private void bindViews() {
        AppState.submissionStatusBar = (SubmissionStatusBar)findViewById(R.id.submissionStatusBarId);
        PageCacheManager.getInstance(this).setListener(this);
        titleBar = (TitleBarLayout) findViewById(R.id.questionsHeaderId);
        titleBar.setVisibility(View.VISIBLE);
        titleBar.setTitleBarListener(this);
        titleBar.headerText.setText(LocalizationUtils.getOthersString(this, "Dt_question_label"));
        touchPointText = (TextView)findViewById(R.id.touchPointId);
        updatedOnText = (TextView)findViewById(R.id.updatedOnId);
        questionsTable = (TableLayout) findViewById(R.id.questionsListId);
    }

    @Override
    public void onAuthStateChanged(boolean isAuthenticated) {
        super.onAuthStateChanged(isAuthenticated);

        // Leaves with RESULT_OK once the shared login flag shows the user is logged out.
        if (!AppState.isLoggedIn) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void loadContent() {
        super.loadContent();

        Intent requestIntent = getIntent();
        String touchPointName = requestIntent.getStringExtra("touchPointName");
        touchPointText.setText(touchPointName);
        long lastUpdateTime = DiagnosticService.getInstance().getResult().getTimestamp();
        DateFormat df = android.text.format.DateFormat.getDateFormat(this);

        updatedOnText.setText(LocalizationUtils.getOthersString(this, "smd_updated") + " " + df.format(new Date(lastUpdateTime)));

        // A missing id falls back to -1, and that value is still passed to the service.
        int touchPointId = requestIntent.getIntExtra("touchPointId", -1);

        questionsByProgram = DiagnosticService.getInstance().getQuestionsByProgram(touchPointId);
        populateQuestions();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.questions_activity);
        bindViews();
        loadContent();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!AppState.isLoggedIn) {
            finish();
        }

        // Rebinds the page-cache listener and the shared static status bar each time the screen
        // returns, so both point at this activity again.
        PageCacheManager.getInstance(this).setListener(this);
        AppState.submissionStatusBar = (SubmissionStatusBar)findViewById(R.id.submissionStatusBarId);
        if (AppState.submissionStatusBar != null) {
            AppState.submissionStatusBar.attachResendListener(this);
        }
    }
}
