/*
 * Entry screen with two buttons that each open another screen, plus a progress area that can take
 * the buttons' place. onCreate looks up every view and wires the buttons. setStatusText and
 * showProgress use those fields, so they only work after onCreate has run. After any showProgress
 * call, exactly one of the two containers is visible.
 */
package com.evtetia.groupup.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtetia.groupup.R;
import com.evtetia.groupup.ui.base.RxActivity;

/**
 * First screen for a logged-out user: leads to LoginActivity or to the first sign-up step.
 * LoadContacts drives the status text and progress when it runs with a "TourActivity" tag.
 */
public class TourActivity extends RxActivity {

    // UI references.
    private Button loginButton;
    private Button signUpButton;
    private LinearLayout buttonsContainer;

    // Progress
    private LinearLayout progressContainer;
    private TextView statusTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour);

        buttonsContainer = (LinearLayout) findViewById(R.id.tour_buttons_container);
        loginButton = (Button) findViewById(R.id.tour_login_button);
        signUpButton = (Button) findViewById(R.id.tour_sign_up_button);
        progressContainer = (LinearLayout) findViewById(R.id.tour_progress_container);
        statusTextView = (TextView) findViewById(R.id.tour_status_text_view);

        // Each tap starts the next activity without finishing this one, so pressing back returns
        // here.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TourActivity.this, LoginActivity.class));
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TourActivity.this, SignUpGetInActivity.class));
            }
        });
    }

    /**
     * statusTextView is null until onCreate has found it, so an earlier call throws.
     */
    public void setStatusText(String text) {
        statusTextView.setText(text);
    }

    /**
     * Shows the progress and status text in place of the buttons.
     *
     * @param show whether or not to show the progress ui.
     */
    public void showProgress(final boolean show) {

        // GONE rather than INVISIBLE, so the hidden container takes no layout space.
        if (show) {
            progressContainer.setVisibility(View.VISIBLE);
            buttonsContainer.setVisibility(View.GONE);
        } else {
            progressContainer.setVisibility(View.GONE);
            buttonsContainer.setVisibility(View.VISIBLE);
        }
    }
}
