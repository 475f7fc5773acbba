/*
 * Captures the generic type List<Member> so Gson can deserialize a JSON array of members.
 */
package com.welsabex.android.api;

import com.welsabex.android.channels.messages.models.Member;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class MembersTypeToken extends TypeToken<List<Member>> {
    final WelsaBexAPI api;

    MembersTypeToken(WelsaBexAPI api) {
        this.api = api;
    }
}
