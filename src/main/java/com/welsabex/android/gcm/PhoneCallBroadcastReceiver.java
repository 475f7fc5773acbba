/*
 * Posts EventPhoneCallAnswered on the default EventBus when a phone-state broadcast reports the
 * off-hook state.
 */
package com.welsabex.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.welsabex.android.api.events.EventPhoneCallAnswered;

import de.greenrobot.event.EventBus;

public class PhoneCallBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            // With the constant on the left, a missing state extra gives null and just fails the
            // comparison.
            if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                EventBus.getDefault().post(new EventPhoneCallAnswered());
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed, so onReceive always returns normally.
            e.printStackTrace();
        }
    }

}
