// Stand-in for the Facebook SDK (com.facebook): a social sign-in/share service that can't be reached here.
// The outcome of a Facebook operation.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
