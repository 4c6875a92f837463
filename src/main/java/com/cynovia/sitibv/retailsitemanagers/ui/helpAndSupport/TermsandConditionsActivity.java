/*
 * Shows localized terms and conditions read from a JSON asset, makes every link open in a custom
 * tab, and records acceptance. onCreate sets the layout, then loadContent binds the views and
 * fills the title from the asset's "section" field and the body from its HTML "content" field.
 * When the body text is set, LinkifyTransformation keeps the HTML anchors, adds links for bare web
 * addresses and swaps each URLSpan for an ExternalLinkSpan. Close returns to login; accept stores
 * the flag, opens home and replays any pending push intent.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.helpAndSupport;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.TransformationMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynovia.sitibv.retailsitemanager.R;
import com.cynovia.sitibv.retailsitemanagers.ui.PushNotificationHandlerActivity;

import app.config.PreferenceStore;
import app.core.AppState;
import app.config2.LocalizationUtils;
import app.views.ButtonFinder;
import app.views.ViewFinder;
import androidx.browser.customtabs.CustomTabsIntent;
import app.storage.AssetReader;
import app.navigation.Navigator;

import org.json.JSONObject;

public class TermsandConditionsActivity extends Activity implements View.OnClickListener {
	TextView titleView, contentView;
	ImageView closeButton;
	Button acceptButton;

	private void loadContent() {
		ViewFinder finder = new ViewFinder(this, this);
		titleView = finder.findTitleView(R.id.termsAndConditionsTitle);
		contentView = finder.findTextView(R.id.termsAndConditionsContent);
		// The transformation is installed before setText so it applies to the HTML text;
		// LinkMovementMethod is what routes taps to the spans' onClick.
		contentView.setTransformationMethod(new LinkifyTransformation());
		contentView.setMovementMethod(LinkMovementMethod.getInstance());
		closeButton = (ImageView) findViewById(R.id.clossButton);
		closeButton.setOnClickListener(this);

		ButtonFinder buttoFinder = new ButtonFinder(this, this);
		acceptButton = buttoFinder.findButton(R.id.acceptButton);
		acceptButton.setText(LocalizationUtils.getTranslatedString(this, "login", "accept"));
		acceptButton.setOnClickListener(this);
		String assetPath = LocalizationUtils.buildFileName(this, "tc",
				".json");
		// If reading or parsing the asset throws, the trace is printed and both views keep their
		// layout text; the buttons stay wired either way.
		JSONObject dataObject = new JSONObject();
		try {

			String data = AssetReader.readAsset(this, assetPath);
			dataObject = new JSONObject(data);
			titleView.setText(dataObject.getString("section"));
			// Html.fromHtml turns anchor tags into URLSpans, which the transformation later
			// converts.
			contentView.setText(Html.fromHtml(dataObject.getString("content")
					.toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_termsand_conditions);

		loadContent();

	}

	@Override
	public void onClick(View v) {
		if (v == closeButton) {
			try {
				// finish only runs if openLogin returns without throwing, so a failed navigation
				// leaves this screen open.
				Navigator.getInstance().openLogin(this, "T_and_C");
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (v == acceptButton) {
			// The acceptance flag is stored before any navigation starts.
			PreferenceStore.getInstance().setTcAccepted(true, this);
			Navigator.getInstance().openHomeScreen(this);
			// A push tapped while logged out is handled with the home (its handler clears it).
			if (AppState.pendingPushIntent != null) {
				// The pending intent is copied and its target replaced, so its action and extras
				// reach PushNotificationHandlerActivity, started after home so it lands on top.
				startActivity(new Intent(AppState.pendingPushIntent).setClass(this, PushNotificationHandlerActivity.class));
			}
			finish();
		}
	}

	/* Replaces the linkified URL spans with spans that open in a custom tab */
	public class LinkifyTransformation implements TransformationMethod {
		@Override
		public void onFocusChanged(View view, CharSequence sourceText,
				boolean focused, int direction, Rect previouslyFocusedRect) {
			// does nothing
		}

		@Override
		public CharSequence getTransformation(CharSequence charSequence, View view) {
			// Views that are not TextViews get the source text back unchanged.
			if (view instanceof TextView) {
				TextView textView = (TextView) view;
				// Linkify drops URLSpans already in the text, so the anchors from the HTML are
				// recorded first and put back afterwards.
				CharSequence current = textView.getText();
				// Anchors are read from the view's current text rather than from the charSequence
				// parameter.
				URLSpan[] anchors = current instanceof Spanned
						? ((Spanned) current).getSpans(0, current.length(), URLSpan.class) : new URLSpan[0];
				int[] anchorStarts = new int[anchors.length];
				int[] anchorEnds = new int[anchors.length];
				for (int i = 0; i < anchors.length; i++) {
					anchorStarts[i] = ((Spanned) current).getSpanStart(anchors[i]);
					anchorEnds[i] = ((Spanned) current).getSpanEnd(anchors[i]);
				}
				Linkify.addLinks(textView, Linkify.WEB_URLS);
				if (textView.getText() == null
						|| !(textView.getText() instanceof Spannable)) {
					// If the view's text is not Spannable after linkifying, the input is returned
					// and no link is converted.
					return charSequence;
				}

				Spannable text = (Spannable) textView.getText();
				for (int i = 0; i < anchors.length; i++) {
					// The recorded offsets still fit because linkifying only adds spans and leaves
					// the characters alone.
					text.setSpan(anchors[i], anchorStarts[i], anchorEnds[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				URLSpan spans[] = text.getSpans(0, textView.length(), URLSpan.class);

				// The array is a snapshot, so the ExternalLinkSpans added inside the loop are not
				// visited again.
				for (int i = spans.length - 1; i >= 0; i--) {
					URLSpan span = spans[i];

					int start = text.getSpanStart(span);
					int end = text.getSpanEnd(span);

					String url = span.getURL();

					text.removeSpan(span);
					text.setSpan(new ExternalLinkSpan(url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				// The view's own spannable text, now holding only ExternalLinkSpans, becomes the
				// displayed text.
				charSequence = text;
			}

			return charSequence;
		}
	}

	/**
	 * URLSpan whose click opens its URL in a custom tab instead of the default view intent.
	 */
	public class ExternalLinkSpan extends URLSpan {
		public ExternalLinkSpan(String url) {
			super(url);
		}

		@TargetApi(Build.VERSION_CODES.M)
		private int resolveColor(int colorRes, View v) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				return v.getContext().getColor(colorRes);
			} else {
				return v.getResources().getColor(colorRes);
			}
		}

		@Override
		public void onClick(View widget) {
			String url = getURL();

			CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
			builder.setToolbarColor(resolveColor(R.color.appHeaderColor, widget));
			CustomTabsIntent customTabsLauncher = builder.build();

			// setFlags replaces any existing flags, so it must come before addFlags or CLEAR_TOP
			// would be wiped.
			customTabsLauncher.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			customTabsLauncher.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			Uri uri = Uri.parse(url);
			// The enclosing activity is the launch context, not the clicked widget's context.
			customTabsLauncher.launchUrl(TermsandConditionsActivity.this, uri);
		}
	}
}
