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
import com.evtetia.groupup.ui.base.RxActivity;
import com.evtetia.groupup.utils.ContactUtil;

/**
 * First sign-up step: e-mail and password, handed to SignUpInfoActivity. SignupSMSActivity comes
 * back here with LOAD_CONTACTS once the account is stored, and the contacts load tagged
 * "SignUpGetInActivity" then starts GroupUpMain.
 */
public class SignUpGetInActivity extends RxActivity {

    /**
     * Intent extra: run the contacts load, the last step of sign-up.
     */
    public static final String LOAD_CONTACTS = "load_contacts";

    // UI references.
    private EditText emailEditText;
    private EditText passwordEditText;
    private Button nextButton;

    // Progress; the text is set by LoadContacts.
    private FrameLayout progressFrameLayout;
    public TextView progressTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_get_in);

        emailEditText = (EditText) findViewById(R.id.sign_up_email_edit_text);
        passwordEditText = (EditText) findViewById(R.id.sign_up_password_edit_text);
        nextButton = (Button) findViewById(R.id.sign_up_next_button);
        progressFrameLayout = (FrameLayout) findViewById(R.id.sign_up_progress_frame);
        progressTextView = (TextView) findViewById(R.id.sign_up_progress_text_view);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String email = emailEditText.getText().toString();
                String password = passwordEditText.getText().toString();

                if (email.length() == 0 || !email.contains("@")) {
                    Toast.makeText(getBaseContext(), "Invalid email address. Please try again", Toast.LENGTH_SHORT).show();
                } else if (password.length() < 6) {
                    Toast.makeText(getBaseContext(), "Your Password is too short. Please try again", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(SignUpGetInActivity.this, SignUpInfoActivity.class);
                    intent.putExtra("emailGlobal", email);
                    intent.putExtra("passwordGlobal", password);
                    startActivity(intent);
                }
            }
        });

        if (savedInstanceState == null) {
            loadContacts(getIntent());
        } else if (getIntent().getBooleanExtra(LOAD_CONTACTS, false)) {
            // The load started before the re-creation is still running; only its overlay is shown.
            progressFrameLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        loadContacts(intent);
    }

    private void loadContacts(Intent intent) {
        if (intent.getBooleanExtra(LOAD_CONTACTS, false)) {
            progressFrameLayout.setVisibility(View.VISIBLE);
            ContactUtil.getInstance().uploadContacts(this, "SignUpGetInActivity");
        }
    }
}
