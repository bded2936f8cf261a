package camera.local.com.imagegallery.view;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.graphics.Palette;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Transformation;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Picasso transformation that leaves the bitmap as it is and computes its Palette on Picasso's
 * worker thread. PaletteCallback hands that Palette on once the bitmap is in the ImageView.
 */
public class PaletteTransformation implements Transformation {
    private static final PaletteTransformation INSTANCE = new PaletteTransformation();
    /**
     * Palettes by bitmap; an entry goes once its bitmap is no longer referenced.
     */
    private static final Map<Bitmap, Palette> CACHE = new WeakHashMap<>();

    public static PaletteTransformation instance() {
        return INSTANCE;
    }

    private PaletteTransformation() {
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Palette palette = Palette.from(source).generate();
        synchronized (CACHE) {
            CACHE.put(source, palette);
        }
        return source;
    }

    @Override
    public String key() {
        return "palette()";
    }

    /**
     * A bitmap served from Picasso's memory cache skips transform, so its Palette is computed
     * here instead.
     */
    static Palette getPalette(Bitmap bitmap) {
        synchronized (CACHE) {
            Palette palette = CACHE.get(bitmap);
            if (palette == null) {
                palette = Palette.from(bitmap).generate();
                CACHE.put(bitmap, palette);
            }
            return palette;
        }
    }

    /**
     * Callback for into(ImageView, Callback): on success it passes the Palette of the bitmap now
     * shown in the ImageView to onSuccess(Palette). onError() is left to subclasses.
     */
    public static abstract class PaletteCallback implements Callback {
        private ImageView mImageView;

        public PaletteCallback(ImageView imageView) {
            mImageView = imageView;
        }

        public abstract void onSuccess(Palette palette);

        @Override
        public void onSuccess() {
            Drawable drawable = mImageView.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null) {
                    onSuccess(getPalette(bitmap));
                }
            }
        }
    }
}
