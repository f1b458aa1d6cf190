/*
 * Send-button handler for FeedbackDialog: it checks the feedback text, then reports it with name,
 * email and star value and closes the dialog.
 */
package com.galvotor.proguard;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SubmitClickListener implements android.view.View.OnClickListener {
	public final FeedbackDialog dialog;

	public SubmitClickListener(FeedbackDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		FeedbackDialog dialog = this.dialog;
		String feedback = dialog.contentInput.getText().toString();
		try {
			// Encoded before the emptiness check, which still works because encoding keeps empty
			// text empty; only the content is encoded, not name or email.
			feedback = URLEncoder.encode(feedback, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(feedback)) {
			// Duration 0 is Toast.LENGTH_SHORT, and the dialog stays open for another try.
			Toast.makeText(dialog.context, "Please fill in the feedback ！", 0)
					.show();
		} else {
			RaterFeedback raterFeedback = new RaterFeedback();
			raterFeedback.content = feedback;
			raterFeedback.name = dialog.nameInput.getText().toString();
			raterFeedback.email = dialog.emailInput.getText().toString();
			raterFeedback.starNum = dialog.scale;

			EventReporter.reportFeedback(this.dialog.context, raterFeedback);
			dialog.dismiss();
		}
	}
}
