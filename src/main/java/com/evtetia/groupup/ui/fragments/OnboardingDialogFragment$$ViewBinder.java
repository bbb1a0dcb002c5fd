/*
 * Binds the onboarding fragment's views by resource id onto its package-visible fields, and clears
 * those fields again on unbind. The bind method looks up each view under the given source, then
 * casts it for fields typed as AppBarLayout, TextView, Button or TabLayout. Unbind nulls the same
 * nine fields.
 */
package com.evtetia.groupup.ui.fragments;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.evtetia.groupup.R;

/**
 * The type bound on T limits this binder to the onboarding fragment and its subclasses, because it
 * writes straight into that fragment's fields.
 */
public class OnboardingDialogFragment$$ViewBinder<T extends com.evtetia.groupup.ui.fragments.OnboardingDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One View variable is reused for every lookup; each field is assigned before the next lookup
    // overwrites it.
    View view;
    // findRequiredView fails with an error naming the quoted field if the id is absent from the
    // source, so a missing id stops binding rather than leaving a null field.
    view = finder.findRequiredView(source, R.id.dialog_onboarding_appbar, "field 'appBarLayout'");
    target.appBarLayout = finder.<AppBarLayout>castView(view, R.id.dialog_onboarding_appbar, "field 'appBarLayout'");
    view = finder.findRequiredView(source, R.id.dialog_onboarding_triangle, "field 'card1Triangle'");
    // card1Triangle, card1 and card2 are plain View fields, so the found view is stored without a
    // cast.
    target.card1Triangle = view;
    view = finder.findRequiredView(source, R.id.dialog_onboarding_card1, "field 'card1'");
    target.card1 = view;
    view = finder.findRequiredView(source, R.id.dialog_onboarding_textview1, "field 'textView1'");
    target.textView1 = finder.<TextView>castView(view, R.id.dialog_onboarding_textview1, "field 'textView1'");
    view = finder.findRequiredView(source, R.id.dialog_onboarding_button, "field 'button1'");
    target.button1 = finder.<Button>castView(view, R.id.dialog_onboarding_button, "field 'button1'");
    view = finder.findRequiredView(source, R.id.dialog_onboarding_card2, "field 'card2'");
    target.card2 = view;
    view = finder.findRequiredView(source, R.id.dialog_onboarding_card2_not_now_button, "field 'notNowButton'");
    target.notNowButton = finder.<Button>castView(view, R.id.dialog_onboarding_card2_not_now_button, "field 'notNowButton'");
    view = finder.findRequiredView(source, R.id.dialog_onboarding_card2_lets_go_button, "field 'letsGoButton'");
    target.letsGoButton = finder.<Button>castView(view, R.id.dialog_onboarding_card2_lets_go_button, "field 'letsGoButton'");
    view = finder.findRequiredView(source, R.id.dialog_onboarding_tab_layout, "field 'tabLayout'");
    target.tabLayout = finder.<TabLayout>castView(view, R.id.dialog_onboarding_tab_layout, "field 'tabLayout'");
  }

  @Override
  public void unbind(T target) {
    // Nulling every field bound above lets the fragment drop its references to the old view
    // hierarchy.
    target.appBarLayout = null;
    target.card1Triangle = null;
    target.card1 = null;
    target.textView1 = null;
    target.button1 = null;
    target.card2 = null;
    target.notNowButton = null;
    target.letsGoButton = null;
    target.tabLayout = null;
  }
}
