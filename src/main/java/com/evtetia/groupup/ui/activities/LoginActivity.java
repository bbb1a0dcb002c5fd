/*
 * Checks the typed e-mail and password, starts a LoginTask with them, and opens password recovery
 * on request. The task receives this activity as its first argument, and setStatusText and
 * showProgress are public so code outside the class that holds this screen can update its status
 * line and progress overlay.
 */
package com.evtetia.groupup.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evtetia.groupup.R;
import com.evtetia.groupup.tasks.LoginTask;
import com.evtetia.groupup.ui.base.RxActivity;

/**
 * E-mail login. LoginTask stores the user and hands on to the contacts load, which updates this
 * screen's status text and starts GroupUpMain when done.
 */
public class LoginActivity extends RxActivity {

    // UI references.
    private EditText emailEditText;
    private EditText passwordEditText;
    private Button loginButton;
    private Button forgotPasswordButton;

    // Progress
    private FrameLayout progressFrameLayout;
    private TextView statusTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        emailEditText = (EditText) findViewById(R.id.login_email_edit_text);
        passwordEditText = (EditText) findViewById(R.id.login_password_edit_text);
        loginButton = (Button) findViewById(R.id.login_button);
        forgotPasswordButton = (Button) findViewById(R.id.login_forgot_password_button);
        progressFrameLayout = (FrameLayout) findViewById(R.id.login_progress_frame);
        statusTextView = (TextView) findViewById(R.id.login_status_text_view);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String email = emailEditText.getText().toString();
                String password = passwordEditText.getText().toString();

                // The check is loose: "bob" is rejected, but "bob@" or "@x" pass because any text
                // containing '@' is accepted.
                if (email.length() == 0 || !email.contains("@")) {
                    Toast.makeText(getBaseContext(), "Invalid email address. Please try again", Toast.LENGTH_SHORT).show();
                } else if (password.length() == 0) {
                    Toast.makeText(getBaseContext(), "Please enter your Password", Toast.LENGTH_SHORT).show();
                } else {
                    // A new task is created on every click, since a task instance can only be
                    // executed once. The activity itself goes first so the task has a reference to
                    // this screen.
                    new LoginTask().execute(LoginActivity.this, email, password, -1);
                }
            }
        });

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
            }
        });
    }

    public void setStatusText(String text) {
        statusTextView.setText(text);
    }

    /**
     * Shows or hides the progress UI
     *
     * @param show whether or not to show the progress ui.
     */
    public void showProgress(final boolean show) {

        // GONE rather than INVISIBLE also frees the overlay's layout space while it is hidden.
        if (show) {
            progressFrameLayout.setVisibility(View.VISIBLE);
        } else {
            progressFrameLayout.setVisibility(View.GONE);
        }
    }
}
