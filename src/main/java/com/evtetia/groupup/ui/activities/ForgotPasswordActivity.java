/*
 * Runs a two-step password reset screen. First the user enters an email to ask the server for a
 * reset code. Then the user enters that code and a new password typed twice to change the
 * password. Button clicks check the fields and show a Toast for the first rule that fails, while
 * text watchers on the four fields apply the same rules to enable or disable the next button. Both
 * server calls build a JSON body, show a progress overlay, hide the keyboard and handle the reply
 * on the main thread. A reply whose "result" is "ok" shows success, and a successful change also
 * closes the screen.
 */
package com.evtetia.groupup.ui.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evtetia.groupup.R;
import com.evtetia.groupup.ui.base.RxActivity;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.TypedJsonString;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * Full screen presentation of the forgot password view
 */
public class ForgotPasswordActivity extends RxActivity {

    // UI references.
    private EditText accountEmailEditText;
    /**
     * Asks the server to email a reset code for the address typed into accountEmailEditText.
     */
    private Button requestResetCodeButton;
    /**
     * The reset code, new password and repeated password are used only by the second step, which
     * nextButton submits.
     */
    private EditText resetCodeEditText;
    private EditText newPasswordEditText;
    private EditText repeatPasswordEditText;
    private Button nextButton;

    private EditText oneStepNewPassword;
    private EditText oneStepRepeatPassword;
    private Button oneStepNextButton;

    // Container Layout
    private LinearLayout passwordContainer;

    // Progress dialog
    private FrameLayout progressFrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_forgot_password);

        // Set up the reset form.
        progressFrameLayout = (FrameLayout) findViewById(R.id.forgot_password_progress_frame);
        accountEmailEditText = (EditText) findViewById(R.id.reset_password_email_edit_text);

        requestResetCodeButton = (Button) findViewById(R.id.reset_password_request_button);

        resetCodeEditText = (EditText) findViewById(R.id.reset_password_code_edit_text);
        newPasswordEditText = (EditText) findViewById(R.id.reset_password_new_edit_text);
        repeatPasswordEditText = (EditText) findViewById(R.id.reset_password_repeat_edit_text);

        nextButton = (Button) findViewById(R.id.reset_password_next_button);

        passwordContainer = (LinearLayout) findViewById(R.id.reset_password_pass_container);

        // Register the click listener for the request reset code button
        requestResetCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The text is read when the button is clicked, so it reflects whatever the user
                // typed last.
                String email = accountEmailEditText.getText().toString();

                // TODO: Add regex
                if (email.length() == 0 || !email.contains("@")) {
                    Toast.makeText(getBaseContext(), "Invalid email address. Please try again", Toast.LENGTH_SHORT).show();
                } else {
                    // Only an empty address or one without "@" is rejected, so "a@b" passes. A
                    // null redirect means the request body carries only the username.
                    requestPasswordReset(email, null);
                }
            }
        });

        // Register the click listener for the next button
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // All four fields are checked again at click time, in the order email, code,
                // length, match. Only the first failure is reported: a new password "abc" gives
                // the too-short message even if the repeat differs.
                String email = accountEmailEditText.getText().toString();
                String resetCode = resetCodeEditText.getText().toString();
                String passwordNew = newPasswordEditText.getText().toString();
                String passwordRepeat = repeatPasswordEditText.getText().toString();

                // TODO: Add regex
                if (email.length() == 0 || !email.contains("@")) {
                    Toast.makeText(getBaseContext(), "Invalid email address. Please try again", Toast.LENGTH_SHORT).show();
                } else if (resetCode.length() == 0) {
                    Toast.makeText(getBaseContext(), "Invalid Reset Code. Please try again", Toast.LENGTH_SHORT).show();
                } else if (passwordNew.length() < 6) {
                    // The minimum length is 6 characters: "abcde" fails and "abcdef" passes.
                    Toast.makeText(getBaseContext(), "Your new Password is too short. Please try again", Toast.LENGTH_SHORT).show();
                } else if (!passwordNew.equals(passwordRepeat)) {
                    // The comparison is exact and case-sensitive, so "Secret1" and "secret1" do
                    // not match.
                    Toast.makeText(getBaseContext(), "Passwords do not match. Please try again", Toast.LENGTH_SHORT).show();
                } else {
                    // The typed reset code is sent as-is; its format is not checked here.
                    changePasswordReset(email, passwordNew, resetCode);
                }
            }
        });

        // Each of the four watchers repeats the click handler's checks, so the button state is
        // right whichever field changed. A rule change must be made in all five places.
        newPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // All four fields are read directly rather than using s, because the rules need
                // every field and not only the one being edited.
                String email = accountEmailEditText.getText().toString();
                String resetCode = resetCodeEditText.getText().toString();
                String passwordNew = newPasswordEditText.getText().toString();
                String passwordRepeat = repeatPasswordEditText.getText().toString();

                // TODO: Add regex
                if (email.length() == 0 || !email.contains("@")) {
                    nextButton.setEnabled(false);
                } else if (resetCode.length() == 0) {
                    nextButton.setEnabled(false);
                } else if (passwordNew.length() < 6) {
                    nextButton.setEnabled(false);
                } else if (!passwordNew.equals(passwordRepeat)) {
                    nextButton.setEnabled(false);
                } else {
                    // The button is enabled only when every rule passes, for example "a@b", code
                    // "123456" and two equal six-character passwords.
                    nextButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // This watcher covers edits to the repeated password, which can turn a mismatch into a
        // match.
        repeatPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String email = accountEmailEditText.getText().toString();
                String resetCode = resetCodeEditText.getText().toString();
                String passwordNew = newPasswordEditText.getText().toString();
                String passwordRepeat = repeatPasswordEditText.getText().toString();

                // TODO: Add regex
                if (email.length() == 0 || !email.contains("@")) {
                    nextButton.setEnabled(false);
                } else if (resetCode.length() == 0) {
                    nextButton.setEnabled(false);
                } else if (passwordNew.length() < 6) {
                    nextButton.setEnabled(false);
                } else if (!passwordNew.equals(passwordRepeat)) {
                    nextButton.setEnabled(false);
                } else {
                    nextButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // This watcher covers edits to the reset code; clearing it disables the button again.
        resetCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String email = accountEmailEditText.getText().toString();
                String resetCode = resetCodeEditText.getText().toString();
                String passwordNew = newPasswordEditText.getText().toString();
                String passwordRepeat = repeatPasswordEditText.getText().toString();

                // TODO: Add regex
                if (email.length() == 0 || !email.contains("@")) {
                    nextButton.setEnabled(false);
                } else if (resetCode.length() == 0) {
                    nextButton.setEnabled(false);
                } else if (passwordNew.length() < 6) {
                    nextButton.setEnabled(false);
                } else if (!passwordNew.equals(passwordRepeat)) {
                    nextButton.setEnabled(false);
                } else {
                    nextButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // This watcher covers edits to the email, which the click handler and the request both
        // reuse.
        accountEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String email = accountEmailEditText.getText().toString();
                String resetCode = resetCodeEditText.getText().toString();
                String passwordNew = newPasswordEditText.getText().toString();
                String passwordRepeat = repeatPasswordEditText.getText().toString();

                // TODO: Add regex
                if (email.length() == 0 || !email.contains("@")) {
                    nextButton.setEnabled(false);
                } else if (resetCode.length() == 0) {
                    nextButton.setEnabled(false);
                } else if (passwordNew.length() < 6) {
                    nextButton.setEnabled(false);
                } else if (!passwordNew.equals(passwordRepeat)) {
                    nextButton.setEnabled(false);
                } else {
                    nextButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        oneStepNewPassword = (EditText) findViewById(R.id.one_step_password_new_edit_text);
        oneStepRepeatPassword = (EditText) findViewById(R.id.one_step_password_repeat_edit_text);

        oneStepNextButton = (Button) findViewById(R.id.one_step_next_button);

        // The action bar's Up arrow arrives as android.R.id.home in onOptionsItemSelected, which
        // closes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setLogo(getResources().getDrawable(
                R.drawable.ic_action_bar));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.forgot_password, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;
        switch (item.getItemId()) {
            // The Up arrow finishes the activity without sending any request.
            case android.R.id.home:
                this.finish();
                b = true;
                break;
            default:
                // Any other item is left to the default handling.
                b = super.onOptionsItemSelected(item);
        }
        return b;
    }

    /**
     * Shows or hides the progress UI
     *
     * @param show whether or not to show the progress ui.
     */
    public void showProgress(final boolean show) {

        if (show) {
            progressFrameLayout.setVisibility(View.VISIBLE);
        } else {
            // GONE also frees the overlay's layout space, unlike INVISIBLE.
            progressFrameLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hide the soft keyboard
     */
    private void hideKeyboard() {

        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);

        // Only hide if a view has focus
        View view = this.getCurrentFocus();

        // getCurrentFocus returns null when no view has focus, and a window token is needed to
        // hide the keyboard.
        if (view != null) {
            // HIDE_NOT_ALWAYS leaves the keyboard open if it was shown with SHOW_FORCED.
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Request a password reset email
     *
     * @param userName    a string representing the users email
     * @param redirectUrl an optional url sent along with the request
     */
    private void requestPasswordReset(String userName, @Nullable String redirectUrl) {

        // The overlay stays visible until onError runs or a reply's "result" has been handled.
        showProgress(true);
        hideKeyboard();

        JSONObject request = new JSONObject();

        try {
            request.put("username", userName);
            // "url" is added only when the redirect is non-null and non-empty. The only caller
            // here passes null.
            if (redirectUrl != null && redirectUrl.length() != 0) {
                request.put("url", redirectUrl);
            }
        } catch (JSONException e) {
            // If a put fails, the body is still sent with whatever was added before the failure.
            e.printStackTrace();
        }

        Api api = ApiUtil.getApi(getApplicationContext());
        // observeOn moves the callbacks to the main thread, so they can change views and show
        // Toasts.
        Subscription subscription = api.requestPasswordReset(new TypedJsonString(request.toString()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable t) {
                        // A network or HTTP failure is logged, reported with a Toast, and the
                        // overlay is hidden.
                        Timber.e(t, t.getMessage());
                        Toast.makeText(getApplicationContext(), "Reset Code couldn't be sent. Please try again", Toast.LENGTH_SHORT).show();
                        showProgress(false);
                    }

                    @Override
                    public void onNext(Response response) {
                        // A null response is ignored.
                        if (response != null) {
                            JSONObject jsonResponse = null;

                            try {
                                // The body text from ApiUtil.toString must parse as a JSON object
                                // to go on.
                                jsonResponse = new JSONObject(ApiUtil.toString(response));
                                Timber.d("Reset Password Response: %s", response.toString());
                            } catch (JSONException e) {
                                // Illegal response from the server
                                e.printStackTrace();
                                return;
                            }

                            try {
                                // getString throws on a missing key, so a reply needs both
                                // "message" and "result" to reach a Toast.
                                String message = jsonResponse.getString("message");

                                if (jsonResponse.getString("result").equals("ok")) {
                                    Toast.makeText(getApplicationContext(), "Reset Code sent successfully. Please check your email inbox", Toast.LENGTH_SHORT).show();
                                } else {
                                    // The server's message is shown with its first letter
                                    // upper-cased: "user not found" becomes "User not found.
                                    // Please try again".
                                    Toast.makeText(getApplicationContext(), message.substring(0, 1).toUpperCase() + message.substring(1) + ". Please try again", Toast.LENGTH_SHORT).show();
                                }

                                showProgress(false);

                            } catch (JSONException ignored) {
                            }
                        }
                    }
                });

        // The subscription is handed to the base class through addSubscription.
        addSubscription(subscription);
    }


    /**
     * Change a users password through the reset flow
     *
     * @param userName  a string representing the users email
     * @param password  a string representing the users new password
     * @param resetCode a string representing the reset_code, received in email
     */
    private void changePasswordReset(String userName, String password, String resetCode) {

        // The flow matches requestPasswordReset: overlay on, keyboard off, then a JSON request.
        showProgress(true);
        hideKeyboard();

        JSONObject request = new JSONObject();

        try {
            request.put("username", userName);
            request.put("password", password);
            // The code from the email is sent under the key "reset_token".
            request.put("reset_token", resetCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Api api = ApiUtil.getApi(getApplicationContext());
        Subscription subscription = api.changePasswordReset(new TypedJsonString(request.toString()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable t) {
                        Timber.e(t, t.getMessage());
                        // On failure the screen stays open so the user can correct the fields and
                        // retry.
                        Toast.makeText(getApplicationContext(), "Your Password couldn't be changed. Please try again", Toast.LENGTH_SHORT).show();
                        showProgress(false);
                    }

                    @Override
                    public void onNext(Response response) {
                        if (response != null) {

                            JSONObject jsonResponse = null;

                            try {
                                jsonResponse = new JSONObject(ApiUtil.toString(response));
                                Timber.d("Reset Password Response: %s", response.toString());
                            } catch (JSONException e) {
                                // Illegal response from the server
                                e.printStackTrace();
                                return;
                            }

                            try {
                                String message = jsonResponse.getString("message");

                                // Only an exact "ok" result counts as success; any other value
                                // shows the server's message.
                                if (jsonResponse.getString("result").equals("ok")) {
                                    Toast.makeText(getApplicationContext(), "Password changed successfully", Toast.LENGTH_SHORT).show();
                                    // On success the activity finishes and returns to the previous
                                    // screen.
                                    finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), message.substring(0, 1).toUpperCase() + message.substring(1) + ". Please try again", Toast.LENGTH_SHORT).show();
                                }

                                showProgress(false);

                            } catch (JSONException ignored) {
                            }
                        }
                    }
                });

        // The subscription is handed to the base class through addSubscription, as in
        // requestPasswordReset.
        addSubscription(subscription);
    }
}
