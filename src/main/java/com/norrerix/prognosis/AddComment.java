/*
 * Lets a signed-in user write a comment on a case and save it, with sign-in through Facebook or
 * Google Plus single sign-on on the same screen. Each login button picks a SingleSignOnService.
 * The service reports back through authenticationStarted, loginFailed and userLoggedIn, which
 * toggle the progress and login masks and enable the text field. The service's name is saved in
 * the instance state so an activity result that arrives after recreation still reaches it. Add
 * runs CaseManager.addComment on a worker thread, and every path out of the screen goes through
 * finishWithResult with one of the three result codes.
 */
package com.norrerix.prognosis;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.norrerix.helper.CaseManager;
import com.norrerix.helper.ResultsSyncHelper;
import com.norrerix.helper.ui.LayoutHelper;
import com.norrerix.singlesignon.SingleSignOn;
import com.norrerix.singlesignon.SingleSignOnDelegate;
import com.norrerix.singlesignon.SingleSignOnService;
import com.norrerix.singlesignon.SingleSignOnServiceFacebook;
import com.norrerix.singlesignon.SingleSignOnServiceGooglePlus;

import org.json.JSONObject;

public class AddComment extends Activity implements SingleSignOnDelegate {

    /**
     * Result codes handed to setResult: success when CaseManager.addComment returns true, failed
     * when it returns false or anything throws, and canceled from the cancel button.
     */
    public static final int COMMENT_ADD_SUCCESS = 0;
    public static final int COMMENT_ADD_FAILED = 1;
    public static final int COMMENT_ADD_CANCELED = 2;

    /**
     * Set by the last login button or rebuilt in onCreate from the saved name; read by
     * onActivityResult and onSaveInstanceState.
     */
    private SingleSignOnService service;
    private EditText commentText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only phones are locked to portrait, so on tablets a rotation recreates the activity and
        // the saved service name is what carries a sign-in across it.
        if (!LayoutHelper.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_add_comment);

        commentText = (EditText) findViewById(R.id.commentText);
        // A sign-in started before the screen was recreated gets its service back for the result.
        if (savedInstanceState != null && savedInstanceState.getString("service") != null) {
            service = SingleSignOn.getSharedInstace().startLogin(this, savedInstanceState.getString("service"));
        }
        // An existing session unlocks the editor at once; otherwise the layout's initial state
        // stays until userLoggedIn runs.
        if (ResultsSyncHelper.getSharedInstace().isAuthenticated()) {
            findViewById(R.id.loginMask).setVisibility(View.GONE);
            commentText.setEnabled(true);
        }

        ImageButton facebookButton = (ImageButton) findViewById(R.id.facebookButton);
        facebookButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                loginFacebook();
            }
        });

        ImageButton googleButton = (ImageButton) findViewById(R.id.googleButton);
        googleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                loginGooglePlus();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(COMMENT_ADD_CANCELED);
            }
        });

        Button addButton = (Button) findViewById(R.id.addButton);
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add does nothing unless the user is signed in and the text is non-blank after
                // trimming, so input of "   " trims to length 0 and is ignored without feedback.
                if (ResultsSyncHelper.getSharedInstace().isAuthenticated()
                    && commentText.getText().toString().trim().length() > 0)
                {
                    addComment();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to the service chosen by the last login button, kept across
        // recreation; if no login was started, service is still null and this line throws.
        service.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("service", SingleSignOn.getName(service));
    }

    private void loginFacebook() {
        service = SingleSignOn.getSharedInstace().startLogin(this, SingleSignOnServiceFacebook.getName());
        // startLogin chooses the service and startAuthentication begins its flow, which later
        // calls this activity back as the delegate.
        service.startAuthentication();
    }

    private void loginGooglePlus() {
        service = SingleSignOn.getSharedInstace().startLogin(this, SingleSignOnServiceGooglePlus.getName());
        service.startAuthentication();
    }

    public void authenticationStarted() {
        findViewById(R.id.progressMask).setVisibility(View.VISIBLE);
    }

    public void loginFailed() {
        View progressMask = findViewById(R.id.progressMask);
        View loginMask = findViewById(R.id.loginMask);

        progressMask.setVisibility(View.GONE);
        loginMask.setVisibility(View.VISIBLE);
    }

    public void userLoggedIn(JSONObject authInfo, JSONObject normalizedUser, JSONObject rawUser) {
        View progressMask = findViewById(R.id.progressMask);
        View loginMask = findViewById(R.id.loginMask);

        progressMask.setVisibility(View.GONE);
        loginMask.setVisibility(View.GONE);
        commentText.setEnabled(true);
        
        // The sync runs off the UI thread with true passed in; exceptions are only printed, so the
        // screen is not told if it fails.
        new Thread(new Runnable() {

			@Override
			public void run() {
				try {
		             ResultsSyncHelper.getSharedInstace().syncResults(true);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
        }).start();
    }
    
    /**
     * Add a comment to the current case using worker thread to not block the UI
     */
    private void addComment() {
    	// The progress mask is not hidden again because each outcome of the worker ends the
    	// activity.
    	findViewById(R.id.progressMask).setVisibility(View.VISIBLE);
    	new Thread(new Runnable() {
    		
			@Override
			public void run() {
				try {
					// The "filename" extra selects the case file; a missing extras bundle throws
					// here and ends in COMMENT_ADD_FAILED through the catch.
					String filename = getIntent().getExtras().getString("filename");
					CaseManager caseManager = new CaseManager(AddComment.this, filename);
					boolean success = caseManager.addComment(commentText.getText().toString());
					if (success) {
						finishWithResult(COMMENT_ADD_SUCCESS);
					} else {
						finishWithResult(COMMENT_ADD_FAILED);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					finishWithResult(COMMENT_ADD_FAILED);
				}
			}
		}).start();
    }
    
    /**
     * Finish activity when we are in a background thread
     * @param result result code to return
     */
    private void finishWithResult(final int result) {
    	// setResult and finish are posted to the UI thread so the worker thread can call this;
    	// from the cancel button it is already on the UI thread and runs directly.
    	runOnUiThread(new Runnable() {
    		
			@Override
			public void run() {
				setResult(result);
				finish();
			}
		});
    }
}
