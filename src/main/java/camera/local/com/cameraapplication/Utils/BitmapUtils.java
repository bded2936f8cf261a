/*
 * Stamps a fixed text mark into the bottom-right corner of an image. waterMark draws on a mutable
 * ARGB copy of a Bitmap. waterMarkBytes decodes JPEG bytes, runs them through waterMark,
 * re-encodes at full quality and frees both bitmaps. At each failure point the input comes back
 * unchanged, so callers always get usable image data.
 */
package camera.local.com.cameraapplication.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;

/**
 * 图片水印工具
 */
public class BitmapUtils {

    private static final String WATER_MARK_TEXT = "eyemore";

    /**
     * 在图片右下角加上水印文字，返回加了水印的新图片；原图为空时原样返回
     */
    public static Bitmap waterMark(Context context, Bitmap src) {
        if (src == null) {
            return null;
        }
        // Decoded bitmaps can be immutable, and a Canvas needs a mutable one, so the mark is drawn
        // on a mutable copy.
        Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        // copy can return null, for example when memory runs out; the unmarked source is then
        // returned as is.
        if (bitmap == null) {
            return src;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setAlpha(200);
        // 字号按图片宽度取，小图也至少12像素
        float textSize = Math.max(12, Math.min(width, height) / 15f);
        paint.setTextSize(textSize);
        paint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        float margin = textSize / 2;
        float textWidth = paint.measureText(WATER_MARK_TEXT);
        // The y value is the text baseline. Placing it half a text size above the bottom and right
        // edges keeps the glyphs inside the image.
        canvas.drawText(WATER_MARK_TEXT, width - textWidth - margin, height - margin, paint);
        return bitmap;
    }

    /**
     * JPEG 数据加水印后重新编码；无法解码或编码时返回原数据
     */
    public static byte[] waterMarkBytes(Context context, byte[] data) {
        if (data == null || data.length == 0) {
            return data;
        }
        Bitmap src = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (src == null) {
            LogUtils.w("BitmapUtils", "图片解码失败，不加水印");
            return data;
        }
        Bitmap bitmap = waterMark(context, src);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 keeps the added re-encoding loss as small as JPEG allows.
        boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        // The copy differs from src only when waterMark managed to copy, so this check keeps one
        // bitmap from being recycled twice.
        if (bitmap != src) {
            bitmap.recycle();
        }
        src.recycle();
        // A failed or empty encode falls back to the original bytes, so the caller gets data
        // without a mark rather than nothing.
        if (!ok || out.size() == 0) {
            LogUtils.w("BitmapUtils", "图片编码失败，不加水印");
            return data;
        }
        return out.toByteArray();
    }
}
