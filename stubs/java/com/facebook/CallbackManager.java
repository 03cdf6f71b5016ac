/*
 * Stand-in for the Facebook SDK's CallbackManager (AAR-only, a sign-in/social service): the holder
 * that the dialogs report through.
 */
package com.facebook;

public interface CallbackManager {

    class Factory {
        public static CallbackManager create() {
            // Facebook's CallbackManager declares onActivityResult; this one declares nothing.
            return new CallbackManager() {
            };
        }
    }
}
