/*
 * Builds the body for "search" / "get_object_detail" from a single id string given to the Builder
 * constructor and passed as the sole param.
 */
package com.welsabex.android.api.retrofit;

public class GetGrapeObjectDetail extends LongPollingBody {

    private GetGrapeObjectDetail(Object... params) {
        super("search", "get_object_detail", params);
    }

    public static class Builder {

        private final String grapeObjectId;

        public Builder(String grapeObjectId) {
            this.grapeObjectId = grapeObjectId;
        }

        public GetGrapeObjectDetail build() {
            return new GetGrapeObjectDetail(grapeObjectId);
        }
    }
}
