/*
 * Base activity for the screens below that sorts runtime-permission results into lists of granted
 * and denied permission names and passes them to two hooks. Both hooks are empty here and are
 * meant to be overridden.
 */
package flashlight.led.call.theme.ringstone;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PermissionResultActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<String> deniedResults = new ArrayList<>();
        List<String> grantedResults = new ArrayList<>();
        // Any result other than PERMISSION_DENIED counts as granted. Both hooks then run on every
        // callback, granted first, even when a list is empty.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                deniedResults.add(permissions[i]);
            } else {
                grantedResults.add(permissions[i]);
            }
        }
        onPermissionsGranted(requestCode, grantedResults);
        onPermissionsDenied(requestCode, deniedResults);
    }

    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * The generic return lets callers assign the result to any View subtype without writing a
     * cast. The cast is unchecked, so a mismatched type fails with ClassCastException at the
     * caller's assignment.
     */
    protected <E extends View> E findView(int viewId) {
        return (E) findViewById(viewId);
    }
}
