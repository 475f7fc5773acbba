/*
 * Builds the "users"/"set_profile" request. Each setter call adds a key to one options object, and
 * build sends that object as the only arg.
 */
package com.welsabex.android.api.retrofit;

import java.util.HashMap;

/**
 * This body is used to set profile values, request args:<br>
 * <code>{"ns": "users", "action": "set_profile", "args": [params]}</code>
 * <br><br>
 * params is JSON object with data:<br>
 * <code>"show_intro": boolean<br>
 * "timezone": String<br>
 * "compact_mode": boolean<br>
 * "dark_mode": boolean<br>
 * "first_name": String<br>
 * "last_name": String<br>
 * "what_i_do": String<br>
 * "skype_username": String<br>
 * "skype_for_business_email": String<br>
 * "phone_number": String<br>
 * "language": String</code>
 */
public class SetProfileBody extends LongPollingBody {

    private SetProfileBody(Object... args) {
        super("users", "set_profile", args);
    }

    public static class Builder {
        /**
         * Only keys whose setter was called are sent. A repeated call overwrites the earlier
         * value, and passing null stores a null under that key.
         */
        private final HashMap<String, Object> paramsMap = new HashMap<>();

        /**
         * Boxed Boolean lets callers pass null here rather than being forced to send true or
         * false.
         */
        public Builder setShowIntro(final Boolean showIntro) {
            paramsMap.put("show_intro", showIntro);
            return this;
        }

        /**
         * The time zone is stored as the string given; nothing here validates it.
         */
        public Builder setTimeZone(final String timeZone) {
            paramsMap.put("timezone", timeZone);
            return this;
        }

        public Builder setCompactMode(final Boolean compactMode) {
            paramsMap.put("compact_mode", compactMode);
            return this;
        }

        public Builder setDarkMode(final Boolean darkMode) {
            paramsMap.put("dark_mode", darkMode);
            return this;
        }

        public Builder setFirstName(final String firstName) {
            paramsMap.put("first_name", firstName);
            return this;
        }

        public Builder setLastName(final String lastName) {
            paramsMap.put("last_name", lastName);
            return this;
        }

        public Builder setSkypeUsername(final String skypeUsername) {
            paramsMap.put("skype_username", skypeUsername);
            return this;
        }

        /**
         * The setter name is kept as spelled; it writes the "skype_for_business_email" key.
         */
        public Builder setSkypeForBussinesEmail(final String skypeForBusinessEmail) {
            paramsMap.put("skype_for_business_email", skypeForBusinessEmail);
            return this;
        }

        public Builder setPhoneNumber(final String phoneNumber) {
            paramsMap.put("phone_number", phoneNumber);
            return this;
        }

        public Builder setWhatIDo(final String whatIDo) {
            paramsMap.put("what_i_do", whatIDo);
            return this;
        }

        /**
         * Like the other setters, it returns the builder for chaining.
         */
        public Builder setLanguage(final String language) {
            paramsMap.put("language", language);
            return this;
        }

        public SetProfileBody build() {
            // Args are [{...}]. With no setter called this sends one empty object.
            return new SetProfileBody(paramsMap);
        }
    }

}
