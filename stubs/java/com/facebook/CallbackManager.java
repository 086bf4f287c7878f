// Stand-in for the Facebook SDK (com.facebook): a social sign-in/share service that can't be reached here.
// Hands activity results to the SDK's dialogs. No Facebook activity is ever started here, so no
// result is one of the SDK's: nothing is forwarded.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /**
     * Returns true when the result belonged to the SDK and was handled.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false; the SDK's manager claims results for its registered request
                    // codes.
                    return false;
                }
            };
        }
    }
}
