/*
 * Shows a title and a scrollable body, both taken from the launching intent's extras, and closes
 * on the Close button. When the extras also hold an exception under "exception", its description
 * and every stack frame are appended to the body, and the email button is made visible. That
 * button sends the current title and the full body to a fixed address through an app chooser.
 */
package com.norrerix.prognosis;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norrerix.helper.ui.LayoutHelper;

public class ShowTextMessage extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!LayoutHelper.isTablet(this))
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_show_text_message);
		
		Bundle extras = getIntent().getExtras();

		final TextView topText = (TextView)findViewById(R.id.topText);
		topText.setText(extras.getString("title"));
		final TextView contentText = (TextView)findViewById(R.id.contentText);
		contentText.setText(extras.getString("text"));
		
		// Lets the body scroll inside its own view, which long appended stack traces need.
		contentText.setMovementMethod(new ScrollingMovementMethod());

		final Button emailButton = (Button)findViewById(R.id.emailButton);
		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent emailIntent = new Intent(Intent.ACTION_SEND);

				emailIntent.setType("text/plain");
				// Subject and text are read when the button is clicked, not when the screen is
				// built, so the email includes the stack trace appended further down.
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, topText.getText());
				emailIntent.putExtra(Intent.EXTRA_TEXT, contentText.getText());
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.mj_email_address)});

						    
				startActivity(Intent.createChooser(emailIntent, getString(R.string.email_error)));	
			}
		});
		
		
		
		Button closeButton = (Button)findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowTextMessage.this.finish();
			}
		});
		
		if (getIntent().getExtras().containsKey("exception")) {
			// A blank line separates the passed text from the trace, and each frame then takes its
			// own CRLF-terminated line.
			contentText.append("\r\n\r\n");

			Exception e = (Exception)extras.get("exception");
			
			contentText.append(e.toString() + "\r\n");

			StackTraceElement[] errors = e.getStackTrace();
			for (int i = 0; i < errors.length; i++) {
				contentText.append(errors[i].toString() + "\r\n");
			}
			emailButton.setVisibility(Button.VISIBLE);

		}
	}
}
