/*
 * Runs the second sign-up step. It collects first and last name, a birthday of at least 13 years,
 * a gender and an optional photo, which can be prefilled from a Facebook login, then creates the
 * account, logs in, uploads the photo and opens SignupSMSActivity. The form values live in the
 * *Global fields, with ageApproved and selectedPath beside them, and everythingChecked turns them
 * into the enabled state of next2 after each change. Facebook flows through signInWithFacebook,
 * onActivityResult, onSuccess and then updateFromFB. Submission flows through signupInfoTask and
 * signUpApiCall, which logs in and then uploads the avatar.
 */
package com.evtetia.groupup.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.evtetia.groupup.R;
import com.evtetia.groupup.tasks.JournalTask;
import com.evtetia.groupup.ui.adapters.ArrayAdapterWithIcon;
import com.evtetia.groupup.ui.base.RxActivity;
import com.evtetia.groupup.utils.AgeUtil;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.FBUtil;
import com.evtetia.groupup.utils.ImageServices;
import com.evtetia.groupup.utils.NetworkFunctions;
import com.evtetia.groupup.utils.PermissionUtils;
import com.evtetia.groupup.utils.TypedJsonString;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedFile;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

import timber.log.Timber;

/**
 * Receives Facebook login results through the CallbackManager registered in onCreate, and
 * permission results for the camera and storage requests made in openCamera and openGallery.
 */
public class SignUpInfoActivity extends RxActivity
		implements ActivityCompat.OnRequestPermissionsResultCallback, FacebookCallback<LoginResult>
{
	Context context;
	Button next2;
	EditText nameView;
	EditText lastView;
	EditText dayView;
	EditText monthView;
	EditText yearView;
	LinearLayout facebookLayout;
	TextView facebook;
	Spinner genderView;
	RoundedImageView avatar;

	/**
	 * Text form of the form values; dayGlobal, monthGlobal and yearGlobal are all set together by
	 * onDateSet or onSuccess, and monthGlobal is 1-based, as typed by the user.
	 */
	String nameGlobal;
	String lastnameGlobal;
	String dayGlobal;
	String monthGlobal;
	String yearGlobal;
	String emailGlobal;
	String passwordGlobal;
	String pictureGlobal;
	String genderGlobal;
	NetworkFunctions mNetwork;

	/**
	 * Set only by onDateSet and updateFromFB; it is one of the four conditions of
	 * everythingChecked and the first check of the Next button.
	 */
	boolean ageApproved;
	private ScrollView mForm;
	private LinearLayout mProgress;
	/**
	 * Session token and user id from the login response in signUpApiCall; uploadAvatar needs both,
	 * and they are passed on to the SMS step.
	 */
	String fc_token;
	String access_token;
	String facebook_id;
	String facebook_email;
	/**
	 * Written before the camera starts so the camera branch of onActivityResult can read the saved
	 * file's path from it.
	 */
	Uri selectedImageUri;
	/**
	 * Local image path; a non-null value is what makes signUpApiCall upload an avatar, and
	 * getFBpicture clears it when the Facebook picture is used instead.
	 */
	String selectedPath;
	int user_id;
	CallbackManager fbCallbackManager;
	private String relationshipStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The callback must be registered before any login starts, because onActivityResult
		// forwards every result to fbCallbackManager, which then calls onSuccess, onCancel or
		// onError.
		fbCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(fbCallbackManager, this);

		// Restores Facebook data and session values after recreation; fields absent from the
		// bundle, such as ageApproved and selectedPath, start at their defaults.
		if (savedInstanceState != null)
		{

			emailGlobal = savedInstanceState.getString("emailGlobal");
			passwordGlobal = savedInstanceState.getString("passwordGlobal");
			nameGlobal = savedInstanceState.getString("nameGlobal");
			lastnameGlobal = savedInstanceState.getString("lastnameGlobal");
			dayGlobal = savedInstanceState.getString("dayGlobal");
			monthGlobal = savedInstanceState.getString("monthGlobal");
			yearGlobal = savedInstanceState.getString("yearGlobal");
			genderGlobal = savedInstanceState.getString("genderGlobal");
			pictureGlobal = savedInstanceState.getString("pictureGlobal");
			access_token = savedInstanceState.getString("access_token");
			facebook_id = savedInstanceState.getString("facebook_id");
			facebook_email = savedInstanceState.getString("facebook_email");
			user_id = savedInstanceState.getInt("userId");
			fc_token = savedInstanceState.getString("fc_token");

		}

		setContentView(R.layout.activity_sign_up_2);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		context = this;

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.ic_action_bar));

		Intent intent = getIntent();
		// The email and password from the previous step are read from the intent each time, after
		// the bundle, so the intent values win.
		Bundle data = intent.getExtras();
		emailGlobal = data.getString("emailGlobal");
		passwordGlobal = data.getString("passwordGlobal");
		next2 = (Button) findViewById(R.id.next2_signup);
		facebookLayout = (LinearLayout) findViewById(R.id.facebookLayout);
		facebook = (TextView) findViewById(R.id.facebook_button);
		nameView = (EditText) findViewById(R.id.name_signup);
		// Each name change re-evaluates the Next button, so it enables as soon as the last missing
		// condition is met.
		nameView.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				next2.setEnabled(everythingChecked());
			}

			@Override
			public void afterTextChanged(Editable editable)
			{

			}
		});

		lastView = (EditText) findViewById(R.id.last_signup);
		lastView.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				next2.setEnabled(everythingChecked());
			}

			@Override
			public void afterTextChanged(Editable editable)
			{

			}
		});

		dayView = (EditText) findViewById(R.id.day_signup);
		monthView = (EditText) findViewById(R.id.month_signup);
		yearView = (EditText) findViewById(R.id.year_signup);
		genderView = (Spinner) findViewById(R.id.gender_signup);

		ArrayAdapter<CharSequence> adapter =  ArrayAdapter.createFromResource(this,
				R.array.signup_gender_list,
				R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderView.setAdapter(adapter);

		// Position 0 of the gender list counts as "no choice" in everythingChecked, so only a real
		// selection can enable Next.
		genderView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				next2.setEnabled(everythingChecked());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}

		});
		avatar = (RoundedImageView) findViewById(R.id.avatar_image);
		mProgress = (LinearLayout) findViewById(R.id.progress_signup2);
		mForm = (ScrollView) findViewById(R.id.scrollView);
		Timber.d("Progress: %s", mProgress + " form: " + mForm);

		facebook.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				signInWithFacebook();

			}
		});

		mNetwork = new NetworkFunctions();

		// The three date fields do not take typing for the age check; tapping any of them opens
		// the same picker, whose onDateSet fills all three.
		dayView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				DialogFragment newFragment = new DatePickerFragment();

				newFragment.show(getFragmentManager(), "datePicker");
			}
		});

		monthView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				DialogFragment newFragment = new DatePickerFragment();

				newFragment.show(getFragmentManager(), "datePicker");
			}
		});

		yearView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				DialogFragment newFragment = new DatePickerFragment();

				newFragment.show(getFragmentManager(), "datePicker");
			}
		});

		next2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The checks run in order: age, then gender, then network; when offline nothing
				// happens and the progress view stays hidden.
				if (ageApproved)
				{

					if(genderView.getSelectedItemPosition() != 0){
						if (mNetwork.isConnected(context)) {

							showProgress(true);
							signupInfoTask();
						}

					} else { Toast.makeText(SignUpInfoActivity.this, "Please, select a gender", Toast.LENGTH_LONG).show(); }

				}
				else
				{
					Toast.makeText(context, "Sorry, You must be at least 13 years old to Signup.", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// pictureGlobal is only non-null after a Facebook import, so this re-applies the imported
		// values after a restore and recomputes ageApproved.
		if (pictureGlobal != null)
		{

			avatar.setBackgroundResource(0);
			Glide.with(context)
					.load(pictureGlobal)
					.asBitmap()
					.placeholder(R.drawable.avatar_placeholder)
					.error(R.drawable.avatar_placeholder)
					.into(avatar);

			updateFromFB(nameGlobal, lastnameGlobal, dayGlobal, monthGlobal, yearGlobal, genderGlobal);

		}

		avatar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showChooserDialog();
			}
		});

		// Sets the initial state; with empty fields the button starts disabled.
		next2.setEnabled(everythingChecked());


	}


	/**
	 * Item 0 opens the gallery with request code 10 and item 1 the camera; onActivityResult tells
	 * the two apart by these codes.
	 */
	private void showChooserDialog(){
		final String[] items = {"Gallery","Camera"};
		Integer[] icons = {R.drawable.ic_action_content_picture,R.drawable.ic_action_device_access_camera};

		ListAdapter adapter = new ArrayAdapterWithIcon(context, items, icons);
		new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_GroupUp_AlertDialog))
				.setTitle("Select source")
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {
							openGallery(10);
						} else {
							openCamera();
						}
					}
				}).show();
	}

	/**
	 * Storage is checked before the camera, so at most one permission is requested per tap; after
	 * a grant, onRequestPermissionsResult re-enters this method or reopens the chooser.
	 */
	public void openCamera(){
		if(!PermissionUtils.Storage.checkPermissionGranted(this)){
			PermissionUtils.Storage.requestPermission(this);
		} else if (!PermissionUtils.Camera.checkPermissionGranted(this)){
			PermissionUtils.Camera.requestPermission(this);
		}else {
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// create a file to save the image
			File picFile = ImageServices.getOutputImageFile(this);
			// The URI must be saved before launching the camera. onActivityResult cannot get the
			// path from the returned intent, and a cancelled camera keeps the earlier selectedPath.
			selectedImageUri = Uri.fromFile(picFile);
			// set the image output location
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedImageUri);
			// start the image capture Intent
			startActivityForResult(cameraIntent, 100);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded for every request code, not only Facebook ones, so the gallery and camera
		// results below are also seen by the Facebook manager.
		fbCallbackManager.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 10 && resultCode == Activity.RESULT_OK)
		{
			selectedImageUri = data.getData();
			Timber.d("Data from: ", selectedImageUri.toString());
			// Turns the content URI into a file path, because uploadAvatar and Glide here are
			// given selectedPath and not the URI.
			selectedPath = getPath(selectedImageUri);
			Glide.with(this)
					.load(selectedPath)
					.asBitmap()
					.into(avatar);

			if (selectedPath != null) Timber.d("selectedPath1 : %s", selectedPath);
			else Timber.d("selectedPath : %s", "is null");
			// Adding a photo is not one of the conditions, but the state is refreshed anyway.
			next2.setEnabled(everythingChecked());

		}
		// Request code 100 is the camera. With EXTRA_OUTPUT the result carries no data URI, so the
		// URI stored in openCamera is used instead.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK)
		{
			selectedPath = selectedImageUri.getPath();
			Glide.with(this)
					.load(selectedPath)
					.asBitmap()
					.into(avatar);

			// Adds the new camera file to the media store so it appears in gallery apps; the
			// callback only logs.
			MediaScannerConnection.scanFile(this, new String[]{selectedPath}, null, new MediaScannerConnection.OnScanCompletedListener()
			{
				@Override
				public void onScanCompleted(String path, Uri uri)
				{
					Timber.i("MediaScan", String.format("Scanned path %s -> URI = %s", path, uri));
				}
			});

			if (selectedPath != null) Timber.d("selectedPath1 : %s", selectedPath);
			else Timber.d("selectedPath : %s", "is null");
			next2.setEnabled(everythingChecked());

		}

	}

	/**
	 * Tries three ways in turn: the URI's own path when the query gives no cursor, the DATA column
	 * when the row has one, or else a second MediaStore lookup by the id taken from the first
	 * column. For a first column of "image:42", the id becomes "42". It returns an empty string
	 * when that second lookup finds no row.
	 */
	public String getPath(Uri uri)
	{
		String path = "";
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		if (cursor == null)
		{
			path = uri.getPath();
		}
		else
		{
			if (cursor.moveToFirst())
			{
				int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				if (idx != -1)
				{
					path = cursor.getString(idx);
					cursor.close();
				}
				else
				{
					// Document URIs carry the media id after the last ':'
					String document_id = cursor.getString(0);
					document_id = document_id.substring(document_id.lastIndexOf(":") + 1);
					cursor.close();

					cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + " = ? ", new String[]{document_id}, null);
					if (cursor.moveToFirst())
					{
						path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
						cursor.close();
					}
				}
			}
			else
			{
				// An empty result row falls back to the URI path, as for a null cursor.
				path = uri.getPath();
			}
		}

		return path;
	}

	@Override
	public void onResume()
	{

		super.onResume(); // Always call the superclass method first
		// Because this runs on every resume, coming back from the gallery, camera or Facebook
		// screens re-applies the stored Facebook values to the fields.
		if (pictureGlobal != null)
		{

			avatar.setBackgroundResource(0);
			Glide.with(context)
					.load(pictureGlobal)
					.asBitmap()
					.placeholder(R.drawable.avatar_placeholder)
					.error(R.drawable.avatar_placeholder)
					.into(avatar);

			updateFromFB(nameGlobal, lastnameGlobal, dayGlobal, monthGlobal, yearGlobal, genderGlobal);

		}
	}

	/**
	 * Writes under the same keys that onCreate reads, so names must match in both places; user_id
	 * goes in as an int under "userId".
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedBundle)
	{
		super.onSaveInstanceState(savedBundle);
		savedBundle.putString("emailGlobal", emailGlobal);
		savedBundle.putString("passwordGlobal", passwordGlobal);
		savedBundle.putString("nameGlobal", nameGlobal);
		savedBundle.putString("lastnameGlobal", lastnameGlobal);
		savedBundle.putString("dayGlobal", dayGlobal);
		savedBundle.putString("monthGlobal", monthGlobal);
		savedBundle.putString("yearGlobal", yearGlobal);
		savedBundle.putString("genderGlobal", genderGlobal);
		savedBundle.putString("pictureGlobal", pictureGlobal);
		savedBundle.putString("access_token", access_token);
		savedBundle.putString("facebook_id", facebook_id);
		savedBundle.putString("facebook_email", facebook_email);
		savedBundle.putInt("userId", user_id);
		savedBundle.putString("fc_token", fc_token);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sign_up, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retValue;
		switch (item.getItemId())
		{

			case android.R.id.home:
				// The Up button just closes this step and returns to the previous activity.
				finish();

				retValue = true;
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
		}

		return retValue;
	}

	/**
	 * Works on its host activity through getActivity, so it is only valid while shown by
	 * SignUpInfoActivity; it writes the chosen date into the activity's fields and re-runs the age
	 * check there.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
	{
		int year;
		int month;
		int day;
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// Start from the previously chosen date, or a default one
			if (((SignUpInfoActivity) getActivity()).dayGlobal != null)
			{
				year = Integer.parseInt(((SignUpInfoActivity) getActivity()).yearGlobal);
				// stored month is 1-based, the picker expects 0-based
				month = Integer.parseInt(((SignUpInfoActivity) getActivity()).monthGlobal) - 1;
				day = Integer.parseInt(((SignUpInfoActivity) getActivity()).dayGlobal);
			}

			else
			{

				year = 1990;
				month = 0;
				day = 1;
			}

			// Create a new instance of DatePickerDialog and return it
			DatePickerDialog dialog;
			// Below API 21 the dialog gets the Holo theme with a transparent window background;
			// newer versions use the default picker dialog.
			if (Build.VERSION.SDK_INT < 21){
				dialog = new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar,this, year, month, day);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
			} else {
				 dialog = new DatePickerDialog(getActivity(), this, year, month, day);
			}
			return dialog;
		}

		/**
		 * The date is read back from the picker view and not from the arguments; the month is
		 * stored 1-based, so June (picker month 5) is stored as "6".
		 */
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day)
		{
			((SignUpInfoActivity) getActivity()).dayGlobal = Integer.toString(view.getDayOfMonth());
			((SignUpInfoActivity) getActivity()).monthGlobal = Integer.toString(view.getMonth() + 1);
			((SignUpInfoActivity) getActivity()).yearGlobal = Integer.toString(view.getYear());

			((SignUpInfoActivity) getActivity()).EditDate();

			// The birthday is passed as month/day/year, for example "7/4/1990". ageApproved
			// becomes true only when AgeUtil.getAgeInYears returns at least 13.
			if ((AgeUtil.getAgeInYears((((SignUpInfoActivity) getActivity()).monthGlobal + "/" + ((SignUpInfoActivity) getActivity()).dayGlobal + "/" + ((SignUpInfoActivity) getActivity()).yearGlobal))) >= 13)

			{

				((SignUpInfoActivity) getActivity()).ageApproved = true;

			}
			else
			{
				((SignUpInfoActivity) getActivity()).ageApproved = false;
				Toast.makeText(getActivity(), "Sorry, You must be at least 13 years old to Signup.", Toast.LENGTH_SHORT).show();
			}
			((SignUpInfoActivity) getActivity()).next2.setEnabled(((SignUpInfoActivity) getActivity()).everythingChecked());
		}
	}

	/**
	 * Shows the stored date strings in the three fields, as they are stored, without any padding.
	 */
	public void EditDate()
	{

		dayView.setText(dayGlobal);
		monthView.setText(monthGlobal);
		yearView.setText(yearGlobal);
	}

	/**
	 * Shows or hides the progress UI in place of the sign-up form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show)
	{
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			// Both views are made visible before fading so the fade can be seen; each end listener
			// then sets the final GONE or VISIBLE state.
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			mProgress.setVisibility(View.VISIBLE);
			mProgress.animate().setDuration(shortAnimTime).alpha(
					show ? 1 : 0).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});

			mForm.setVisibility(View.VISIBLE);
			mForm.animate().setDuration(shortAnimTime).alpha(
					show ? 0 : 1).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mForm.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});
		}
		else
		{
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
			mForm.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Runs once the Facebook login is complete. It requests the listed /me fields and fills the
	 * form from them; the profile picture is fetched separately by getFBpicture, which may finish
	 * before or after the fields arrive.
	 */
	@Override
	public void onSuccess(LoginResult loginResult)
	{

		GraphRequest request = GraphRequest.newMeRequest(
				AccessToken.getCurrentAccessToken(),
				new GraphRequest.GraphJSONObjectCallback()
				{
					@Override
					public void onCompleted(JSONObject object, GraphResponse response)
					{
						// A failed request hands no object.
						if (object == null)
						{
							Toast.makeText(getBaseContext(), "Facebook Authentication couldn't be processed. Please try again.", Toast.LENGTH_SHORT).show();
							return;
						}
						Timber.w("FB Login Response: %s", object.toString());
						access_token = AccessToken.getCurrentAccessToken().getToken();
						// The picture and fields are only loaded when the current token is
						// non-null and non-empty; otherwise the user gets the same retry toast.
						if (access_token != null)
						{
							if (access_token.length() != 0)
							{

								getFBpicture();
								try
								{
									if (object.has("first_name"))
									{
										nameGlobal = object.getString("first_name");
									}
									if (object.has("last_name"))
									{
										lastnameGlobal = object.getString("last_name");
									}
									if (object.has("id"))
									{
										facebook_id = object.getString("id");
									}
									String birthday = object.optString("birthday", null);
									// With no gender from Facebook the value is "male", so
									// updateFromFB selects position 2.
									genderGlobal = object.optString("gender", "male");
									facebook_email = object.optString("email", "");
									relationshipStatus = null;
									// This has its own try so that a missing relationship_status
									// does not skip the birthday parsing below.
									try
									{
										relationshipStatus = object.getString("relationship_status");
									}
									catch (JSONException e)
									{
										e.printStackTrace();
									}

									// The birthday is split as month/day/year; "07/04/1990" gives
									// monthGlobal "07", dayGlobal "04" and yearGlobal "1990".
									if (birthday != null)
									{
										String[] date = birthday.replace("\\","").split("/");
										monthGlobal = date[0];
										dayGlobal = date[1];
										yearGlobal = date[2];

									}
								}
								catch (JSONException e)
								{
									Timber.e(e, e.getMessage());
								}
								updateFromFB(nameGlobal, lastnameGlobal, dayGlobal, monthGlobal, yearGlobal, genderGlobal);

							}
							else
							{
								Toast.makeText(getBaseContext(), "Facebook Authentication couldn't be processed. Please try again.", Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							Toast.makeText(getBaseContext(), "Facebook Authentication couldn't be processed. Please try again. ", Toast.LENGTH_SHORT).show();
						}
					}
				});
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,first_name,last_name,gender,birthday,email,updated_time,relationship_status");
		request.setParameters(parameters);
		request.executeAsync();

	}

	@Override
	public void onCancel()
	{

	}

	/**
	 * Login errors are only logged; no message is shown to the user.
	 */
	@Override
	public void onError(FacebookException error)
	{
		Timber.e(error, error.getMessage());
	}

	/**
	 * Null values leave their fields as they are. The date fields and age check are only updated
	 * when all three date parts are present, and that check can turn ageApproved false. Any
	 * non-null gender other than "male" selects position 1.
	 */
	public void updateFromFB(String name, String last, String day, String month, String year, String gender)
	{

		if (name != null)
		{
			nameView.setText(name);

		}

		if (last != null)
		{
			lastView.setText(last);

		}

		if (day != null && month != null && year != null)
		{
			dayView.setText(day);
			monthView.setText(month);
			yearView.setText(year);

			// Same month/day/year format and "at least 13" rule as onDateSet.
			if ((AgeUtil.getAgeInYears(month + "/" + day + "/" + year)) >= 13)
			{
				ageApproved = true;
			}
			else
			{
				ageApproved = false;
				Toast.makeText(context, "Sorry, You must be at least 13 years old to Signup.", Toast.LENGTH_SHORT).show();
			}
		}

		if (gender != null)
		{
			if (gender.equals("male"))
			{
				genderView.setSelection(2);
			}
			else
			{
				genderView.setSelection(1);
			}
		}

		next2.setEnabled(everythingChecked());
	}

	/**
	 * An existing token is logged out first so that each tap starts a new login with the read
	 * permissions from FBUtil; the result comes back through onActivityResult.
	 */
	private void signInWithFacebook()
	{
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null)
		{
			LoginManager.getInstance().logOut();
		}

		LoginManager.getInstance()
				.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK)
				.setDefaultAudience(DefaultAudience.FRIENDS)
				.logInWithReadPermissions(this, Arrays.asList(FBUtil.getReadPermissions()));

	}

	public void getFBpicture()
	{
		Bundle params = new Bundle();
		// With redirect set to false the Graph API answers with JSON holding data.url, not the
		// image itself, which is what the callback parses.
		params.putBoolean("redirect", false);
		params.putString("height", "200");
		params.putString("type", "normal");
		params.putString("width", "200");

		GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/picture", params, HttpMethod.GET,
				new GraphRequest.Callback()
				{
					@Override
					public void onCompleted(GraphResponse response)
					{

						JSONObject json = response.getJSONObject();
						if (json != null)
						{
							try
							{
								JSONObject data = json.getJSONObject("data");

								pictureGlobal = data.getString("url");

								Timber.e("PROFILE PIC: %s", data.getString("url"));
								Timber.d("FB PIC ROUND: %s", "CHANGE TO: " + pictureGlobal);
								Glide.with(context).load(pictureGlobal)
										.asBitmap()
										.placeholder(R.drawable.avatar_placeholder)
										.error(R.drawable.avatar_placeholder)
										.into(avatar);

								avatar.setBackgroundResource(0);
								// Clearing the local path means signUpApiCall will not upload a
								// gallery or camera file once the Facebook picture is shown.
								selectedPath = null;

							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}

						next2.setEnabled(everythingChecked());
					}
				}
		);
		request.executeAsync();
	}

	/**
	 * Without storage permission it only asks for it; the chooser is reopened from
	 * onRequestPermissionsResult after a grant.
	 */
	private void openGallery(int req_code)
	{
		if(!PermissionUtils.Storage.checkPermissionGranted(this)){
			PermissionUtils.Storage.requestPermission(this);
		}else {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);

			startActivityForResult(Intent.createChooser(intent, "Select file to upload "), req_code);
		}
	}

	/**
	 * Reads the final values from the views, so edits made after a Facebook import are what is
	 * sent. It posts the profile to createUser and lets signUpApiCall log in and upload. The
	 * subscriber then either opens SignupSMSActivity or hides the progress view and shows the
	 * error.
	 */
	private void signupInfoTask()
	{

		nameGlobal = nameView.getText().toString();
		lastnameGlobal = lastView.getText().toString();
		dayGlobal = dayView.getText().toString();
		monthGlobal = monthView.getText().toString();
		yearGlobal = yearView.getText().toString();
		genderGlobal = genderView.getSelectedItem().toString();

		final Api api = ApiUtil.getApi(this);

		// A one-slot array lets the map function, the upload callbacks and the subscriber share
		// one error message from inside anonymous classes.
		final String[] message = new String[1];

		JSONObject temp_json = new JSONObject();
		JSONObject user_profile = new JSONObject();
		try
		{
			temp_json.put("deviceid", "and|" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

			// The Facebook token and id are only sent when the account was linked by a Facebook
			// login in this activity.
			if ((access_token != null) && (access_token.length() != 0))
			{
				temp_json.put("fbaccess_token", access_token);
				temp_json.put("fbid", facebook_id);
			}

			user_profile.put("first_name", nameGlobal);
			user_profile.put("last_name", lastnameGlobal);
			user_profile.put("gender", genderGlobal);
			// Uses the same month/day/year form as the age checks, for example "7/4/1990".
			user_profile.put("birthday", monthGlobal + "/" + dayGlobal + "/" + yearGlobal);
			if (relationshipStatus != null){
				user_profile.put("relationship_status", relationshipStatus);
			}
			temp_json.put("user_profile", user_profile);
			temp_json.put("password", passwordGlobal);
			temp_json.put("country_code", "US");
			temp_json.put("username", emailGlobal);

			// The map step runs before observeOn, so the login and upload inside signUpApiCall do
			// not run on the main thread after the switch; only the subscriber does.
			Observable<String> createObservable = api.createUser(new TypedJsonString(temp_json.toString()))
					.map(new Func1<Response, String>()
					{
						@Override
						public String call(Response response)
						{
							return signUpApiCall(response, api, message);
						}
					});

			Subscription subscription = createObservable.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Subscriber<String>()
					{
						@Override
						public void onCompleted()
						{

						}

						@Override
						public void onError(Throwable e)
						{
							Timber.e(e, e.getMessage());
							showProgress(false);
							Toast.makeText(getBaseContext(), "Couldn't create account. Please try again", Toast.LENGTH_LONG).show();
						}

						@Override
						public void onNext(String result)
						{

							try
							{
								Crashlytics.log(Log.DEBUG, "ACCOUNT CREATION", message[0]);

							}
							catch (IllegalStateException e)
							{
							}

							// Only the exact result "ok" from signUpApiCall proceeds; null covers
							// failed parsing, a failed login or a missing login response.
							if (result != null){
								if (result.equals("ok"))
								{
									// Passes on the login token, user id and the values as sent,
									// with the birthday in the same month/day/year form.
									Intent intent = new Intent(getApplicationContext(), SignupSMSActivity.class);
									intent.putExtra("emailGlobal", emailGlobal);
									intent.putExtra("passwordGlobal", passwordGlobal);
									intent.putExtra("fc_token", fc_token);
									intent.putExtra("fbid", facebook_id);
									intent.putExtra("userId", user_id);
									intent.putExtra("access_token", access_token);
									intent.putExtra("nameGlobal", nameGlobal);
									intent.putExtra("lastnameGlobal", lastnameGlobal);
									intent.putExtra("genderGlobal", genderGlobal);
									intent.putExtra("birthdayGlobal", (monthGlobal + "/" + dayGlobal + "/" + yearGlobal));

									// Hide the keyboard if a view has focus
									InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
									View view = SignUpInfoActivity.this.getCurrentFocus();
									if (view != null)
									{
										imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
									}

									showProgress(false);
									startActivity(intent);

								}
								else
								{
									showProgress(false);

									// message[0] is null unless an earlier step set it, in which
									// case the toast reads "(null)".
									Toast.makeText(getBaseContext(), "Couldn't create account (" + message[0] + "). Please try again", Toast.LENGTH_LONG).show();
								}
							} else {
								showProgress(false);

								Toast.makeText(getBaseContext(), "Couldn't create account (" + message[0] + "). Please try again", Toast.LENGTH_LONG).show();
							}
						}
					});
			// Handed to the RxActivity base so it is kept with the activity's other subscriptions.
			addSubscription(subscription);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns "ok" only when the follow-up login succeeds, whatever createUser answered; both
	 * branches log in with the same email, password and device id. On a successful login it stores
	 * fc_token and user_id and uploads the avatar when a local path exists. Any JSON error returns
	 * null.
	 */
	private String signUpApiCall(Response response, Api api, String[] message)
	{
		String ok = null;
		if (response != null)
		{
			try
			{
				JSONObject response_json = new JSONObject(ApiUtil.toString(response));
				Timber.d("CREATE USER: %s", response_json.toString());
				String success = response_json.getString("result");

				JSONObject loginRequest = new JSONObject();
				try
				{

					loginRequest.put("username", emailGlobal);
					loginRequest.put("password", passwordGlobal);
					loginRequest.put("deviceid", "and|" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

				}
				catch (JSONException e)
				{

					Timber.e(e, e.getMessage());
				}

				String result = null;
				if (success.equals("ok"))
				{
					Response loginResponse = api.loginUserResponse(new TypedJsonString(loginRequest.toString()));
					if (loginResponse != null)
					{
						JSONObject json = new JSONObject(ApiUtil.toString(loginResponse));
						Timber.d("LOGIN USER: %s", json.toString());
						try
						{
							result = json.getString("result");

							if (result.equals("ok"))
							{
								ok = result;
								fc_token = json.getString("token");
								user_id = json.getJSONObject("user").getInt("id");
								if(selectedPath != null) uploadAvatar(message);
							}
							else
							{
								// The error text comes from the createUser response, not from the
								// login response.
								message[0] = response_json.getString("message");
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}

					}
				}
				else
				{
					// Account creation failed; the user may already exist, so try logging in
					Response loginResponse = api.loginUserResponse(new TypedJsonString(loginRequest.toString()));
					if (loginResponse != null)
					{
						JSONObject json = new JSONObject(ApiUtil.toString(loginResponse));
						Timber.d("LOGIN USER: %s", json.toString());

						Timber.d("Login data: %s", emailGlobal);
						try
						{
							result = json.getString("result");

							if (result.equals("ok"))
							{
								ok = result;
								fc_token = json.getString("token");
								user_id = json.getJSONObject("user").getInt("id");
								if(selectedPath != null) uploadAvatar(message);
							}
							else
							{
								message[0] = response_json.getString("message");
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}

						// This branch only logs the failed creation; the returned value still
						// depends on the login result alone.
						Timber.e("USER CREATION ERROR: %s", response_json.getString("result") + " " + message[0]);
					}

				}
				return ok;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Must run after the login has set user_id and fc_token, which the auth map and upload call
	 * use. It asks ImageServices for a JPEG typed file with the arguments 1200 and 1200. A null
	 * file skips the upload, and a failed upload only sets message[0].
	 */
	private void uploadAvatar(final String[] message)
	{
		TypedFile typedFile = ImageServices.getTypedFile(getApplicationContext(), selectedPath, "image/jpeg", 1200, 1200);
		if (typedFile != null)
		{
			Api apiImage = ApiUtil.getApi(getApplicationContext(), "image/jpeg");
			Map<String, String> authMap = new HashMap<String, String>();
			authMap.put("id", String.valueOf(user_id));
			authMap.put("username", emailGlobal);
			authMap.put("deviceid", "and|" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
			apiImage.uploadAvatar(typedFile, authMap, fc_token)
					.subscribe(new Subscriber<Response>()
					{
						@Override
						public void onCompleted()
						{

						}

						@Override
						public void onError(Throwable e)
						{
							Timber.d(e, e.getMessage());
							message[0] = "Picture couldn't be uploaded.";
						}

						@Override
						public void onNext(Response response)
						{
							if (response != null)
							{
								Timber.d("POST IMAGE RESPONSE: %s", ApiUtil.toString(response));
							}
						}
					});
		}
	}

	/**
	 * The single rule for next2: both names non-empty, the age check passed, and a gender other
	 * than position 0; a photo is not required.
	 */
	public boolean everythingChecked()
	{
		return nameView.getText().toString().length() != 0
				&& lastView.getText().toString().length() != 0
				&& ageApproved
				&& genderView.getSelectedItemPosition() != 0;

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       @NonNull String[] permissions,
	                                       @NonNull int[] grantResults) {

		switch (requestCode) {
			// Camera permission
			case 104:{
				// An empty result array means the request was interrupted, so nothing is done.
				if (grantResults.length == 0) break;
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// A journal entry is written only when checkPermChanged returns false on a
					// grant, or true on a denial.
					boolean permWas = PermissionUtils.checkPermChanged(this, "perm_camera", true);
					if(!permWas)
						JournalTask.writeJournal(getApplicationContext(), "Camera permission allowed", "User allowed Camera permission");
					openCamera();
				} else {
					boolean permWas = PermissionUtils.checkPermChanged(this, "perm_camera", false);
					if(permWas)
						JournalTask.writeJournal(getApplicationContext(), "Camera permission denied", "User denied Camera permission");
				}
				break;
			}
			// Storage permission
			case 105:{
				if (grantResults.length == 0) break;
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					boolean permWas = PermissionUtils.checkPermChanged(this, "perm_storage", true);
					if(!permWas)
						JournalTask.writeJournal(getApplicationContext(), "Storage permission allowed", "User allowed Storage permission");
					// After a storage grant the chooser opens again, even if the camera was
					// picked, and the user picks the source once more.
					showChooserDialog();
				} else {
					boolean permWas = PermissionUtils.checkPermChanged(this, "perm_storage", false);
					if(permWas)
						JournalTask.writeJournal(getApplicationContext(), "Storage permission denied", "User denied Storage permission");
				}
				break;
			}
			default:{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

}
