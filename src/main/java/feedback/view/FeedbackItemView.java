/*
 * Renders one feedback record as a list row. The constructor inflates a layout into this
 * LinearLayout, and bindViews then finds and wraps its views. bind fills them from a
 * FeedbackEntity: it picks the secondary line by feedback type, chooses a status icon, localizes
 * the root-cause text with a fallback, and writes a labelled creation date. Click listeners go to
 * the inner content layout, and the last bound entity stays available through getmFeedback.
 */
package feedback.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config2.LocalizationUtils;
import app.core.AppUtils;

import app.feedback.model.FeedbackEntity;

import com.cynovia.sitibv.retailsitemanager.R;

import app.views.ViewFinder2;

public class FeedbackItemView extends LinearLayout {

	// Current feedback that is shown
	private FeedbackEntity feedback;

	private TextView headerView;
	public LinearLayout contentLayout;
	private TextView minorContentView;
	//Feedback Decription
	private TextView descriptionView;
	//Feedback Creation date
	private TextView createdDateView;

	private Context context;

	// Status indicator
	private ImageView imageView;

	public FeedbackItemView(Activity context) {
		super(context);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.service_level_2_item,
				this);
		bindViews();

	}

	/**
	 * Each text view is passed to wrapTextView only when the layout contains it. The image view is
	 * stored without that check, and bind uses every view without null checks, so the layout must
	 * provide them all.
	 */
	private void bindViews() {
		ViewFinder2 viewFinder = new ViewFinder2(context);
		headerView = (TextView) findViewById(R.id.sl2_item_header);

		if (headerView != null) {
			viewFinder.wrapTextView(headerView);
		}
		contentLayout = (LinearLayout) findViewById(R.id.sl2_item_content_layout);

		descriptionView = (TextView) findViewById(R.id.sl2_description_textview);
		if (descriptionView != null) {
			viewFinder.wrapTextView(descriptionView);
		}
		
		minorContentView = (TextView) findViewById(R.id.sl2_minor_content_textview);
		if (minorContentView != null) {
			viewFinder.wrapTextView(minorContentView);
		}
		
		createdDateView = (TextView) findViewById(R.id.sl2_created_date);
		if (createdDateView != null) {
			viewFinder.wrapTextView(createdDateView);
		}
		
		imageView = (ImageView) findViewById(R.id.open_fb_image);

	}

	/**
	 * A feedbackType of 0 shows the type label localized through the "values" config. Any other
	 * value shows the bank id and name joined by a space, so id 12 with name "North" gives "12
	 * North".
	 */
	public void bind(FeedbackEntity feedback, int feedbackType) {
		this.feedback = feedback;
		if (feedbackType != 0) {
			minorContentView.setText(feedback.bankId + " " + feedback.bankName);
		} else {
			String minorTextViewFeedbackType = LocalizationUtils.getConfigValue(
					context, "values", feedback.typeId);
			minorContentView.setText(minorTextViewFeedbackType);
		}

		// Indicator state:
		if (this.feedback.status.equalsIgnoreCase("open")) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageDrawable(this.getResources().getDrawable(
					R.drawable.exclamation_grey));
		} else if (this.feedback.status.equalsIgnoreCase("RETAIL")){
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageDrawable(this.getResources().getDrawable(
					R.drawable.exclamation));
		}else{
			imageView.setVisibility(View.INVISIBLE);
		}

		// Feedback Description
		String feedbackText = feedback.rootCause;

		// A null or empty root cause uses the no-description string. Otherwise the root cause is
		// the key looked up in the "values" config to get its displayed text.
		if (feedbackText == null || feedbackText.equals("")) {
			feedbackText = LocalizationUtils.getOthersString(context,
					"no_feedback_description");
			
		} else {
			feedbackText = LocalizationUtils.getConfigValue(context, "values",
					feedback.rootCause);
		}

		descriptionView.setText(feedbackText);

		// Feedback CreationDate
		String feedbackDate = AppUtils.formatDateOptionalTime(feedback.creationDate, false);
		// Slashes in the formatted date become dashes, so a value shaped like a/b/c is shown as
		// a-b-c after the localized "created" label.
		feedbackDate = feedbackDate.replace("/", "-");
		createdDateView.setText(LocalizationUtils.getOthersString(context, "label_created") + " " + feedbackDate);
	}

	public FeedbackEntity getmFeedback() {
		return feedback;
	}
	
	/**
	 * Clicks attach to contentLayout rather than to the whole row. bindViews must have found that
	 * layout before any caller sets a listener.
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		contentLayout.setOnClickListener(listener);
	}
}
