/*
 * Loads crane meshes and pictures from the app's shared-visuals assets once per process and turns
 * a CraneCore.Scene into drawable data. A synchronized singleton caches meshes by name, recolored
 * object meshes by type and color, and decoded bitmaps by name. prepare() evicts the previous
 * model's carrier and upper meshes and all pictures when the model changes. scene() returns
 * Instances, each holding a mesh, a column-major 4x4 matrix, a color and an owner id, for the
 * carrier, slewing upper, scene objects, boom, lattice sections, rope, hook and rigging. carrier()
 * instead draws flat side or plan pictures onto a Canvas.
 */
package com.elsalor.crane;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.Matrix;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// 3D 자산과 2D 그림을 앱 안에 한 번만 올리고 화면에서 함께 사용한다.
final class SharedModels {
    /**
     * Vertex data is nine floats per vertex, and indices 6 to 8 of each group are its color. count
     * is length/9, so any leftover floats beyond a multiple of nine are ignored.
     */
    static final class Mesh {
        final FloatBuffer buffer;
        final FloatBuffer edgeBuffer;
        final int count;
        String assetName;
        final float[] vertices;
        final float[] edges;
        /**
         * Both arrays are decoded as little-endian floats and then copied into direct native-order
         * buffers.
         */
        Mesh(byte[] data, byte[] lines) {
            vertices = floats(data); edges = floats(lines); count = this.vertices.length/9;
            buffer = direct(this.vertices); edgeBuffer = direct(this.edges);
        }
        /**
         * Clones the vertices so that recoloring never alters the cached source mesh, but shares
         * its edge array and edge buffer. parseColor throws on a malformed color string.
         */
        Mesh(Mesh source, String color) {
            assetName = source.assetName; vertices = source.vertices.clone(); edges = source.edges; count = source.count;
            int colorValue = android.graphics.Color.parseColor(color);
            for (int i = 0; i < vertices.length; i += 9) {
                // Red counts .30, green .60 and blue .10, capped at 1. A gray of .5 gives .15 +
                // .30 + .05 = .50, so "#FF0000" becomes red .50, green 0, blue 0.
                float light = (float)Math.min(1, .30 * vertices[i + 6] + .60 * vertices[i + 7] + .10 * vertices[i + 8]);
                // Alpha in the parsed color is ignored, and each channel is scaled by the vertex's
                // original brightness.
                vertices[i + 6] = android.graphics.Color.red(colorValue) * light / 255;
                vertices[i + 7] = android.graphics.Color.green(colorValue) * light / 255;
                vertices[i + 8] = android.graphics.Color.blue(colorValue) * light / 255;
            }
            buffer = direct(vertices); edgeBuffer = source.edgeBuffer;
        }
        static float[] floats(byte[] data) {
            // Little-endian is forced regardless of the device's byte order, and a trailing
            // partial float is dropped.
            FloatBuffer source = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
            float[] result = new float[source.remaining()]; source.get(result); return result;
        }
        static FloatBuffer direct(float[] data) {
            FloatBuffer result = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            ((Buffer) result.put(data)).position(0); return result;
        }
    }
    /**
     * The matrix array is stored without copying. ownerId is set by scene() to an object's id or
     * "__boom"; rope, hook and rigging keep "".
     */
    static final class Instance {
        final Mesh mesh; final float[] matrix; final int color; String ownerId = "";
        Instance(Mesh mesh, float[] matrix, int color) { this.mesh = mesh; this.matrix = matrix; this.color = color; }
    }
    static SharedModels singleton; final Context context; final Map<String, Mesh> meshes = new LinkedHashMap<>(); final Map<String, Bitmap> pictures = new LinkedHashMap<>(); String activeModel = "";
    final Map<String, Mesh> coloredMeshes = new LinkedHashMap<>();
    /**
     * Holding the application context keeps the singleton from retaining whichever component first
     * called get().
     */
    static synchronized SharedModels get(Context context) { if (singleton == null) singleton = new SharedModels(context.getApplicationContext()); return singleton; }
    SharedModels(Context context) { this.context = context; }
    /**
     * A failed load is wrapped in IllegalStateException and nothing is cached, so a later call
     * retries the read.
     */
    synchronized Mesh mesh(String name) { Mesh result = meshes.get(name); if (result != null) return result; try { result = new Mesh(read(name + ".mesh"), read(name + ".edge")); result.assetName = name; meshes.put(name, result); return result; } catch (Exception exception) { throw new IllegalStateException("공통 모델을 읽지 못했습니다: " + name, exception); } }
    byte[] read(String name) throws IOException { return AccessClient.read(context.getAssets().open("shared-visuals/" + name), 16000000); }
    synchronized void prepare(String modelId) {
        // Only keys ending in -carrier or -upper are evicted, so unit, object and recolored meshes
        // survive a model change. Calling with the same id evicts nothing, and the mesh calls
        // below are cache hits.
        if (!activeModel.equals(modelId)) { meshes.keySet().removeIf(key -> key.endsWith("-carrier") || key.endsWith("-upper")); pictures.clear(); activeModel = modelId; }
        mesh(modelId + "-carrier"); mesh(modelId + "-upper"); for (String name : new String[]{"beam","box","cylinder","sphere","hook"}) mesh("unit-" + name);
    }
    /**
     * inSampleSize 2 decodes at half width and height. A null decode becomes an IOException, which
     * is wrapped, so failed pictures are not cached.
     */
    synchronized Bitmap image(String name) { Bitmap result = pictures.get(name); if (result != null) return result; try (InputStream input = context.getAssets().open("shared-visuals/" + name + ".png")) { android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options(); options.inSampleSize = 2; result = android.graphics.BitmapFactory.decodeStream(input, null, options); if (result == null) throw new IOException("그림 오류"); pictures.put(name, result); return result; } catch (Exception exception) { throw new IllegalStateException(exception); } }
    synchronized Mesh objectMesh(CraneCore.Obj object) {
        String base = "object-" + object.type;
        // An empty color returns the shared base mesh itself rather than a copy.
        if (object.color.isEmpty()) return mesh(base);
        String key = base + object.color;
        Mesh result = coloredMeshes.get(key);
        if (result == null) {
            result = new Mesh(mesh(base), object.color);
            // The map keeps insertion order and lookups do not reorder it, so when 32 entries
            // exist the oldest inserted key is dropped. The 33rd distinct key evicts the first
            // whether or not it was recently used.
            if (coloredMeshes.size() >= 32) coloredMeshes.remove(coloredMeshes.keySet().iterator().next());
            coloredMeshes.put(key, result);
        }
        return result;
    }
    void carrier(android.graphics.Canvas canvas, CraneCore.Scene scene, boolean overhead, float scale, float x, float y, android.graphics.Paint paint) {
        // The bounds are 32 by 18 units times scale, centred on x and y.
        android.graphics.RectF bounds = new android.graphics.RectF(x - 16 * scale, y - 9 * scale, x + 16 * scale, y + 9 * scale);
        paint.setColor(0xffffffff); paint.setStyle(android.graphics.Paint.Style.FILL); paint.setFilterBitmap(true);
        canvas.drawBitmap(image(scene.model.visualId + (overhead ? "-plan" : "-side-chassis")), null, bounds, paint);
        // The side view squeezes the upper picture horizontally by cos(bearing). At 90 degrees it
        // collapses to zero width, and at 180 degrees the negative scale mirrors it.
        if (!overhead) { canvas.save(); canvas.scale((float)Math.cos(CraneCore.rad(scene.bearing)), 1, x, y); canvas.drawBitmap(image(scene.model.visualId + "-side-upper"), null, bounds, paint); canvas.restore(); }
        // The plan view rotates the upper picture by -bearing about the same centre. The paint's
        // color, style and filtering are left changed afterwards.
        if (overhead) { canvas.save(); canvas.rotate((float)-scene.bearing, x, y); canvas.drawBitmap(image(scene.model.visualId + "-planUpper"), null, bounds, paint); canvas.restore(); }
    }
    static float[] identity() { float[] result = new float[16]; Matrix.setIdentityM(result, 0); return result; }
    /**
     * Calls apply right to left to a point, so it is scaled first, then yawed about z, then
     * translated.
     */
    static float[] transform(double x, double y, double z, double yawDeg, double scaleX, double scaleY, double scaleZ) { float[] matrix = identity(); Matrix.translateM(matrix, 0, (float)x, (float)y, (float)z); Matrix.rotateM(matrix, 0, (float)yawDeg, 0, 0, 1); Matrix.scaleM(matrix, 0, (float)scaleX, (float)scaleY, (float)scaleZ); return matrix; }
    /**
     * Multiplies (x, y, z, 1) by the column-major matrix and drops the w row.
     */
    static double[] point(float[] matrix, double x, double y, double z) { return new double[]{matrix[0]*x+matrix[4]*y+matrix[8]*z+matrix[12], matrix[1]*x+matrix[5]*y+matrix[9]*z+matrix[13], matrix[2]*x+matrix[6]*y+matrix[10]*z+matrix[14]}; }
    void add(List<Instance> instances, String name, float[] matrix, int color) { instances.add(new Instance(mesh(name), matrix, color)); }
    /**
     * Column 0 of the matrix is the full vector from p to q, so the cylinder's local x from 0 to 1
     * spans the bar. Columns 1 and 2 are perpendicular unit vectors scaled by radius. Bars shorter
     * than 1e-7 are skipped.
     */
    void bar(List<Instance> instances, double[] p, double[] q, double radius, int color) {
        double dx=q[0]-p[0], dy=q[1]-p[1], dz=q[2]-p[2], length=Math.sqrt(dx*dx+dy*dy+dz*dz); if (length < 1e-7) return;
        float[] matrix = identity(); double ux=dx/length, uy=dy/length, uz=dz/length;
        // helper axis: y when the bar is nearly vertical, otherwise z
        double ax=0, ay=Math.abs(uz)>.95?1:0, az=Math.abs(uz)>.95?0:1;
        // o is u crossed with the helper axis, normalised. Switching the helper axis at .95 keeps
        // n away from zero. For u=(0,0,1) the helper is (0,1,0), giving o=(-1,0,0).
        double ox=uy*az-uz*ay, oy=uz*ax-ux*az, oz=ux*ay-uy*ax, n=Math.sqrt(ox*ox+oy*oy+oz*oz); ox/=n; oy/=n; oz/=n;
        // u crossed with o needs no normalising because u and o are orthonormal. Continuing the
        // example, this gives (0,-1,0).
        double px=uy*oz-uz*oy, py=uz*ox-ux*oz, pz=ux*oy-uy*ox;
        matrix[0]=(float)dx; matrix[1]=(float)dy; matrix[2]=(float)dz; matrix[4]=(float)(ox*radius); matrix[5]=(float)(oy*radius); matrix[6]=(float)(oz*radius); matrix[8]=(float)(px*radius); matrix[9]=(float)(py*radius); matrix[10]=(float)(pz*radius); matrix[12]=(float)p[0]; matrix[13]=(float)p[1]; matrix[14]=(float)p[2]; add(instances,"unit-cylinder",matrix,color);
    }
    float[] boomTransform(CraneCore.Scene scene, double[] start, double liveDeg, double length, double width, double height) {
        // Yaws about z by bearing, moves to start's x and z, ignoring start[1], then pitches about
        // y by -liveDeg. Local x therefore runs along the boom.
        float[] matrix = transform(0,0,0,scene.bearing,1,1,1); Matrix.translateM(matrix,0,(float)start[0],0,(float)start[2]); Matrix.rotateM(matrix,0,(float)-liveDeg,0,1,0); Matrix.scaleM(matrix,0,(float)length,(float)width,(float)height); return matrix;
    }
    double[] slew(CraneCore.Scene s, double[] local) {
        // Rotates x and y about z by bearing and keeps z. At 90 degrees, (1,0,z) becomes (0,1,z).
        double c=Math.cos(CraneCore.rad(s.bearing)), si=Math.sin(CraneCore.rad(s.bearing));
        return new double[]{local[0]*c-local[1]*si,local[0]*si+local[1]*c,local[2]};
    }
    void lattice(List<Instance> out, CraneCore.Scene s, double[] base, double length, double live, double width, int color) {
        // Zero or negative length draws nothing. There are at least three bays, roughly one per
        // 1.3 units, so length 5 gives ceil(3.85)=4.
        if (length <= 0) return; float[] h=boomTransform(s, base, live, 1, 1, 1); int bays=Math.max(3,(int)Math.ceil(length/1.3));
        // Four chords run from corners at width/2 at the base to width/4 at the tip.
        for (int side : new int[]{-1,1}) for (int z : new int[]{-1,1}) bar(out,point(h,0,side*width/2,z*width/2),point(h,length,side*width/4,z*width/4),.037,color);
        for (int i=0;i<bays;i++) {
            // sf and ef shrink from 1 to .5 along the length to follow the chords' taper, and each
            // bay gets two crossing diagonals per side.
            double sx=i*length/bays, ex=(i+1)*length/bays, sf=1-(double)i/bays*.5, ef=1-(double)(i+1)/bays*.5;
            for (int side : new int[]{-1,1}) { bar(out,point(h,sx,side*width*sf/2,-width*sf/2),point(h,ex,side*width*ef/2,width*ef/2),.025,color); bar(out,point(h,sx,side*width*sf/2,width*sf/2),point(h,ex,side*width*ef/2,-width*ef/2),.025,color); }
        }
    }
    List<Instance> scene(CraneCore.Scene s) {
        prepare(s.model.visualId); List<Instance> out=new ArrayList<>();
        float[] ground=identity(); add(out,s.model.visualId+"-carrier",ground,0xffffffff);
        float[] upper=transform(0,0,0,s.bearing,1,1,1); add(out,s.model.visualId+"-upper",upper,0xffffffff);
        // The origin is moved back half the width along the object's rotated x axis, so a mesh
        // spanning 0 to 1 in local x ends up centred on cx().
        for (CraneCore.Obj o:s.objects){double a=CraneCore.rad(o.rotationDeg);float[] matrix=transform(o.cx()-o.width/2*Math.cos(a),o.y-o.width/2*Math.sin(a),o.base,o.rotationDeg,o.width,o.depth,o.height);out.add(new Instance(objectMesh(o),matrix,0xffffffff));out.get(out.size()-1).ownerId=o.id;}
        // Everything added from here up to the ownerId loop is tagged "__boom". Without a pose,
        // only the carrier, upper and objects are returned.
        int boomStart=out.size();
        if (s.pose == null) return out;
        double[][] p = CraneCore.points(s.model,s.boom,s.aux,s.pose);
        // Colors are chosen from the model type and visualId prefix.
        int hull = s.model.type.equals("truck")?0xff88b83c:s.model.visualId.startsWith("tadano")?0xffe5e9e8:0xfff3bb22;
        int headColor = s.model.visualId.startsWith("tadano")?0xff1263a1:s.model.type.equals("rt")?0xffbd2d31:hull;
        double beamWidth=CraneCore.boomWidth(s.model); double[] start={0,.27,.48,.67,.84}, end={.35,.55,.74,.90,1};
        // The five sections overlap, for example 0 to .35 and .27 to .55 of the boom length. Each
        // is 13% narrower than the one before, the first two use the hull color, and the rest are
        // gray.
        for (int i=0;i<5;i++){double width=(1-i*.13)*beamWidth,length=s.boom.length,s0=start[i]*length; double[] origin={p[0][0]+Math.cos(CraneCore.rad(s.pose.angle))*s0,0,p[0][2]+Math.sin(CraneCore.rad(s.pose.angle))*s0}; add(out,"unit-beam",boomTransform(s,origin,s.pose.angle,(end[i]-start[i])*length,width,width*1.1),i<2?hull:0xff9fa9ab);
            // A 0.09-long collar, .05 wider than its section, marks each section's start.
            add(out,"unit-beam",boomTransform(s,origin,s.pose.angle,.09,width+.05,width*1.1+.05),hull);}
        // front lies 28% of the way from p[0] to p[1], and bridle lies 60% from anchor to front.
        // These are built unrotated and then passed through slew.
        double[] anchor={p[0][0]+.8,0,p[0][2]-.78}, front={p[0][0]+(p[1][0]-p[0][0])*.28,0,p[0][2]+(p[1][2]-p[0][2])*.28};
        double[] bridle={anchor[0]+(front[0]-anchor[0])*.60,0,anchor[2]+(front[2]-anchor[2])*.60};
        bar(out,slew(s,anchor),slew(s,bridle),.12,hull); bar(out,slew(s,bridle),slew(s,front),.065,0xff99a6af);
        double shaftX=p[0][0]-.40, shaftY=.40, shaftZ=p[0][2]-.36;
        bar(out,slew(s,new double[]{shaftX,-shaftY,shaftZ}),slew(s,new double[]{shaftX,shaftY,shaftZ}),.30,0xff303a42);
        // translateM after scaleM offsets the box in unscaled local units before it is sized to
        // .18 by .45 by .46.
        float[] headBox=boomTransform(s,p[1],s.pose.angle,1,1,1); Matrix.translateM(headBox,0,-.09f,0,-.23f); Matrix.scaleM(headBox,0,.18f,.45f,.46f); add(out,"unit-box",headBox,headColor);
        lattice(out,s,p[1],s.aux.extension,s.pose.angle,.48,0xffc79232);
        lattice(out,s,p[2],s.aux.length,s.pose.angle-s.aux.offset,.34,0xff168c97);
        for(int i=boomStart;i<out.size();i++)out.get(i).ownerId="__boom";
        // p[3] goes through slew like the other points here before being used as the rope tip.
        double[] tip=slew(s,p[3]);
        add(out,"unit-sphere",transform(tip[0],tip[1],tip[2],0,.19,.19,.19),0xffc7602e);
        double hookZ=LiftConstraints.hookHeight(s);
        bar(out,tip,new double[]{tip[0],tip[1],hookZ+.15},.019,0xff303a42);
        // The translation comes after the scale, so -.5 moves the block by .15 and centres a
        // 0-to-1 box on the tip along local x.
        float[] block=transform(tip[0],tip[1],hookZ-.18,s.bearing,.30,.25,.36); Matrix.translateM(block,0,-.5f,0,0); add(out,"unit-box",block,headColor);
        add(out,"unit-hook",transform(tip[0],tip[1],hookZ-.30,s.bearing,1,1,1),0xff303a42);
        // Every payload is rigged to the same point at hookZ-.30. Built-in rigging gets one line
        // from its top centre, and any other payload gets two slings from points 28% of its width
        // either side of centre.
        for(CraneCore.Obj o:s.objects)if(o.isPayload()){double[] hook={tip[0],tip[1],hookZ-.30};
            if(o.hasBuiltInRigging())bar(out,new double[]{o.cx(),o.y,o.top()},hook,.018,0xff46515a);
            else{double a=CraneCore.rad(o.rotationDeg),d=o.width*.28;bar(out,new double[]{o.cx()-d*Math.cos(a),o.y-d*Math.sin(a),o.top()},hook,.026,0xffbc872f);bar(out,new double[]{o.cx()+d*Math.cos(a),o.y+d*Math.sin(a),o.top()},hook,.026,0xffbc872f);}}
        return out;
    }
}
