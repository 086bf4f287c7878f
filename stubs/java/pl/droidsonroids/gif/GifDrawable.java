// Stand-in for the GIF renderer (pl.droidsonroids.gif), whose JNI renderer cannot load on the JVM.
// Shows the first frame of a GIF file, decoded with BitmapFactory; there is no animation.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Unlike the library's GifDrawable, which extends Drawable and implements Animatable, this one is
 * a BitmapDrawable, so start, isRunning and the frame methods are absent.
 */
public class GifDrawable extends BitmapDrawable {

    /**
     * Throws IOException when the file can't be read or holds no image.
     */
    public GifDrawable(String filePath) throws IOException {
        super((Resources) null, decodeFirstFrame(filePath));
    }

    private static Bitmap decodeFirstFrame(String filePath) throws IOException {
        if (filePath == null || !new File(filePath).canRead()) {
            throw new FileNotFoundException("cannot read " + filePath);
        }
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            throw new IOException("not an image: " + filePath);
        }
        return bitmap;
    }

    /**
     * Only the first frame is shown, so no animation is running that could be stopped.
     */
    public void stop() {
    }

    /**
     * Frees the decoded frame; the drawable can't be drawn afterwards.
     */
    public void recycle() {
        getBitmap().recycle();
    }
}
