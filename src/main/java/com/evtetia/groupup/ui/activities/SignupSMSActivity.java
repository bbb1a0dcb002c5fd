package com.evtetia.groupup.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evtetia.groupup.R;
import com.evtetia.groupup.db.contracts.LoginContract;
import com.evtetia.groupup.ui.base.RxActivity;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * Last sign-up step: the phone number gets a code by SMS, and the code is sent back to verify
 * it. SignUpInfoActivity has already created the account and logged in, and passes the account in
 * the extras. Once verified, the user is stored and SignUpGetInActivity runs the contacts load
 * that ends in GroupUpMain.
 */
public class SignupSMSActivity extends RxActivity {

    // UI references.
    private EditText phoneEditText;
    private Button requestCodeButton;
    private LinearLayout codeContainer;
    private EditText codeEditText;
    private Button verifyButton;

    // Progress dialog
    private FrameLayout progressFrameLayout;

    // Account from SignUpInfoActivity
    private String emailGlobal;
    private String fcToken;
    private String fbId;
    private int userId;
    private String accessToken;
    private String nameGlobal;
    private String lastnameGlobal;
    private String genderGlobal;
    private String birthdayGlobal;

    // The number the code was sent to, as typed and as digits only.
    private String formattedPhone;
    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_sms);

        Bundle data = getIntent().getExtras();
        emailGlobal = data.getString("emailGlobal");
        fcToken = data.getString("fc_token");
        fbId = data.getString("fbid", "");
        userId = data.getInt("userId");
        accessToken = data.getString("access_token");
        nameGlobal = data.getString("nameGlobal");
        lastnameGlobal = data.getString("lastnameGlobal");
        genderGlobal = data.getString("genderGlobal");
        birthdayGlobal = data.getString("birthdayGlobal");

        phoneEditText = (EditText) findViewById(R.id.sms_phone_edit_text);
        requestCodeButton = (Button) findViewById(R.id.sms_request_button);
        codeContainer = (LinearLayout) findViewById(R.id.sms_code_container);
        codeEditText = (EditText) findViewById(R.id.sms_code_edit_text);
        verifyButton = (Button) findViewById(R.id.sms_verify_button);
        progressFrameLayout = (FrameLayout) findViewById(R.id.sms_progress_frame);

        requestCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String phone = phoneEditText.getText().toString();
                String digits = phone.replaceAll("[^0-9]", "");

                if (digits.length() == 0) {
                    Toast.makeText(getBaseContext(), "Invalid phone number. Please try again", Toast.LENGTH_SHORT).show();
                } else {
                    formattedPhone = phone;
                    phoneNumber = digits;
                    requestSMS();
                }
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String code = codeEditText.getText().toString().trim();

                if (code.length() == 0) {
                    Toast.makeText(getBaseContext(), "Invalid Code. Please try again", Toast.LENGTH_SHORT).show();
                } else {
                    verifySMS(code);
                }
            }
        });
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
            progressFrameLayout.setVisibility(View.GONE);
        }
    }

    private String readDeviceId() {
        return "and|" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Asks the server to send a code by SMS to phoneNumber.
     */
    private void requestSMS() {

        showProgress(true);

        JSONObject request = new JSONObject();
        try {
            request.put("id", userId);
            request.put("username", emailGlobal);
            request.put("deviceid", readDeviceId());
            request.put("phone_number", phoneNumber);
            request.put("country_code", "US");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Api api = ApiUtil.getApi(getApplicationContext());
        Subscription subscription = api.requestSMS(new TypedJsonString(request.toString()), fcToken)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable t) {
                        Timber.e(t, t.getMessage());
                        Toast.makeText(getApplicationContext(), "Code couldn't be sent. Please try again", Toast.LENGTH_SHORT).show();
                        showProgress(false);
                    }

                    @Override
                    public void onNext(Response response) {
                        showProgress(false);
                        JSONObject jsonResponse = toJson(response);
                        Timber.d("Request SMS Response: %s", jsonResponse);
                        if (jsonResponse != null && jsonResponse.optString("result").equals("ok")) {
                            Toast.makeText(getApplicationContext(), "Code sent. Please check your messages", Toast.LENGTH_SHORT).show();
                            codeContainer.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(getApplicationContext(), "Code couldn't be sent (" + getMessage(jsonResponse) + "). Please try again", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        addSubscription(subscription);
    }

    /**
     * Sends the code back; on "ok" the account is stored and sign-up moves on.
     */
    private void verifySMS(String code) {

        showProgress(true);

        JSONObject request = new JSONObject();
        try {
            request.put("id", userId);
            request.put("username", emailGlobal);
            request.put("deviceid", readDeviceId());
            request.put("phone_number", phoneNumber);
            request.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Api api = ApiUtil.getApi(getApplicationContext());
        Subscription subscription = api.verifySMS(new TypedJsonString(request.toString()), fcToken)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable t) {
                        Timber.e(t, t.getMessage());
                        Toast.makeText(getApplicationContext(), "Code couldn't be verified. Please try again", Toast.LENGTH_SHORT).show();
                        showProgress(false);
                    }

                    @Override
                    public void onNext(Response response) {
                        JSONObject jsonResponse = toJson(response);
                        Timber.d("Verify SMS Response: %s", jsonResponse);
                        if (jsonResponse != null && jsonResponse.optString("result").equals("ok")) {
                            storeUser();
                            Intent intent = new Intent(SignupSMSActivity.this, SignUpGetInActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra(SignUpGetInActivity.LOAD_CONTACTS, true);
                            startActivity(intent);
                            finish();
                        } else {
                            showProgress(false);
                            Toast.makeText(getApplicationContext(), "Code couldn't be verified (" + getMessage(jsonResponse) + "). Please try again", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        addSubscription(subscription);
    }

    /**
     * Saves the signed-up user as LoginTask does for a login, so that the contacts load and
     * GroupUpMain find it.
     */
    private void storeUser() {
        LoginContract.addUser(nameGlobal, lastnameGlobal,
                emailGlobal, String.valueOf(userId),
                "US", phoneNumber,
                formattedPhone,
                birthdayGlobal, genderGlobal, "",
                fbId, accessToken,
                null,
                fcToken, 0, System.currentTimeMillis());

        UserUtil.getInstance().init(String.valueOf(userId), emailGlobal, fcToken, nameGlobal,
                lastnameGlobal, false, fbId, phoneNumber, readDeviceId(), System.currentTimeMillis());
    }

    private JSONObject toJson(Response response) {
        String body = ApiUtil.toString(response);
        if (body != null) {
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                // Illegal response from the server
                e.printStackTrace();
            }
        }
        return null;
    }

    private String getMessage(JSONObject jsonResponse) {
        if (jsonResponse == null) {
            return "no response";
        }
        return jsonResponse.optString("message");
    }
}
