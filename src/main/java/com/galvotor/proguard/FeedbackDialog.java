/*
 * Non-cancelable feedback form that collects content, name and email and carries the star value
 * given as scale. onCreate binds the views from the layout and highlights the end of the
 * description text. It then wires the close and send buttons to CloseClickListener and
 * SubmitClickListener, which read this dialog's public fields and context.
 */
package com.galvotor.proguard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvotor.common.tough.R;

public class FeedbackDialog extends Dialog {
	public EditText contentInput;
	public EditText nameInput;
	public EditText emailInput;
	public ImageView closeButton;
	public TextView descriptionText;
	public Button sendButton;

	/**
	 * Star rating from the caller; SubmitClickListener sends it as starNum.
	 */
	public float scale;
	public Context context;

	public FeedbackDialog(Context context_p, float scale) {
		super(context_p, R.style.Dialog);

		this.scale = scale;
		this.context = context_p;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_dialog);
		this.contentInput = findViewById(R.id.edit_content);
		this.nameInput = findViewById(R.id.edit_name);
		this.emailInput = findViewById(R.id.edit_email);
		this.closeButton = findViewById(R.id.img_close);
		this.descriptionText = findViewById(R.id.tv_des);
		this.sendButton = findViewById(R.id.btn_send);

		String fullText = this.descriptionText.getText().toString();
		SpannableString spannableString = new SpannableString(fullText);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#00bfff"));
		// Colors the last eight characters, so the description text must have at least eight
		// characters or setSpan throws.
		spannableString.setSpan(colorSpan, fullText.length() - 8, fullText.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		this.descriptionText.setText(spannableString);

		this.closeButton.setOnClickListener(new CloseClickListener(this));
		this.sendButton.setOnClickListener(new SubmitClickListener(this));
		// With both flags off, back presses and outside taps are ignored, so the form is closed
		// through its buttons.
		setCanceledOnTouchOutside(false);
		setCancelable(false);
	}
}
