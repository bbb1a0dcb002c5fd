/*
 * Shows a full-screen onboarding dialog that walks through three tabs and then offers a choice to
 * start a new broadcast. Injected views become usable once onCreateView binds them. onViewCreated
 * adds the tabs and wires the main button, and each press of that button advances the shared step
 * counter, which switchCard maps to a screen. The optional listener hears about steps 1 and 2, and
 * the last step dismisses the dialog with one of two buttons.
 */
package com.evtetia.groupup.ui.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.evtetia.groupup.R;
import com.evtetia.groupup.ui.activities.NewBroadcastActivity;

public class OnboardingDialogFragment extends DialogFragment {

    @Bind(R.id.dialog_onboarding_triangle)
    View card1Triangle;
    @Bind(R.id.dialog_onboarding_card1)
    View card1;
    @Bind(R.id.dialog_onboarding_textview1)
    TextView textView1;
    @Bind(R.id.dialog_onboarding_button)
    Button button1;
    @Bind(R.id.dialog_onboarding_card2)
    View card2;
    @Bind(R.id.dialog_onboarding_card2_not_now_button)
    Button notNowButton;
    @Bind(R.id.dialog_onboarding_card2_lets_go_button)
    Button letsGoButton;
    @Bind(R.id.dialog_onboarding_appbar)
    AppBarLayout appBarLayout;
    @Bind(R.id.dialog_onboarding_tab_layout)
    TabLayout tabLayout;

    /**
     * Counts presses of button1; it starts at 0 for the first card, and only values 1 to 3 change
     * the screen.
     */
    int step = 0;

    /**
     * May be null; every use in switchCard checks it first.
     */
    OnStepChangedListener stepChangedListener;



    /**
     * The listener goes straight into a field rather than the arguments bundle, so it exists only
     * on this instance.
     */
    public static OnboardingDialogFragment newInstance(OnStepChangedListener listener) {
        OnboardingDialogFragment frag = new OnboardingDialogFragment();
        frag.setOnStepChangedListener(listener);
        return frag;
    }

    /**
     * The dialog window is stretched to MATCH_PARENT in both directions; the null check skips this
     * when the fragment has no dialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            setStyle(STYLE_NORMAL, android.R.style.Theme);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       View rootView = inflater.inflate(R.layout.dialog_onboarding_fragment, container, false);

        // Binding must happen here, before onViewCreated, because that method uses tabLayout and
        // button1 right away.
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tab indexes 0, 1 and 2 line up with step values, so switchCard can select a tab with
        // getTabAt(step).
        tabLayout.addTab(tabLayout.newTab().setText("Friends"));
        tabLayout.addTab(tabLayout.newTab().setText("Discover"));
        tabLayout.addTab(tabLayout.newTab().setText("History"));
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Incrementing before calling switchCard means the first press shows step 1;
                // presses after step 3 raise the counter but match no branch.
                step++;
                switchCard(step);
            }
        });
        // Assumes getDialog() is not null here, as it is when the fragment is shown as a dialog.
        Window window = getDialog().getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }


    /**
     * Each step value rebuilds one screen. Steps 1 and 2 notify the listener, select the matching
     * tab, swap the message and slide the triangle right. Step 3 replaces the first card with the
     * second and does not notify. For a card 900 px wide and a triangle 30 px wide, step 1 moves
     * the triangle 900/3 + 30 = 330 px and step 2 another 300 px. The moves are relative, so
     * together they total 630 px.
     */
    private void switchCard(int step) {
        if(step == 1) {
            if(stepChangedListener != null) stepChangedListener.onStepChanged(step);
            TabLayout.Tab tab = tabLayout.getTabAt(step);
            if(tab != null) tab.select();
            textView1.setText(R.string.dialog_onboarding_card_2_message);
            // The card width is read at click time, after layout, so getWidth() gives the real
            // size; integer division drops any remainder.
            card1Triangle.animate().translationXBy(card1.getWidth()/3 + card1Triangle.getWidth()).start();
        }else if(step == 2) {
            if(stepChangedListener != null) stepChangedListener.onStepChanged(step);
            TabLayout.Tab tab = tabLayout.getTabAt(step);
            if(tab != null) tab.select();
            textView1.setText("Create a history of activities you have done.");
            card1Triangle.animate().translationXBy(card1.getWidth()/3).start();
            // The new label marks the next press as the one that leads to step 3.
            button1.setText("Got It!");
        }else if(step == 3) {
            // The tab bar and first card are hidden so only the second card's two choices remain
            // on screen.
            appBarLayout.setVisibility(View.GONE);
            card1.setVisibility(View.GONE);
            card2.setVisibility(View.VISIBLE);
            notNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            // Dismisses first, then asks the host activity to start the new broadcast screen with
            // request code 100, so the result comes back to that activity and not to this
            // fragment.
            letsGoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    Intent intent = new Intent(getContext(), NewBroadcastActivity.class);
                    getActivity().startActivityForResult(intent, 100);
                }
            });
        }
    }

    /**
     * Private, so the only way to set the listener is through newInstance.
     */
    private void setOnStepChangedListener(OnStepChangedListener stepChangedListener) {
        this.stepChangedListener = stepChangedListener;
    }

    /**
     * Implementations receive only the values 1 and 2, because switchCard does not report step 3.
     */
    public interface OnStepChangedListener {
        void onStepChanged(int step);
    }
}
