/*
 * Hosts a single message-detail fragment under a toolbar with a back icon. It takes the message id
 * from the launching intent and closes when no id is available.
 */
package com.welsabex.android.channels.messages;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welsabex.android.R;
import com.welsabex.android.joinrooms.BaseSingleFragmentActivityWithToolbar;

import icepick.State;

public class MessageInfoActivity extends BaseSingleFragmentActivityWithToolbar {

    public static final String MESSAGE_ID = "MESSAGE_ID";

    @BindView(R.id.main_fragment_container)
    FrameLayout vFragmentContainer;

    @State
    String mMessageId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        setupToolbarWithBackIcon(getString(R.string.message_info));

        Intent incomingIntent = getIntent();
        if (incomingIntent != null) {
            Bundle bundle = incomingIntent.getExtras();
            if (bundle != null) {
                // Runs whenever extras exist, so a missing key sets the field to null even if it
                // held a value before.
                mMessageId = bundle.getString(MESSAGE_ID);
            }
        }

        // Without an id there is nothing to show, so the activity finishes and returns before any
        // fragment transaction is built.
        if (mMessageId == null) {
            finish();
            return;
        }

        MessageInfoFragment fragment = MessageInfoFragment.newInstance(mMessageId);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(vFragmentContainer.getId(), fragment)
                .commit();
    }
}
