/*
 * Handles a reply typed into a notification. For "REPLY_ACTION" intents it reads the text from the
 * RemoteInput result "REPLY", builds a ChannelMessage stamped with the current ISO 8601 time, and
 * publishes it asynchronously, showing a toast for the outcome. It then removes the notification's
 * stored state from the app's preferences and cancels the notification, both keyed by
 * organizationId + channelId.
 */
package com.welsabex.android.gcm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.RemoteInput;

import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.api.WelsaBexAPIClient;
import com.welsabex.android.api.lp.ResponseWrapper;
import com.welsabex.android.channels.messages.models.ChannelMessage;
import com.welsabex.android.utils.MessageDisplayUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReplyBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if ("REPLY_ACTION".equals(intent.getAction())) {
            CharSequence message = getReplyMessage(intent);
            // With no reply text, the intent is ignored and the notification stays in place.
            if (message == null) {
                return;
            }

            // A missing extra falls back to 0.
            int organizationId = intent.getIntExtra("organizationId", 0);
            int channelId = intent.getIntExtra("channelId", 0);
            ChannelMessage channelMessage = ChannelMessage.createChannelMessage(message.toString(),
                    MessageDisplayUtils.getTimeNowIso8601(), channelId, organizationId);

            // enqueue returns at once; the callbacks run after onReceive may already have returned
            // and show their toasts with the captured context.
            WelsaBexAPIClient.getInstance().publishMessage(
                    channelMessage.getChannelId(),
                    channelMessage.getClientSideMessageId(),
                    channelMessage.getMessageText(), null).enqueue(new Callback<ResponseWrapper<String>>() {
                @Override
                public void onResponse(Call<ResponseWrapper<String>> call, Response<ResponseWrapper<String>> response) {
                    Toast.makeText(context, context.getString(response.isSuccessful()
                            ? R.string.reply_notification_success
                            : R.string.reply_notification_failure), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(Call<ResponseWrapper<String>> call, Throwable t) {
                    Toast.makeText(context, context.getString(R.string.reply_notification_failure), Toast.LENGTH_LONG).show();
                }
            });

            // The notification id and its stored state key are both organizationId + channelId,
            // in the app's injected preferences, where MyFcmListenerService keeps the history.
            SharedPreferences.Editor editor = WelsaBexAPI.getInstance().getSharedPreferences().edit();
            // For example, organization 3 and channel 10 give 13 both for the preference key and
            // for the notification id cancelled below.
            editor.remove(MyFcmListenerService.getSharedPreferencesKeyForOrganizationId(organizationId + channelId)).apply();
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancelling does not wait for the publish result, so the notification goes away even
            // if the send later fails.
            notificationManager.cancel(organizationId + channelId);
        }
    }

    private CharSequence getReplyMessage(Intent intent) {
        // Returns null when the intent carries no RemoteInput results, which makes onReceive
        // return early.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence("REPLY");
        }
        return null;
    }

}
