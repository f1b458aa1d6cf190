/*
 * Close-button handler for FeedbackDialog: it reports an "rr_close" rater event, then dismisses
 * the dialog.
 */
package com.galvotor.proguard;

import android.view.View;

public class CloseClickListener implements android.view.View.OnClickListener {
	public final FeedbackDialog dialog;

	public CloseClickListener(FeedbackDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		EventReporter.reportRaterFeedback(this.dialog.context, "rr_close");
		this.dialog.dismiss();
	}
}
