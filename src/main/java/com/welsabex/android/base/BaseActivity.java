/*
 * Common activity base that links each screen to app services: onCreate injects dependencies and
 * restores Icepick state, and each resume calls connectToWelsaBexWebSocketServer(false) and
 * registers with the default EventBus until onStop. While registered, EventOverayDialog events
 * show or hide a red reconnect snackbar at the top, and UserUpdatedEvent opens a language dialog,
 * both on the main thread.
 */
package com.welsabex.android.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.welsabex.android.WelsaBexApp;
import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.EventOverayDialog;
import com.welsabex.android.externalauth.ExternalAuthActivity;
import com.welsabex.android.login.LoginConnectActivity;
import com.welsabex.android.login.LoginServerActivity;
import com.welsabex.android.mainactivity.events.UserUpdatedEvent;
import com.welsabex.android.utils.CLog;
import com.google.android.material.snackbar.Snackbar;

import de.greenrobot.event.EventBus;

import icepick.Icepick;

import javax.inject.Inject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";
    /**
     * Created on the first call that asks to show it and reused afterwards, so repeated events
     * show or hide one bar instead of stacking new ones.
     */
    private Snackbar snackbar;

    @Inject
    protected SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs before the Icepick restore, so mSharedPreferences is already set once a
        // subclass's super.onCreate returns.
        WelsaBexApp.getInstance().getAppComponent().inject(this);
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WelsaBexAPI.getInstance().connectToWelsaBexWebSocketServer(false);
        WelsaBexAPI.sBackgroundCloseCount = 0;

        // onResume can run again without onStop (after onPause), and EventBus throws if an object
        // registers twice, hence the guard.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Registration lasts from onResume to onStop, so a paused but still visible activity keeps
        // receiving events.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the context first, then the stored app language is applied to that
        // wrapped context.
        super.attachBaseContext(WelsaBexApp.updateLanguage(CalligraphyContextWrapper.wrap(newBase), WelsaBexApp.getInstance().getLanguage(), false));
    }

    public void onEventMainThread(EventOverayDialog eventOverayDialog){
        showReconnectingDialogForSockets(eventOverayDialog.souldDismiss);
    }

    public void showReconnectingDialogForSockets(boolean shouldDismiss){
        CLog.e("DIALOG SOCKETS","snackbar!: "+shouldDismiss);
        // Exact class comparison: only those three classes skip the bar; a subclass of one of them
        // would still show it.
        if (getClass() != LoginConnectActivity.class && getClass() != LoginServerActivity.class && getClass() != ExternalAuthActivity.class) {
            // In Auth Activities do nothing at all, the Auth Activities take care of this by ownself
            // snackbar is not set yet, and needs to be configured
            if (snackbar == null && !shouldDismiss) {
                // attach to the current activity's content view
                snackbar = Snackbar.make(findViewById(android.R.id.content), "Your Text Here", Snackbar.LENGTH_INDEFINITE);
                // style the snackbar view and move it to the top
                View snackbarView = snackbar.getView();

                snackbarView.setFitsSystemWindows(true);
                snackbarView.setBackgroundColor(getResources().getColor(R.color.google_red));
                // The cast requires FrameLayout params on the snackbar view; TOP gravity then
                // moves the bar to the top of the content view.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
                params.gravity = Gravity.TOP;
                snackbarView.setLayoutParams(params);

                snackbar.dismiss();
                snackbar.setActionTextColor(getResources().getColor(R.color.white));
                // The retry action cancels scheduled tasks before reconnecting with true, then
                // hides the bar.
                snackbar.setAction(getString(R.string.try_now), view -> {
                    WelsaBexAPI.getInstance().killScheduledTasks();
                    WelsaBexAPI.getInstance().connectToWelsaBexWebSocketServer(true);
                    snackbar.dismiss();
                });
                snackbar.setText(getString(R.string.error_server_uncreachable));
                snackbar.show();
            } else if (snackbar != null && !snackbar.isShown() && !shouldDismiss) {
                snackbar.show();
            } else if(snackbar != null && shouldDismiss){
                snackbar.dismiss();
            }
        }
    }

    /**
     * Every UserUpdatedEvent opens the dialog with the updated user's language.
     */
    public void onEventMainThread(UserUpdatedEvent event) {
        showLanguageChangeDialog(event.userUpdatedObject.user.getLanguage());
    }

    public void showLanguageChangeDialog(String language) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setMessage(R.string.pref_language_changed);
        // Both buttons pass the same language; only the boolean differs, true from the reload
        // button and false from the ignore button.
        builder.setPositiveButton(R.string.pref_language_changed_reload, (dialog, id) -> {
            WelsaBexAPI.getInstance().updateLocalUserAndAppLanguage(language, true);
        });
        builder.setNegativeButton(R.string.pref_language_changed_ignore, (dialog, id) -> {
            WelsaBexAPI.getInstance().updateLocalUserAndAppLanguage(language, false);
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
