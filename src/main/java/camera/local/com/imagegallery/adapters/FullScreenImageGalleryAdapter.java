/*
 * Shows a list of photo files as full-screen pages in a swipeable pager and tints each page's
 * background with a color picked from the photo. When a page is built, Picasso loads the file
 * scaled to the screen width, and PaletteTransformation extracts a Palette from it.
 * getBackgroundColor then picks one swatch, starting with the type chosen in the constructor.
 * Tapping a photo posts a message to the handler supplied by the caller. The static readDrawable
 * and readBitMap decode a file directly, without Picasso.
 */
package camera.local.com.imagegallery.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import camera.local.com.cameraapplication.InfoBean.PhotoBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.imagegallery.activities.FullScreenImageGalleryActivity;
import camera.local.com.imagegallery.enums.PaletteColorType;
import camera.local.com.imagegallery.util.ImageGalleryUtils;
import camera.local.com.imagegallery.view.PaletteTransformation;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

public class FullScreenImageGalleryAdapter extends PagerAdapter {
    /**
     * Backs the pager: its size is the page count and each page position indexes into it, so it
     * must not change size without the pager being told.
     */
    private final List<PhotoBean> mImages;
    /**
     * Preferred swatch for the page background; when null, getBackgroundColor returns -1 and
     * backgrounds are never tinted.
     */
    private final PaletteColorType mPaletteColorType;
    private Handler handler;

    public FullScreenImageGalleryAdapter(final List<PhotoBean> images,
                                         final PaletteColorType paletteColorType,
                                         Handler handler
    ) {
        mImages = images;
        mPaletteColorType = paletteColorType;
        this.handler = handler;
    }

    /**
     * Builds the page for one position, adds it to the container and returns the page view itself
     * as the page key, which isViewFromObject relies on.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) container.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view is attached to the container explicitly further
        // down.
        final View view = inflater.inflate(R.layout.fullscreen_image, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.iv);
        final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.ll);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every tap on the photo sends show_control_layout_handler to the handler given to
                // the constructor, so that handler must not be null.
                handler.sendEmptyMessage(FullScreenImageGalleryActivity.show_control_layout_handler);
            }
        });
        // Each PhotoBean must hold a non-null file, since its absolute path is read with no check.
        String image = mImages.get(position).getPhotoFile().getAbsolutePath();
        Context context = imageView.getContext();
        // getScreenWidth casts this context to an Activity, so the pager must live inside an
        // Activity.
        final int width = ImageGalleryUtils.getScreenWidth(context);
        if (!TextUtils.isEmpty(image)) {
            // A target height of 0 tells Picasso to keep the aspect ratio: on a screen 1080 px
            // wide, a 4000x3000 photo is decoded at 1080x810.
            Picasso.with(imageView.getContext())
                    .load("file://" + image)
                    .resize(width, 0)
                    .transform(PaletteTransformation.instance())
                    .into(imageView, new PaletteTransformation.PaletteCallback(imageView) {

                        // On a load failure the page background is left as the layout set it.
                        @Override
                        public void onError() {

                        }

                        @Override
                        public void onSuccess(Palette palette) {
                            int backgroundColor = getBackgroundColor(palette);
                            // -1 means no swatch was chosen, so the layout's own background stays.
                            if (backgroundColor != -1) {
                                linearLayout.setBackgroundColor(backgroundColor);
                            }
                        }
                    });
        } else {
            // Clears any image left on the view when there is no path to load.
            imageView.setImageDrawable(null);
        }
        // Index 0 puts the new page first among the container's children.
        container.addView(view, 0);
        return view;
    }

    /**
     * Wraps a directly decoded bitmap in a drawable with dithering on, which smooths banding from
     * the 16-bit RGB_565 format used by readBitMap.
     */
    public static android.graphics.drawable.BitmapDrawable readDrawable(String filePath) throws FileNotFoundException {
        BitmapDrawable mDrawable = new BitmapDrawable(readBitMap(filePath));
        mDrawable.setDither(true);
        return mDrawable;
    }

    public static Bitmap readBitMap(String filePath) throws FileNotFoundException {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel and has no alpha, half the memory of ARGB_8888.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        // Throws FileNotFoundException when the path does not exist; if the file is not a
        // decodable image, decodeStream returns null.
        InputStream is = new FileInputStream(new File(filePath));
        return BitmapFactory.decodeStream(is, null, opt);
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    /**
     * Removes the view that instantiateItem returned for this position.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);

    }

    /**
     * Page keys are the page views themselves, so identity comparison is enough.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Returns the first non-zero swatch in a fixed fallback order for the configured type, or -1
     * when the type is null or every swatch is missing. Each getter returns 0 when its swatch is
     * absent, so 0 marks a missing color. Example: with VIBRANT, a vibrant value of 0 and a light
     * vibrant value of 0xFFAABBCC, the light vibrant color is returned.
     */
    private int getBackgroundColor(Palette palette) {
        int backgroundColor = -1;
        int vibrantColor = palette.getVibrantColor(0x000000);
        int lightVibrantColor = palette.getLightVibrantColor(0x000000);
        int darkVibrantColor = palette.getDarkVibrantColor(0x000000);

        int mutedColor = palette.getMutedColor(0x000000);
        int lightMutedColor = palette.getLightMutedColor(0x000000);
        int darkMutedColor = palette.getDarkMutedColor(0x000000);

        if (mPaletteColorType != null) {
            switch (mPaletteColorType) {
                // Vibrant types try the other two vibrant shades first and then muted, light muted
                // and dark muted.
                case VIBRANT:
                    if (vibrantColor != 0) {
                        backgroundColor = vibrantColor;
                    } else if (lightVibrantColor != 0) {
                        backgroundColor = lightVibrantColor;
                    } else if (darkVibrantColor != 0) {
                        backgroundColor = darkVibrantColor;
                    } else if (mutedColor != 0) {
                        backgroundColor = mutedColor;
                    } else if (lightMutedColor != 0) {
                        backgroundColor = lightMutedColor;
                    } else if (darkMutedColor != 0) {
                        backgroundColor = darkMutedColor;
                    }
                    break;
                case LIGHT_VIBRANT:
                    if (lightVibrantColor != 0) {
                        backgroundColor = lightVibrantColor;
                    } else if (vibrantColor != 0) {
                        backgroundColor = vibrantColor;
                    } else if (darkVibrantColor != 0) {
                        backgroundColor = darkVibrantColor;
                    } else if (mutedColor != 0) {
                        backgroundColor = mutedColor;
                    } else if (lightMutedColor != 0) {
                        backgroundColor = lightMutedColor;
                    } else if (darkMutedColor != 0) {
                        backgroundColor = darkMutedColor;
                    }
                    break;
                case DARK_VIBRANT:
                    if (darkVibrantColor != 0) {
                        backgroundColor = darkVibrantColor;
                    } else if (vibrantColor != 0) {
                        backgroundColor = vibrantColor;
                    } else if (lightVibrantColor != 0) {
                        backgroundColor = lightVibrantColor;
                    } else if (mutedColor != 0) {
                        backgroundColor = mutedColor;
                    } else if (lightMutedColor != 0) {
                        backgroundColor = lightMutedColor;
                    } else if (darkMutedColor != 0) {
                        backgroundColor = darkMutedColor;
                    }
                    break;
                // Muted types try the other muted shades first and then vibrant, light vibrant and
                // dark vibrant.
                case MUTED:
                    if (mutedColor != 0) {
                        backgroundColor = mutedColor;
                    } else if (lightMutedColor != 0) {
                        backgroundColor = lightMutedColor;
                    } else if (darkMutedColor != 0) {
                        backgroundColor = darkMutedColor;
                    } else if (vibrantColor != 0) {
                        backgroundColor = vibrantColor;
                    } else if (lightVibrantColor != 0) {
                        backgroundColor = lightVibrantColor;
                    } else if (darkVibrantColor != 0) {
                        backgroundColor = darkVibrantColor;
                    }
                    break;
                case LIGHT_MUTED:
                    if (lightMutedColor != 0) {
                        backgroundColor = lightMutedColor;
                    } else if (mutedColor != 0) {
                        backgroundColor = mutedColor;
                    } else if (darkMutedColor != 0) {
                        backgroundColor = darkMutedColor;
                    } else if (vibrantColor != 0) {
                        backgroundColor = vibrantColor;
                    } else if (lightVibrantColor != 0) {
                        backgroundColor = lightVibrantColor;
                    } else if (darkVibrantColor != 0) {
                        backgroundColor = darkVibrantColor;
                    }
                    break;
                case DARK_MUTED:
                    if (darkMutedColor != 0) {
                        backgroundColor = darkMutedColor;
                    } else if (mutedColor != 0) {
                        backgroundColor = mutedColor;
                    } else if (lightMutedColor != 0) {
                        backgroundColor = lightMutedColor;
                    } else if (vibrantColor != 0) {
                        backgroundColor = vibrantColor;
                    } else if (lightVibrantColor != 0) {
                        backgroundColor = lightVibrantColor;
                    } else if (darkVibrantColor != 0) {
                        backgroundColor = darkVibrantColor;
                    }
                    break;

            }
        }
        return backgroundColor;
    }

    /**
     * Returns the source bitmap unchanged; the key string is what Picasso stores with its cache
     * entries.
     */
    public class CropSquareTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            return source;
        }

        @Override
        public String key() {
            return "square()";
        }
    }
}
