/*
 * Frames a crane scene in a fixed-size view and draws it with a small software rasterizer. The
 * constructor gathers the scene's extents and projects them through the yaw/pitch rotation in
 * project. From that it picks scale and the pixel origin cx, cy, which every later method reuses,
 * so a new view needs a new instance. draw fills a DepthRaster with a ground grid, shaded mesh
 * triangles and mesh edges, then copies it onto the canvas. pick runs the same projection to find
 * the instance under a screen point, clipMatrix expresses that mapping as a 4x4 matrix, and
 * outline and line draw straight onto the canvas.
 */
package com.elsalor.crane;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.List;

final class SharedScene {
    final List<SharedModels.Instance> instances;
    final double gridStep;
    /**
     * Pixel position of the world origin; pixel adds the projected coordinates times scale to it.
     */
    final double cx;
    final double cy;
    final double scale;
    final double yaw;
    final double pitch;
    /**
     * Half-width of the square ground grid: the largest absolute extent of the crane reach or any
     * object envelope, plus 4.
     */
    final double ground;
    /**
     * The box that was framed, as {minX, maxX, minY, maxY, top}; it can be passed to another
     * instance to reuse the same framing.
     */
    final double[] fitBounds;
    final int width;
    final int height;

    /**
     * Defaults to box framing with no fixed bounds.
     */
    SharedScene(SharedModels models, CraneCore.Scene scene, int width, int height,
                double yaw, double pitch, double zoom, float density) {
        this(models, scene, width, height, yaw, pitch, zoom, density, false);
    }

    SharedScene(SharedModels models, CraneCore.Scene scene, int width, int height,
                double yaw, double pitch, double zoom, float density, boolean exportFraming) {
        this(models, scene, width, height, yaw, pitch, zoom, density, exportFraming, null);
    }

    SharedScene(SharedModels models, CraneCore.Scene scene, int width, int height,
                double yaw, double pitch, double zoom, float density, boolean exportFraming,
                double[] fitBounds) {
        instances = models.scene(scene);
        gridStep = scene.yards ? 4.572 : 5;
        this.yaw = yaw;
        this.pitch = pitch;
        this.width = width;
        this.height = height;
        // Minimum extents, radius 8 and height 5, so an empty or tiny scene still gets a usable
        // view. Only each pose point's first coordinate feeds radius, and the radius box is
        // symmetric about the origin.
        double radius = 8;
        double top = 5;
        for (CraneCore.Pose pose : scene.aux.poses) {
            for (double[] point : CraneCore.points(scene.model, scene.boom, scene.aux, pose)) {
                radius = Math.max(radius, Math.abs(point[0]));
                top = Math.max(top, point[2]);
            }
        }
        double minX = -radius;
        double maxX = radius;
        double minY = -radius;
        double maxY = radius;
        for (CraneCore.Obj object : scene.objects) {
            // The envelope runs from x to x + width but is centred on y, hence the halved depth.
            CraneCore.Obj envelope = PlacementGroups.envelope(object);
            minX = Math.min(minX, envelope.x);
            maxX = Math.max(maxX, envelope.x + envelope.width);
            minY = Math.min(minY, envelope.y - envelope.depth / 2);
            maxY = Math.max(maxY, envelope.y + envelope.depth / 2);
            top = Math.max(top, envelope.top());
        }
        ground = Math.max(radius, Math.max(Math.max(Math.abs(minX), Math.abs(maxX)),
                Math.max(Math.abs(minY), Math.abs(maxY)))) + 4;
        // This override comes after ground, so the grid still covers the whole scene while the
        // framing uses the given box.
        if (fitBounds != null) {
            minX = fitBounds[0];
            maxX = fitBounds[1];
            minY = fitBounds[2];
            maxY = fitBounds[3];
            top = fitBounds[4];
        }
        this.fitBounds = new double[] {minX, maxX, minY, maxY, top};
        double minPixelX = 1e9;
        double maxPixelX = -1e9;
        double minPixelY = 1e9;
        double maxPixelY = -1e9;
        // Projects the eight corners of the box, from ground level up to top, to get its extents
        // in projected space at scale 1.
        for (double x : new double[] {minX, maxX}) {
            for (double y : new double[] {minY, maxY}) {
                for (double z : new double[] {0, top}) {
                    double[] point = project(x, y, z);
                    minPixelX = Math.min(minPixelX, point[0]);
                    maxPixelX = Math.max(maxPixelX, point[0]);
                    minPixelY = Math.min(minPixelY, point[1]);
                    maxPixelY = Math.max(maxPixelY, point[1]);
                }
            }
        }
        // Export framing fits the projected mesh vertices instead of the scene box.
        if (exportFraming) {
            minPixelX = 1e9;
            maxPixelX = -1e9;
            minPixelY = 1e9;
            maxPixelY = -1e9;
            for (SharedModels.Instance instance : instances) {
                // Vertices are 9 floats apart; the first three are a model-space position, placed
                // in the world by the instance matrix.
                for (int i = 0; i < instance.mesh.vertices.length; i += 9) {
                    double[] world = SharedModels.point(instance.matrix,
                            instance.mesh.vertices[i], instance.mesh.vertices[i + 1],
                            instance.mesh.vertices[i + 2]);
                    double[] screen = project(world[0], world[1], world[2]);
                    minPixelX = Math.min(minPixelX, screen[0]);
                    maxPixelX = Math.max(maxPixelX, screen[0]);
                    minPixelY = Math.min(minPixelY, screen[1]);
                    maxPixelY = Math.max(maxPixelY, screen[1]);
                }
            }
        }
        // Fits the projected span inside the view minus margins of 36 and 68 density units. Each
        // span is floored at 10 and the result at 0.1. Example: width 1080, density 3 and a span
        // of 50 give (1080 - 108) / 50 = 19.44 pixels per unit, unless the height ratio is
        // smaller.
        double rawScale = Math.max(0.1, Math.min(
                (width - 36 * density) / Math.max(10, maxPixelX - minPixelX),
                (height - 68 * density) / Math.max(10, maxPixelY - minPixelY)));
        scale = rawScale * zoom;
        // Centres the projected box in the view; cy is also shifted down by 4 density units.
        cx = width / 2.0 - (minPixelX + maxPixelX) * scale / 2;
        cy = height / 2.0 + 4 * density - (minPixelY + maxPixelY) * scale / 2;
    }

    /**
     * Rotates about the vertical axis by yaw, then tilts by pitch. It returns screen x, screen y
     * (which shrinks as z rises) and a depth along the view axis, all unscaled; pixel and line
     * apply scale, cx and cy.
     */
    double[] project(double x, double y, double z) {
        double yawR = CraneCore.rad(yaw);
        double pitchR = CraneCore.rad(pitch);
        double x1 = x * Math.cos(yawR) + y * Math.sin(yawR);
        double y1 = x * Math.sin(yawR) - y * Math.cos(yawR);
        return new double[]{x1, -z * Math.cos(pitchR) + y1 * Math.sin(pitchR), z * Math.sin(pitchR) + y1 * Math.cos(pitchR)};
    }

    /**
     * Expresses the same mapping as pixel as a column-major matrix into clip space. x maps to 2 *
     * (cx + scale * x1) / width - 1, y is flipped to 1 - 2 * pixelY / height, and z is minus the
     * projected depth divided by 1000.
     */
    float[] clipMatrix() {
        double yawR = CraneCore.rad(yaw);
        double pitchR = CraneCore.rad(pitch);
        double cYaw = Math.cos(yawR);
        double sYaw = Math.sin(yawR);
        double cPitch = Math.cos(pitchR);
        double sPitch = Math.sin(pitchR);
        return new float[] {
                (float) (2 * scale * cYaw / width),
                (float) (-2 * scale * sYaw * sPitch / height),
                (float) (-sYaw * cPitch / 1000),
                0,
                (float) (2 * scale * sYaw / width),
                (float) (2 * scale * cYaw * sPitch / height),
                (float) (cYaw * cPitch / 1000),
                0,
                0,
                (float) (2 * scale * cPitch / height),
                (float) (-sPitch / 1000),
                0,
                (float) (2 * cx / width - 1),
                (float) (1 - 2 * cy / height),
                0,
                1
        };
    }

    /**
     * Returns pixel x, pixel y and the unscaled depth from project.
     */
    double[] pixel(double[] world) {
        double[] point = project(world[0], world[1], world[2]);
        return new double[]{cx + point[0] * scale, cy + point[1] * scale, point[2]};
    }

    void draw(Canvas canvas, Paint paint) {
        DepthRaster raster = new DepthRaster(width, height, 0xfff3f8f9);
        // The grid starts at a whole multiple of gridStep at or below -ground. For example, ground
        // 23 and step 5 give lines at -25 through 20, each spanning -ground to ground on the other
        // axis. The lines sit at z = -0.025, just below z = 0.
        double startX = -Math.ceil(ground / gridStep) * gridStep;
        for (double pos = startX; pos <= ground; pos += gridStep) {
            raster.line(pixel(new double[] {pos, -ground, -0.025}),
                    pixel(new double[] {pos, ground, -0.025}), 0xffe1ecec, 0);
            raster.line(pixel(new double[] {-ground, pos, -0.025}),
                    pixel(new double[] {ground, pos, -0.025}), 0xffe1ecec, 0);
        }
        for (SharedModels.Instance instance : instances) {
            float[] vertices = instance.mesh.vertices;
            // Each triangle takes 27 floats: three vertices of 9. Only the first vertex's entries
            // 6 to 8 scale the colour channels.
            for (int i = 0; i < vertices.length; i += 27) {
                double[] p1 = SharedModels.point(instance.matrix, vertices[i], vertices[i + 1], vertices[i + 2]);
                double[] p2 = SharedModels.point(instance.matrix, vertices[i + 9], vertices[i + 10], vertices[i + 11]);
                double[] p3 = SharedModels.point(instance.matrix, vertices[i + 18], vertices[i + 19], vertices[i + 20]);
                // The cross product of two edges gives the face normal in world space.
                double nx = (p2[1] - p1[1]) * (p3[2] - p1[2]) - (p2[2] - p1[2]) * (p3[1] - p1[1]);
                double ny = (p2[2] - p1[2]) * (p3[0] - p1[0]) - (p2[0] - p1[0]) * (p3[2] - p1[2]);
                double nz = (p2[0] - p1[0]) * (p3[1] - p1[1]) - (p2[1] - p1[1]) * (p3[0] - p1[0]);
                double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
                // The absolute value lights both sides of a face equally. Shade then spans 0.7 to
                // just under 1, so no face drops below 70% of its colour.
                double light = Math.abs((0.35 * nx - 0.45 * ny + 0.82 * nz) / Math.max(0.00001, length));
                double shade = 0.7 + 0.3 * light;
                int base = instance.color;
                // Each channel is clamped at 255 because vertex factors above 1 could push it past
                // a byte.
                int shaded = Color.rgb(
                        (int) Math.min(255, Color.red(base) * vertices[i + 6] * shade),
                        (int) Math.min(255, Color.green(base) * vertices[i + 7] * shade),
                        (int) Math.min(255, Color.blue(base) * vertices[i + 8] * shade));
                raster.triangle(pixel(p1), pixel(p2), pixel(p3), shaded);
            }
        }
        // Edges are rasterized after all triangles, one segment per 6 floats, in a dark colour.
        for (SharedModels.Instance instance : instances) {
            float[] edges = instance.mesh.edges;
            for (int i = 0; i < edges.length; i += 6) {
                raster.line(
                        pixel(SharedModels.point(instance.matrix, edges[i], edges[i + 1], edges[i + 2])),
                        pixel(SharedModels.point(instance.matrix, edges[i + 3], edges[i + 4], edges[i + 5])),
                        0xff46515a, 0.0001);
            }
        }
        Bitmap bmp = Bitmap.createBitmap(raster.colors, width, height, Bitmap.Config.ARGB_8888);
        // Resets the caller's paint to opaque white with no colour filter, so the bitmap is drawn
        // unaltered.
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);
        paint.setColorFilter(null);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(bmp, 0, 0, paint);
        bmp.recycle();
    }

    /**
     * Returns the ownerId of the instance whose projected triangle covers the point with the
     * largest interpolated depth, or null if no triangle covers it.
     */
    String pick(float screenX, float screenY) {
        double bestDepth = -Double.MAX_VALUE;
        String ownerId = null;
        for (SharedModels.Instance instance : instances) {
            float[] vertices = instance.mesh.vertices;
            for (int i = 0; i < vertices.length; i += 27) {
                double[][] p = new double[3][];
                for (int j = 0; j < 3; j++) {
                    int index = i + j * 9;
                    double[] world = SharedModels.point(instance.matrix,
                            vertices[index], vertices[index + 1], vertices[index + 2]);
                    p[j] = project(world[0], world[1], world[2]);
                    p[j][0] = cx + p[j][0] * scale;
                    p[j][1] = cy + p[j][1] * scale;
                }
                double denominator = (p[1][1] - p[2][1]) * (p[0][0] - p[2][0]) +
                        (p[2][0] - p[1][0]) * (p[0][1] - p[2][1]);
                // A triangle seen edge-on has zero area in screen space and is skipped, which also
                // avoids dividing by zero.
                if (Math.abs(denominator) < 0.00000001) {
                    continue;
                }
                // a, b and c are the barycentric weights of p[0], p[1] and p[2]. The point is
                // inside when all three are non-negative, so points on an edge count as hits.
                double a = ((p[1][1] - p[2][1]) * (screenX - p[2][0]) + (p[2][0] - p[1][0]) * (screenY - p[2][1])) / denominator;
                double b = ((p[2][1] - p[0][1]) * (screenX - p[2][0]) + (p[0][0] - p[2][0]) * (screenY - p[2][1])) / denominator;
                double c = 1 - a - b;
                if (a < 0 || b < 0 || c < 0) {
                    continue;
                }
                double depth = a * p[0][2] + b * p[1][2] + c * p[2][2];
                if (depth > bestDepth) {
                    bestDepth = depth;
                    ownerId = instance.ownerId;
                }
            }
        }
        return ownerId;
    }

    /**
     * Draws the 12 edges of the object's footprint box from base to top; each of the four corners
     * adds one bottom edge, one top edge and one vertical.
     */
    void outline(Canvas canvas, Paint paint, CraneCore.Obj object) {
        double[][] corners = PlacementGroups.corners(object, 0);
        for (int i = 0; i < 4; i++) {
            double[] first = corners[i];
            double[] second = corners[(i + 1) % 4];
            for (double z : new double[]{object.base, object.top()}) {
                line(canvas, paint, first[0], first[1], z, second[0], second[1], z);
            }
            line(canvas, paint, first[0], first[1], object.base, first[0], first[1], object.top());
        }
    }

    /**
     * Draws directly on the canvas with the caller's paint, bypassing the depth raster, so the
     * line shows through meshes.
     */
    void line(Canvas canvas, Paint paint, double x1, double y1, double z1, double x2, double y2, double z2) {
        double[] a = project(x1, y1, z1);
        double[] b = project(x2, y2, z2);
        canvas.drawLine((float) (cx + a[0] * scale), (float) (cy + a[1] * scale),
                (float) (cx + b[0] * scale), (float) (cy + b[1] * scale), paint);
    }
}
