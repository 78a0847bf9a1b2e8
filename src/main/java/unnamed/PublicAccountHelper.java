/*
 * Draws the official-account name from Dy.info as a white image 160 pixels high, with a title line
 * and the name both centered. The image is saved through Dy.saveBitmap, a toast reports whether
 * that worked, and the bitmap is then recycled.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.galdario.dysdk.Dy;

public class PublicAccountHelper {

    public static void savePublicAccount(Activity activity) {
        String gzh = Dy.info.getKefuInfo().getGzh();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(36f);
        paint.setTextAlign(Paint.Align.CENTER);
        String title = "微信公众号";
        // The width fits the wider of the two lines plus 40 px on each side. Example: lines
        // measuring 180 and 250 px give a width of 330.
        int width = (int) Math.max(paint.measureText(title), paint.measureText(gzh)) + 80;
        Bitmap bitmap = Bitmap.createBitmap(width, 160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // With center alignment, x is the horizontal midpoint; the two baselines sit at 60 and
        // 120.
        canvas.drawText(title, width / 2f, 60f, paint);
        canvas.drawText(gzh, width / 2f, 120f, paint);
        if (Dy.saveBitmap(activity, bitmap, "gzh_" + gzh + ".png")) {
            Dy.showToast(activity, "公众号已保存到相册，可在微信中搜索关注");
        } else {
            Dy.showToast(activity, "公众号保存失败");
        }
        bitmap.recycle();
    }
}
