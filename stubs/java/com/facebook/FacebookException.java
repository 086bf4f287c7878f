// Stand-in for the Facebook SDK (com.facebook): a social sign-in/share service that can't be reached here.
// An error of the SDK.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
