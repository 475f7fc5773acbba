/*
 * Shows a user avatar in a Fresco drawee view as a circle with a thin light-gray border. It loads
 * the image from the URL when one is given and otherwise shows the default avatar drawable, which
 * also serves as the placeholder while loading.
 */
package com.welsabex.android.mainactivity.channellist;

import android.app.Activity;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.welsabex.android.R;
import com.welsabex.android.utils.Utils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import javax.annotation.Nullable;

public class UserDisplayer {

    public static void displayAvatar(Activity activity, @Nullable String avatarUrl, SimpleDraweeView vAvatarImageView) {
        RoundingParams roundingParams = RoundingParams.asCircle();
        // Border width is 0.5 in Fresco's pixel units, drawn in the gray_light color.
        roundingParams.setBorder(ContextCompat.getColor(activity, R.color.gray_light), 0.5f);

        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(activity.getResources())
                .setPlaceholderImage(Utils.getDrawable(activity, R.drawable.img_default_user_avatar))
                .setRoundingParams(roundingParams)
                .build();
        // A new hierarchy is set on each call, replacing whatever the view had before, such as in
        // a recycled list row.
        vAvatarImageView.setHierarchy(hierarchy);

        // A null URL sets the default drawable directly instead of starting a load.
        if (avatarUrl != null) {
            vAvatarImageView.setImageURI(Uri.parse(avatarUrl));
        } else {
            vAvatarImageView.setImageResource(R.drawable.img_default_user_avatar);
        }
    }
}
