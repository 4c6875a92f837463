/*
 * Section header row for the feedback list. It inflates a header layout into itself and wraps its
 * single text view. setContent then fills that view with either a localized label or a bold label
 * followed by a plain value, depending on the feedback type.
 */
package feedback.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config2.LocalizationUtils;

import com.cynovia.sitibv.retailsitemanager.R;

import app.views.ViewFinder2;

public class FeedbackRowView extends LinearLayout {

	private TextView headerView;
	Context context;

	public FeedbackRowView(Context context) {
		super(context);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.service_level_2_header_item,
				this);
		bindViews();

	}

	private void bindViews() {

		ViewFinder2 viewFinder = new ViewFinder2(context);

		headerView = (TextView) findViewById(R.id.sl2_item_header);

		
		if (headerView != null) {
			headerView = viewFinder.wrapTextView(headerView);
		}

	}

	/**
	 * A non-zero feedbackType uses header2 as the key into the "values" config and ignores header1
	 * and headerValue1. Type 0 ignores header2.
	 */
	public void setContent(String header1, String headerValue1, String header2, int feedbackType) {

		if (feedbackType != 0) {
			headerView = new ViewFinder2(context).wrapTextView(headerView);
			String text = LocalizationUtils.getConfigValue(context, "values",
					header2);
			headerView.setText(text);
			headerView.setVisibility(View.VISIBLE);

		} else{
		String bold = header1 + " ";
		String normal = bold;
		normal += headerValue1;
		StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD); // Span
																		// to
																		// make
																		// text
																		// bold
		StyleSpan nss = new StyleSpan(android.graphics.Typeface.NORMAL);

		// Trace: header1 "Bank" and headerValue1 "42" build "Bank 42". The bold span covers 0 to
		// 5, which is "Bank " with its trailing space, and the normal span covers 5 to 7.
		SpannableStringBuilder string = new SpannableStringBuilder(normal);
		string.setSpan(bss, 0, bold.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		string.setSpan(nss, bold.length(), normal.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		headerView.setText(string);
		headerView.setVisibility(View.VISIBLE);
		}
	}
}
