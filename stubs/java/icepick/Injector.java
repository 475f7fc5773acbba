/*
 * Replacement, written for this project, of the Icepick library's runtime: the base class of the
 * generated $$Icepick classes and the helper they use to read and write Bundle entries.
 */
package icepick;

import android.os.Bundle;

/**
 * Holder of the types that the generated $$Icepick classes extend and call.
 */
public class Injector {

    /**
     * Base of every generated injector; the chain of super calls ends here, with nothing more to
     * save or restore.
     */
    public static class Object<T> {

        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }

    /**
     * Reads and writes Bundle entries under keys prefixed with the injector's class name, so
     * fields of the same name in different classes do not clash in one Bundle.
     */
    public static class Helper {
        private final String mBaseKey;

        /**
         * Only the key prefix is taken here, while Icepick's Helper also takes a map of Bundlers
         * for custom field types.
         */
        public Helper(String baseKey) {
            mBaseKey = baseKey;
        }

        public int getInt(Bundle state, String key) {
            return state.getInt(mBaseKey + key);
        }

        public void putInt(Bundle state, String key, int value) {
            state.putInt(mBaseKey + key, value);
        }

        public String getString(Bundle state, String key) {
            return state.getString(mBaseKey + key);
        }

        public void putString(Bundle state, String key, String value) {
            state.putString(mBaseKey + key, value);
        }

        public boolean getBoolean(Bundle state, String key) {
            return state.getBoolean(mBaseKey + key);
        }

        public void putBoolean(Bundle state, String key, boolean value) {
            state.putBoolean(mBaseKey + key, value);
        }
    }
}
