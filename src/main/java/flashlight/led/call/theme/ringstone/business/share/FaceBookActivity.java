/*
 * Shares an image and then finishes. If the Facebook share dialog can show media content, it
 * shares the bundled share_picture through the Facebook SDK behind a progress dialog, and the
 * share callback dismisses that dialog, shows a toast for the outcome and finishes. Otherwise it
 * opens an ACTION_SEND chooser for the imagePath extra or the bundled picture and finishes right
 * away. Activity results are passed to the callback manager, which is how the Facebook flow
 * delivers its outcome.
 */
package flashlight.led.call.theme.ringstone.business.share;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.widget.ShareDialog;

import flashlight.led.call.theme.ringstone.PermissionResultActivity;

import flashlight.led.call.theme.ringstone.R;
import flashlight.led.call.theme.ringstone.util.StatReporter;
import flashlight.led.call.theme.ringstone.util.ToastUtil;

import java.io.File;

public class FaceBookActivity extends PermissionResultActivity {
    /**
     * Created only on the Facebook dialog path.
     */
    public CallbackManager callbackManager;
    ShareDialog shareDialog;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatReporter.reportActivityEnter(getLocalClassName());
        // The SDK is initialized before canShow and every other SDK call below.
        FacebookSdk.sdkInitialize(this);
        if (ShareDialog.canShow(ShareMediaContent.class)) {
            // In a new activity the field starts null, so the dialog is created here each time.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this, android.R.style
                        .Theme_Material_Light_Dialog);
                progressDialog.setMessage(getString(R.string.loading_data));
            }
            progressDialog.show();
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable
                    .share_picture);
            SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
            ShareMediaContent content = new ShareMediaContent.Builder().addMedium(photo).build();
            // The callback manager must exist before registerCallback, and the dialog must be
            // registered before show so its result is routed back.
            callbackManager = CallbackManager.Factory.create();
            shareDialog = new ShareDialog(this);
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    progressDialog.dismiss();
                    // A success without a post id gets no toast but still dismisses and finishes.
                    if (!TextUtils.isEmpty(result.getPostId())) {
                        ToastUtil.showToast(R.string.share_success);
                    }
                    finish();
                }

                @Override
                public void onCancel() {
                    progressDialog.dismiss();
                    ToastUtil.showToast(R.string.share_canel);
                    finish();
                }

                @Override
                public void onError(FacebookException error) {
                    progressDialog.dismiss();
                    ToastUtil.showToast(R.string.share_fail);
                    finish();
                }
            });
            // AUTOMATIC leaves the SDK to choose how the share dialog is presented.
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        } else {
            String path = getIntent().getStringExtra("imagePath");
            // Without an image path, as from the share options dialog, the bundled share_picture
            // is shared.
            Uri uri = path != null ? Uri.fromFile(new File(path))
                    : Uri.parse("android.resource://" + getPackageName() + "/" + R.drawable.share_picture);
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            // The stream is a file Uri when a path extra is given, or an android.resource Uri
            // built from the package name and the drawable id otherwise.
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.setType("image/*");
            startActivity(Intent.createChooser(share, "Share"));
            // The chooser runs as its own activity, so finishing this one right after starting it
            // does not cancel the share.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This forwarding is how the Facebook dialog's result reaches the callback registered in
        // onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
