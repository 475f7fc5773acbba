/*
 * Builds the "pm"/"open" request that opens a private conversation with a user in an organization.
 */
package com.welsabex.android.api.retrofit;

public class OpenPrivateMessageBody extends LongPollingBody  {
    private OpenPrivateMessageBody(Object... args) {
        super("pm", "open", args);
    }

    public static class Builder {
        private final int organizationId;
        private final int userId;

        public Builder(int organizationId, final int userId) {
            this.organizationId = organizationId;
            this.userId = userId;
        }

        public OpenPrivateMessageBody build() {
            // Argument order is [organizationId, userId]; swapping them targets a different user.
            return new OpenPrivateMessageBody(this.organizationId, this.userId);
        }
    }
}
