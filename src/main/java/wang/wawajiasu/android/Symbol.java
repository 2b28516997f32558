/*
 * Draws one of a fixed set of stroked icons, picked by the kind string, on a 24-unit square grid
 * scaled to fit the view and centred in it. The paint and path are fields reused across draws, so
 * onDraw resets the paint style before each icon. The view is marked unimportant for accessibility
 * services.
 */
package wang.wawajiasu.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class Symbol extends View {
    /**
     * An unknown kind draws nothing.
     */
    private final String kind;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    /**
     * The color is set once here; onDraw never changes it.
     */
    Symbol(Context context, String kind, int color) {
        super(context);
        this.kind = kind;
        paint.setColor(color);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 48×32 view gives size 32, a horizontal shift of 8 and a scale of 32/24 ≈ 1.33, so grid
        // units 0–24 span 32 pixels.
        float size = Math.min(getWidth(), getHeight());
        // save and restore keep the translate and scale from leaking into later drawing on the
        // same canvas.
        canvas.save();
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        canvas.scale(size / 24f, size / 24f);
        // Reset on each draw because "more" switches to FILL and "power" widens the stroke, and
        // the shared paint would otherwise keep those settings.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.65f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        switch (kind) {
            case "check":
                canvas.drawLine(5, 12, 10, 17, paint);
                canvas.drawLine(10, 17, 20, 6, paint);
                break;
            case "back":
                canvas.drawLine(5, 12, 19, 12, paint);
                canvas.drawLine(5, 12, 11, 6, paint);
                canvas.drawLine(5, 12, 11, 18, paint);
                break;
            case "menu":
                // Three bars at y = 5, 12 and 19.
                for (int y = 5; y < 20; y += 7) canvas.drawLine(3, y, 21, y, paint);
                break;
            case "more":
                paint.setStyle(Paint.Style.FILL);
                // Three dots at x = 5, 12 and 19.
                for (int x = 5; x <= 19; x += 7) canvas.drawCircle(x, 12, 1.6f, paint);
                break;
            case "user":
                canvas.drawCircle(12, 8, 3.5f, paint);
                // The 190°–350° sweep is the upper half of the oval, forming shoulders below the
                // head.
                canvas.drawArc(4, 13, 20, 25, 190, 160, false, paint);
                break;
            case "globe":
                canvas.drawCircle(12, 12, 9, paint);
                canvas.drawOval(8, 3, 16, 21, paint);
                canvas.drawLine(3, 12, 21, 12, paint);
                break;
            case "right":
                canvas.drawLine(9, 6, 15, 12, paint);
                canvas.drawLine(15, 12, 9, 18, paint);
                break;
            case "power":
                paint.setStrokeWidth(1.8f);
                // Starting at −55° and sweeping 290° leaves a 70° gap centred at the top, where
                // the vertical line passes.
                canvas.drawArc(4, 4, 20, 20, -55, 290, false, paint);
                canvas.drawLine(12, 2.5f, 12, 11, paint);
                break;
            case "rocket":
                // The shared path is reset before each shape so earlier segments aren't drawn
                // again.
                path.reset();
                path.moveTo(12, 2);
                path.cubicTo(8, 5, 7, 10, 8, 15);
                path.lineTo(16, 15);
                path.cubicTo(17, 10, 16, 5, 12, 2);
                path.close();
                canvas.drawPath(path, paint);
                path.reset();
                path.moveTo(7.8f, 11);
                path.quadTo(4, 13, 4, 18);
                path.lineTo(8, 15);
                path.moveTo(16.2f, 11);
                path.quadTo(20, 13, 20, 18);
                path.lineTo(16, 15);
                canvas.drawPath(path, paint);
                canvas.drawCircle(12, 8, 1.5f, paint);
                canvas.drawLine(10, 17.5f, 10, 20, paint);
                canvas.drawLine(13.5f, 18, 13.5f, 22, paint);
                break;
            case "route":
                canvas.drawCircle(5, 17, 2, paint);
                canvas.drawCircle(19, 7, 2, paint);
                path.reset();
                path.moveTo(7, 17);
                path.lineTo(13, 17);
                path.cubicTo(18, 17, 9, 7, 15, 7);
                path.lineTo(17, 7);
                canvas.drawPath(path, paint);
                break;
            case "lock":
                canvas.drawRoundRect(4.5f, 10, 19.5f, 21, 2, 2, paint);
                // The 180°–360° sweep draws the upper half of the oval as the shackle above the
                // body.
                canvas.drawArc(8, 2, 16, 14, 180, 180, false, paint);
                canvas.drawLine(12, 14, 12, 17, paint);
                break;
            default:
                break;
        }
        canvas.restore();
    }
}
