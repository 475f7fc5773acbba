/*
 * Declares the Dagger component that carries AppModule's bindings into the app classes listed.
 * Each inject method fills the @Inject fields and methods of the object passed in from one shared
 * graph. Any @Singleton binding, such as SharedPreferences or Gson, is therefore the same instance
 * for every target injected through one component instance, while unscoped bindings are built
 * afresh for each injection.
 */
package com.welsabex.android.injection;

import com.sybenex.uploadservice.UploadService;
import com.welsabex.android.WelsaBexApp;
import com.welsabex.android.ShareWithChannelActivity;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.base.BaseActivity;
import com.welsabex.android.channels.ChannelActivity;
import com.welsabex.android.channels.ChannelFragment;
import com.welsabex.android.channels.ChannelInputHelper;
import com.welsabex.android.channels.RoomDialogFragment;
import com.welsabex.android.channels.UserProfileFragment;
import com.welsabex.android.channels.channeldetails.ChannelDetailsFragment;
import com.welsabex.android.channels.invitemembers.AddPeopleActivity;
import com.welsabex.android.channels.messages.MessageInfoFragment;
import com.welsabex.android.channels.messages.scheduling.BaseJob;
import com.welsabex.android.filebrowser.SharedFilesDetailFragment;
import com.welsabex.android.filebrowser.SharedFilesFragment;
import com.welsabex.android.gcm.GCMNotificationDismissedReceiver;
import com.welsabex.android.gcm.MyFcmListenerService;
import com.welsabex.android.gcm.RegistrationIntentService;
import com.welsabex.android.joinrooms.JoinRoomsFragment;
import com.welsabex.android.mainactivity.MainActivity;
import com.welsabex.android.mainactivity.channellist.ChannelListAdapter;
import com.welsabex.android.mainactivity.channellist.ChannelListFragment;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = AppModule.class)
public interface AppComponent {

    void inject(UploadService uploadService);

    /**
     * Application (app level)
     */

    void inject(WelsaBexApp target);


    /**
     * Share to app (app level)
     */
    void inject(ShareWithChannelActivity target);


    /**
     * API Requests
     */

    void inject(WelsaBexAPI target);


    /**
     * Activities
     */

    void inject(BaseActivity target);

    /**
     * Dagger picks the overload by the argument's compile-time type and injects only members
     * declared in that type and its supertypes, so a subclass passed as its parent type gets none
     * of its own fields filled.
     */
    void inject(ChannelActivity target);


    /**
     * Fragments
     */

    void inject(ChannelFragment target);

    void inject(ChannelInputHelper channelInputHelper);

    void inject(RoomDialogFragment baseActivity);

    void inject(UserProfileFragment userProfileFragment);

    void inject(ChannelDetailsFragment channelDetailsFragment);

    void inject(AddPeopleActivity addPeopleActivity);

    void inject(MessageInfoFragment messageInfoFragment);

    /**
     * Any job passed here is injected as a BaseJob, so only fields declared on BaseJob or its
     * supertypes are set.
     */
    void inject(BaseJob sendMessagesJob);

    void inject(SharedFilesDetailFragment target);

    void inject(SharedFilesFragment channelDetailsFragment);


    /**
     * GCM
     */
    void inject(GCMNotificationDismissedReceiver target);


    void inject(MyFcmListenerService target);

    void inject(RegistrationIntentService target);


    /**
     * Join Rooms
     */
    void inject(JoinRoomsFragment joinRoomsFragment);

    void inject(MainActivity mainActivity);

    void inject(ChannelListAdapter channelListAdapter);

    void inject(ChannelListFragment channelListFragment);
}
