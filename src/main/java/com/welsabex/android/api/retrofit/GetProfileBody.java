/*
 * Builds the body for "users" / "get_profile", with or without a user id; both constructors pass
 * false as the last argument.
 */
package com.welsabex.android.api.retrofit;

public class GetProfileBody extends LongPollingBody {
    public GetProfileBody() {
        super("users", "get_profile", null, false);
    }
    public GetProfileBody(int userId) {
        super("users", "get_profile", userId, false);
    }
}
