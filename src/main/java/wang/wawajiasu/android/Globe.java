/*
 * Draws a decorative wireframe globe: an outline circle, meridians every 20 degrees and parallels
 * from -60 to 60. On a 3-degree grid it places a dot wherever the point lies inside one of the
 * LAND polygons and faces the viewer, and it adds three fixed arcs with end markers. All geometry
 * lives in a 100-unit model space around the origin, and onDraw translates and scales the canvas
 * so that radius 100 fills the computed radius. project writes into the shared point array, so
 * each result must be read before the next call. night selects the position and the colours.
 */
package wang.wawajiasu.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Decorative globe with dotted land masses and route arcs. */
final class Globe extends View {

    /**
     * Multiplies degrees into radians for the trigonometry in project.
     */
    private static final double RAD = Math.PI / 180;
    /**
     * Angle in radians by which project rotates the sphere about its horizontal axis.
     */
    private static final double TILT = Math.toRadians(24);

    /**
     * Each row is one closed polygon given as flat longitude, latitude pairs in whole degrees; the
     * last vertex joins back to the first.
     */
    private static final int[][] LAND = {
            {-10, 36, -9, 44, 3, 51, 9, 56, 6, 61, 20, 71, 32, 70, 45, 66, 70, 73,
                    101, 76, 128, 72, 161, 66, 178, 64, 163, 54, 145, 49, 139, 36,
                    128, 35, 123, 39, 121, 30, 113, 22, 108, 21, 106, 11, 104, 9,
                    99, 18, 96, 17, 92, 22, 87, 22, 80, 9, 76, 9, 69, 23, 60, 26,
                    55, 19, 47, 13, 43, 12, 36, 29, 26, 36, 21, 38, 13, 42, 7, 44, 2, 42},
            {-17, 15, -12, 28, -5, 36, 10, 37, 27, 32, 34, 29, 43, 12, 51, 12,
                    48, 3, 40, -10, 40, -19, 33, -26, 26, -34, 18, -34, 13, -20,
                    10, -5, 4, 5, -8, 5},
            {113, -22, 119, -18, 131, -12, 137, -16, 143, -11, 153, -26,
                    149, -37, 137, -36, 129, -31, 116, -34},
            {95, 5, 101, 1, 106, -6, 105, -7, 98, -1},
            {108, 1, 116, 7, 119, 4, 116, -4, 110, -3},
            {128, 32, 132, 34, 141, 41, 143, 44, 145, 43, 141, 36, 134, 33},
            {118, 18, 122, 18, 125, 8, 124, 6, 120, 12},
            {43, -13, 49, -12, 50, -17, 46, -26, 44, -23}
    };

    private final boolean night;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path line = new Path();
    private final float[] point = new float[2];

    Globe(Context context, boolean night) {
        super(context);
        this.night = night;
        // Marked as not important for accessibility so screen readers skip the decoration.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** Ray-casting point-in-polygon test against the land outlines. */
    private boolean land(int longitude, int latitude) {
        // The first ring that contains the point returns true, so overlapping polygons do not
        // cancel each other out.
        for (int[] ring : LAND) {
            boolean inside = false;
            // prior starts at the last pair, so the closing edge from the last vertex back to the
            // first is also tested.
            for (int index = 0, prior = ring.length - 2;
                 index < ring.length;
                 prior = index, index += 2) {
                int x = ring[index];
                int y = ring[index + 1];
                int px = ring[prior];
                int py = ring[prior + 1];
                // The first test requires the edge to straddle the latitude, which also stops a
                // horizontal edge (py == y) from reaching the division. The second test checks
                // whether the edge's longitude at that latitude lies east of the point. An odd
                // number of such crossings means inside. For example, in the square {0,0, 10,0,
                // 10,10, 0,10} the point (5,5) crosses only the edge at x=10, so it counts as
                // inside.
                boolean crossing = (y > latitude) != (py > latitude)
                        && longitude < (double) ((px - x) * (latitude - y)) / (py - y) + x;
                if (crossing) {
                    inside = !inside;
                }
            }
            if (inside) {
                return true;
            }
        }
        return false;
    }

    /** Projects onto a tilted sphere centred on longitude 98; returns whether the point faces the viewer. */
    private boolean project(double longitude, double latitude) {
        // Longitude 98 maps to the centre. For that longitude at latitude 0, x is 0, y is
        // 100·sin(TILT), and the depth is cos(TILT), which is positive, so the point is
        // visible.
        double lambda = (longitude - 98) * RAD;
        double phi = RAD * latitude;
        double x = Math.cos(phi) * 100 * Math.sin(lambda);
        double y = (Math.sin(TILT) * Math.cos(phi) * Math.cos(lambda)
                - Math.cos(TILT) * Math.sin(phi)) * 100;
        double depth = Math.sin(TILT) * Math.sin(phi)
                + Math.cos(TILT) * Math.cos(phi) * Math.cos(lambda);
        point[0] = (float) x;
        point[1] = (float) y;
        return depth > 0;
    }

    /**
     * Sweeps the free coordinate in 3-degree steps: latitude from -90 to 90 for a meridian, or
     * longitude from -180 to 180 for a parallel. Each time the curve comes back from the far side
     * a new subpath starts with moveTo, so hidden stretches are never joined. The whole curve is
     * drawn in one call.
     */
    private void curve(Canvas canvas, int fixed, boolean meridian) {
        line.reset();
        boolean visible = false;
        for (int value = meridian ? -90 : -180; value <= (meridian ? 90 : 180); value += 3) {
            boolean draw = meridian
                    ? project(fixed, value)
                    : project(value, fixed);
            if (draw) {
                if (visible) {
                    line.lineTo(point[0], point[1]);
                } else {
                    line.moveTo(point[0], point[1]);
                }
                visible = true;
            } else {
                visible = false;
            }
        }
        canvas.drawPath(line, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // For example, a 1000×600 view gives min(480, 402) = 402, and the canvas is then scaled by
        // 4.02.
        float radius = Math.min(getWidth() * 0.48f, getHeight() * 0.67f);
        canvas.translate(getWidth() * (night ? 0.73f : 0.5f),
                getHeight() * (night ? 0.68f : 0.54f));
        canvas.scale(radius / 100f, radius / 100f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.48f);
        paint.setColor(night ? 0x3453AEBD : 0x58A6ECF0);
        canvas.drawCircle(0, 0, 100, paint);
        // Draws 18 meridians at longitudes -180 to 160 and 7 parallels at latitudes -60 to 60.
        for (int longitude = -180; longitude < 180; longitude += 20) {
            curve(canvas, longitude, true);
        }
        for (int latitude = -60; latitude <= 60; latitude += 20) {
            curve(canvas, latitude, false);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(night ? 0x8873C6D0 : 0x9DB6F3E9);
        for (int latitude = -60; latitude <= 78; latitude += 3) {
            // The dot grid covers only longitudes -18 to 177 and latitudes -60 to 78, so land
            // outside that range gets no dots. land is tested first, so project runs only for land
            // points.
            for (int longitude = -18; longitude < 180; longitude += 3) {
                if (land(longitude, latitude) && project(longitude, latitude)) {
                    canvas.drawCircle(point[0], point[1], 0.72f, paint);
                }
            }
        }
        // Each row holds the start longitude and latitude followed by the end longitude and
        // latitude. The endpoints are projected whether or not they face the viewer.
        int[][] routes = {
                {104, 1, 114, 23}, {139, 36, 114, 23}, {55, 25, 114, 23}
        };
        for (int[] route : routes) {
            project(route[0], route[1]);
            // The start point is copied out because the next project call overwrites point.
            float startX = point[0];
            float startY = point[1];
            project(route[2], route[3]);
            line.reset();
            line.moveTo(startX, startY);
            // The control point sits halfway between the endpoints horizontally and 18 units above
            // the higher one, so each arc bows upward.
            line.quadTo((point[0] + startX) / 2f, Math.min(startY, point[1]) - 18f,
                    point[0], point[1]);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.8f);
            paint.setColor(night ? 0xAD7BE2D3 : 0xC1DBFFF6);
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(startX, startY, 1.7f, paint);
            canvas.drawCircle(point[0], point[1], 1.9f, paint);
        }
        // Restores the transform saved at the start, undoing the translate and scale for whatever
        // draws after this view.
        canvas.restore();
    }
}
