/*
 * Shows a full-screen dialog for choosing the date and time of a broadcast status, and saves the
 * new time when the dialog is closed. The start time comes from the arguments or from a launch
 * intent carrying "fb_event_id", and is kept as separate year, month, day, hour and minute fields.
 * timeSetUp and processTimeDate rebuild a US-format date string from those fields, parse it into a
 * timestamp in seconds, and refresh the watch face and the date label. The close button compares
 * that timestamp with the one recorded at load. Only when they differ does it write the new time
 * through BroadcastContract and ask the activity's presenter to update the status before
 * dismissing.
 */
package com.evtetia.groupup.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtetia.groupup.R;
import com.evtetia.groupup.db.contracts.BroadcastContract;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.widgets.IntervalTimePicker;
import com.evtetia.groupup.ui.widgets.WatchFaceView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

@SuppressWarnings("ResourceType")
public class BroadcastTimeFragment extends DialogFragment {

    /**
     * Last text built from the fields, as month/day/year hour:minutes AM or PM, which is then
     * parsed back into a timestamp.
     */
    public String timeStampString;

    /**
     * Start time in seconds; once timeSetUp has run it holds the loaded timestamp, so the close
     * button can tell whether the user changed anything.
     */
    private long initial;
    long statusId;

    /**
     * Chosen time in epoch seconds, rewritten by timeSetUp and processTimeDate and sent, cast to
     * int, when the dialog closes.
     */
    public long statusTimestamp = 0;

    /**
     * Fields the timestamp is built from; month is 1-based here, unlike Calendar.MONTH.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;   // Time interval is 15 min

    private TextView dateTextView;

    private WatchFaceView watchFace;

    private View view;

    /**
     * The arguments carry the status id and its start time in seconds, and onCreateView reads both
     * back with 0 as the default.
     */
    public static BroadcastTimeFragment newInstance(long id, long timestamp) {
        BroadcastTimeFragment fragment = new BroadcastTimeFragment();

        Bundle args = new Bundle();
        args.putLong("status_id", id);
        args.putLong("start_time", timestamp);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Applies the full-screen size again once the dialog window exists; getDialog() is null when
     * the fragment is not shown as a dialog.
     */
    @Override public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        Bundle args = getArguments();
        statusId = args.getLong("status_id", 0);
        initial = args.getLong("start_time", 0);

        view = inflater.inflate(R.layout.fragment_mad_time, container, false);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme);

        // Window features must be requested before the dialog's content is set, which
        // DialogFragment does after onCreateView returns, so this call has to stay here; it
        // assumes the fragment is shown as a dialog.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        return view;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Dismiss X
        ImageView dismissButon = (ImageView) view.findViewById(R.id.broadcast_time_dismiss_button);
        Drawable closeDrawable = dismissButon.getDrawable();
        if (null != closeDrawable) {
            // SRC_IN keeps the icon's shape and paints it white.
            closeDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FFFFFF"),
                    PorterDuff.Mode.SRC_IN));
        }

        dismissButon.setImageDrawable(closeDrawable);
        dismissButon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // timeSetUp makes initial equal to statusTimestamp, so the two differ only after
                // processTimeDate has applied a picked time.
                if (initial != statusTimestamp) {

                    // The progress view stays visible until the presenter's callback fires, and
                    // only then is the dialog dismissed.
                    view.findViewById(R.id.broadcast_time_progress).setVisibility(View.VISIBLE);
                    BroadcastContract.updateBroadcast(statusId, null,
                            (int) statusTimestamp, null, null, null, null);
                    // The host activity must be GroupUpMain, or this cast fails.
                    GroupUpMain activity = (GroupUpMain) getActivity();
                    activity.presenter.updateStatus(statusId,
                            new GroupUpMain.StatusUpdateListener() {
                        @Override public void onStatusUpdated() {
                            dismiss();
                        }
                    });
                } else {
                    dismiss();
                }
            }
        });

        Calendar now = Calendar.getInstance();
        // initial is in seconds, while Calendar takes milliseconds.
        now.setTimeInMillis(initial * 1000);
        year = now.get(Calendar.YEAR);
        month = now.get(Calendar.MONTH) + 1;
        day = now.get(Calendar.DAY_OF_MONTH);

        // Step up to the next 15 minute interval
        int unroundedMin = now.get(Calendar.MINUTE);
        int mod = unroundedMin % 15;
        // The time always moves forward by 1 to 15 minutes, so a time already on a step goes to
        // the next one: 10:07 has mod 7 and becomes 10:15, while 10:30 has mod 0 and becomes
        // 10:45. Hour and minute are read after the add, so a carry into the hour is included.
        now.add(Calendar.MINUTE, 15 - mod);

        hour = now.get(Calendar.HOUR_OF_DAY);
        minute = now.get(Calendar.MINUTE);

        // Change Link
        TextView change = (TextView) view.findViewById(R.id.broadcast_time_change);
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeDateDialog();
            }
        });

        dateTextView = (TextView) view.findViewById(R.id.broadcast_time_date_textview);

        watchFace = (WatchFaceView) view.findViewById(R.id.broadcast_time_watchface);

        // This intent's "start_time" extra is used as milliseconds, unlike the seconds in the
        // fragment arguments, and it replaces the fields without rounding to 15 minutes.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("fb_event_id")) {

                long timeStamp = bundle.getLong("start_time");
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timeStamp);

                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH) + 1;
                day = calendar.get(Calendar.DAY_OF_MONTH);
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE);
                statusTimestamp = timeStamp / 1000;

                // timeSetUp recomputes statusTimestamp from the fields, and it needs dateTextView
                // and watchFace, which are looked up above.
                timeSetUp();

            } else {

                // Get Time Set up
                timeSetUp();
            }
        } else {
            // Get Time Set up
            timeSetUp();
        }
    }

    /**
     * Builds the timestamp from the fields, treating minute as real minutes, then stores it as
     * initial so the loaded time counts as unchanged. If parsing fails, only a stack trace is
     * printed, and the old timestamp and label stay.
     */
    public void timeSetUp() {
        String hourString = String.format("%02d", hour);

        // Converts the 24-hour value into 12-hour text through a lenient parse: hour 14 gives
        // "14", which parses as 2 PM and formats as "2"; hour 0 formats as "12".
        DateFormat f = new SimpleDateFormat("hh");
        DateFormat f2 = new SimpleDateFormat("h");

        try {
            Date d = f.parse(hourString);
            hourString = f2.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String minutes = String.format("%02d", minute);
        String amPm;
        // AM or PM comes from the 24-hour value, because the 12-hour text above no longer carries
        // it.
        if (hour < 12)
            amPm = "AM";
        else
            amPm = "PM";

        timeStampString = month + "/" + day + "/" + year + " " + hourString + ":" + minutes + " "
                + amPm;

        // Locale.US makes the "AM" and "PM" text parse whatever the device language is.
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);
        try {
            Date date = formatter.parse(timeStampString);
            watchFace.setTime(date.getTime());
            // The watch face takes milliseconds, while the stored timestamp is in seconds.
            statusTimestamp = date.getTime() / 1000;
            initial = statusTimestamp;

            Timber.d("Status Date and Time: " + timeStampString);
            Timber.d("Status Timestamp: " + statusTimestamp);

            Date dateToParse = new Date(date.getTime());
            // The label uses the device's default locale: the full month name, the day, "at" and a
            // 12-hour time.
            SimpleDateFormat df = new SimpleDateFormat("MMMM dd 'at' h:mm a");
            String dateText = df.format(dateToParse);

            dateTextView.setText(dateText);

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same steps as timeSetUp, but here minute is a step index from
     * IntervalTimePicker: 0 gives 00, 1 gives 15, 2 gives 30 and any other value gives 45. It
     * leaves initial as it was, so a picked time that differs from the loaded one makes the close
     * button save.
     */
    public void processTimeDate() {

        String hourString = String.format("%02d", hour);

        DateFormat f = new SimpleDateFormat("hh");
        DateFormat f2 = new SimpleDateFormat("h");
        try {
            Date d = f.parse(hourString);
            hourString = f2.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Format minutes into chunks of 15
        String minutes;
        if (minute == 0) minutes = String.format("%02d", minute);
        else if (minute == 1) minutes = String.format("%02d", (15));
        else if (minute == 2) minutes = String.format("%02d", (30));
        else minutes = String.format("%02d", (45));

        String amPm;
        if (hour < 12) amPm = "AM";
        else amPm = "PM";

        timeStampString = month + "/" + day + "/" + year + " " + hourString + ":" + minutes + " "
                + amPm;

        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);
        try {
            Date date = formatter.parse(timeStampString);

            watchFace.setTime(date.getTime());
            statusTimestamp = date.getTime() / 1000;

            Timber.d("Status Date and Time: " + timeStampString);
            Timber.d("Status Timestamp: " + statusTimestamp);

            Date dateToParse = new Date(date.getTime());
            SimpleDateFormat df = new SimpleDateFormat("MMMM dd 'at' h:mm a");
            String dateText = df.format(dateToParse);

            dateTextView.setText(dateText);

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a separate date and time picker dialog. The picks are applied only in its dismiss
     * listener, which runs for the Done button and for any other way the dialog is closed.
     */
    public void showTimeDateDialog() {

        final Dialog calendarDialog = new Dialog(getActivity());
        calendarDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        calendarDialog.setContentView(R.layout.date_time_dialog);
        calendarDialog.setTitle("Time");
        calendarDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_clock_on);

        final IntervalTimePicker tp = (IntervalTimePicker) calendarDialog.findViewById(
                R.id.timePicker1);
        final DatePicker dp = (DatePicker) calendarDialog.findViewById(R.id.datePicker1);
        dp.setCalendarViewShown(false);
        Button doneButton = (Button) calendarDialog.findViewById(R.id.button);

        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                calendarDialog.dismiss();
            }
        });

        // The pickers start at the shown time (the minute as a 15-minute step index).
        Calendar shown = Calendar.getInstance();
        shown.setTimeInMillis(statusTimestamp * 1000);
        // DatePicker months are zero-based like Calendar.MONTH, so no shift is needed here; the +1
        // happens when the value is read back.
        dp.updateDate(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH));
        tp.setCurrentHour(shown.get(Calendar.HOUR_OF_DAY));
        // Turns minutes into the picker's step index, for example 45 / 15 = 3.
        tp.setCurrentMinute(shown.get(Calendar.MINUTE) / 15);
        calendarDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                day = dp.getDayOfMonth();
                // dp.getMonth() is zero-based, so +1 keeps month 1-based as the other fields
                // expect.
                month = dp.getMonth() + 1;
                year = dp.getYear();
                hour = tp.getCurrentHour();
                minute = tp.getCurrentMinute();
                processTimeDate();
            }
        });

        calendarDialog.show();
    }
}
