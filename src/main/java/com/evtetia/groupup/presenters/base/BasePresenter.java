/*
 * Declares the callbacks a presenter implements: lifecycle steps from create through destroy, a
 * selected option item id, and an activity result's request and result codes.
 */
package com.evtetia.groupup.presenters.base;

public interface  BasePresenter {

    public void onCreate();

    public void onActivityCreated();

    public void onResume();

    public void onPause();

    public void onStart();

    public void onStop();

    public void onDestroyView();

    public void onDestroy();

    public void onOptionItemSelected(int id);

    public void onActivityResult(int requestCode, int resultCode);
}
