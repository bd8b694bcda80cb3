/*
 * Models a crane setup for a site-layout simulation and checks where its boom can work. Model
 * loads a load-chart catalog from JSON as a tree: boom configurations, each with auxiliary-boom
 * options, each with a list of angle entries (Pose). Scene holds the chosen model, boom, aux and
 * pose, plus the slew bearing and the placed objects, and it must be filled by select or restore
 * before anything reads it. evaluate takes a pose through rating, points and world, tests each
 * boom segment against every non-payload object, then checks payload placement and the rated
 * capacity to build a status. manualModel builds a chart-less model through the same JSON
 * constructor.
 */
package com.elsalor.crane;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Crane model, geometry and validation. */
public final class CraneCore {
    /**
     * Only static members and nested types are used, so the class is never instantiated.
     */
    private CraneCore() {}

    public static final String WARNING = "참고용 시뮬레이션입니다. 실제 작업 전 설치 공간·지반 지지력·진입로·전선·주변 간섭과 제조사 제원표를 확인해야 합니다. 현장 여건에 따라 작업이 불가능할 수 있으며 이 결과는 작업 가능 여부를 보장하지 않습니다.";

    public static final String MANUAL_NOTICE = "직접 선택한 임의 모델은 제원표 기반 하중 검증을 제공하지 않습니다.";

    /**
     * TYPES, NAMES and SIZES are parallel arrays with one shared index, which Obj finds by looking
     * the type up in TYPES. Each SIZES row holds height, width and depth in that order: index 1,
     * "container", gives height 3, width 6 and depth 2.5.
     */
    public static final String[] TYPES = {"building","container","truck","trailer","box","cylinder","roof","truss","utility","pylon","tree","ac-unit","load-2","load-4","tonbag","tonbag-pile","h-beam-2","h-beam-vertical","gondola"};
    public static final String[] NAMES = {"건물","컨테이너","트럭","트레일러","정육면체 박스","원통·탱크","지붕·구조물","트러스","전신주","철탑","나무","에어컨 실외기","2줄걸이 양중물","4줄걸이 양중물","톤백 1개","톤백더미","H-빔 (2줄걸이)","H-빔 (세로 양중)","화물용 곤돌라"};
    public static final double[][] SIZES = {{20,20,12},{3,6,2.5},{3.5,9,2.5},{3,12,2.5},{2,2,2},{8,2,2},{5,12,8},{8,10,2},{8,2,2},{15,3,3},{8,4,4},{1.2,1.1,0.6},{2,2,1.5},{2.5,3,2},{1.3,1.1,1.1},{2.4,3.2,2.4},{1.8,6,0.4},{6,0.45,0.45},{3.5,4,2.5}};

    /**
     * Mirrors a bearing to 360 minus bearing and folds it into [0,360). The inner modulo can be
     * negative, so 360 is added and the result reduced again: 90 gives 270, 0 gives 0, -30 gives
     * 30, and 400 gives -40, then 320.
     */
    public static double swingAngle(double bearing) { return (((360.0 - bearing) % 360.0) + 360.0) % 360.0; }

    /**
     * Holds one angle entry of a load chart. Numeric fields missing from the JSON or set to JSON
     * null become NaN through nullable, and the special, heavy and front sub-objects are alternate
     * ratings for the same angle.
     */
    public static final class Pose {
        public final String id; public final double angle, gross, limit, hook, net, rowRadius, rowAngle;
        public final String code, status;
        public final boolean held, fits, numeric, rearOnly; public final int page;
        public final int parts; public final int assumedParts;
        // 방향별 제원: special(선택한 전방 구간), heavy(전방 ±2° 중하중 장치), front(전방 140~220°).
        public final Pose special; public final Pose heavy; public final Pose front;
        /**
         * Directional sub-entries are parsed recursively by this same constructor, so they can
         * carry their own nested entries. Booleans default to false and integers to 0 when absent.
         */
        Pose(JSONObject o) {
            special = o.optJSONObject("special") == null ? null : new Pose(o.optJSONObject("special"));
            heavy = o.optJSONObject("heavy") == null ? null : new Pose(o.optJSONObject("heavy"));
            front = o.optJSONObject("front") == null ? null : new Pose(o.optJSONObject("front"));
            id = o.optString("id"); angle = o.optDouble("angle"); gross = nullable(o, "gross");
            limit = nullable(o, "limit"); hook = nullable(o, "hook"); net = nullable(o, "net");
            rowRadius = nullable(o, "rowRadius"); rowAngle = nullable(o, "rowAngle");
            code = o.optString("code"); status = o.optString("status"); held = o.optBoolean("held");
            fits = o.optBoolean("fits"); numeric = o.optBoolean("numeric"); rearOnly = o.optBoolean("rearOnly"); page = o.optInt("page");
            parts = o.optInt("parts", 0); assumedParts = o.optInt("assumedParts", 0);
        }
    }
    /**
     * Holds an auxiliary boom option. id, name, length, offset and poses are required, so
     * getString, getDouble or getJSONArray throws if they are missing, while extension defaults to
     * 0 and notes may be absent.
     */
    public static final class Aux {
        public final String id; public final String name; public final double length, offset, extension;
        public final List<Pose> poses = new ArrayList<>(); public final List<String> notes = new ArrayList<>();
        Aux(JSONObject o) throws JSONException { id=o.getString("id"); name=o.getString("name"); length=o.getDouble("length"); offset=o.getDouble("offset"); extension=o.optDouble("extension",0); JSONArray p=o.getJSONArray("poses"); for(int i=0;i<p.length();i++) poses.add(new Pose(p.getJSONObject(i))); JSONArray n=o.optJSONArray("notes"); if(n!=null) for(int i=0;i<n.length();i++) notes.add(n.getString(i)); }
    }
    /**
     * Holds a boom configuration. Its options come from the "jibs" key, and Scene.select reads
     * aux.get(0), so a boom used there needs at least one entry.
     */
    public static final class Boom {
        public final String id; public final String label; public final double length; public final List<Aux> aux = new ArrayList<>();
        Boom(JSONObject o) throws JSONException { id=o.getString("id"); label=o.getString("label"); length=o.getDouble("length"); JSONArray a=o.getJSONArray("jibs"); for(int i=0;i<a.length();i++) aux.add(new Aux(a.getJSONObject(i))); }
    }
    /**
     * Holds the immutable catalog record for one crane model. footWidth and footLength may be NaN,
     * and outriggerWidth falls back to 6.0 when the carrier omits it.
     */
    public static final class Model {
        public final String id, visualId, name, type, pdf, sha; public final double tonnes, pivotHeight, pivotOffset;
        public final boolean manual; public final JSONObject manualConfig;
        public final JSONObject carrier, frontChart; public final double outriggerWidth, footWidth, footLength; public final JSONArray previousHashes;
        public final List<Boom> booms = new ArrayList<>();
        /**
         * A model counts as manual only when its id is exactly "manual", and in that case the
         * "manual" object is required and kept as manualConfig. visualId defaults to the model's
         * own id.
         */
        public Model(JSONObject o) throws JSONException {
            frontChart=o.optJSONObject("frontChart");
            id=o.getString("id"); manual=id.equals("manual"); manualConfig=manual?o.getJSONObject("manual"):null;
            visualId=o.optString("visualId", id); name=o.getString("name"); type=o.getString("type");
            tonnes=o.getDouble("tonnes"); JSONObject ref=o.getJSONObject("reference"); pivotHeight=ref.getDouble("height"); pivotOffset=ref.getDouble("offset");
            carrier=o.getJSONObject("carrier"); outriggerWidth=carrier.optDouble("outriggerWidth",6.0);
            JSONObject fp=o.getJSONObject("footprint"); footWidth=nullable(fp,"widthM"); footLength=nullable(fp,"lengthM");
            JSONObject src=o.getJSONObject("source"); pdf=src.getString("filename"); sha=src.getString("sha256"); previousHashes=src.optJSONArray("previousCompatibleSha256");
            JSONArray b=o.getJSONArray("booms"); for(int i=0;i<b.length();i++) booms.add(new Boom(b.getJSONObject(i)));
            // When a frontChart is present, every pose of every boom and aux must carry a special
            // entry, and one specific model id also needs a heavy entry. Any gap throws and
            // rejects the whole model, so a directional catalog is either complete or not loaded.
            if(frontChart!=null){ for(Boom boom:booms) for(Aux a:boom.aux) for(Pose pose:a.poses) { if(pose.special==null||(id.equals("tadano-gr1000n-g4")&&pose.heavy==null)) throw new JSONException("Incomplete directional catalog"); } }
        }
        /**
         * Accepts a saved file's hash when it equals the current source hash or any entry in the
         * optional list of earlier compatible hashes.
         */
        public boolean compatibleSource(String hash) { if(sha.equals(hash)) return true; if(previousHashes!=null) for(int i=0;i<previousHashes.length();i++) if(hash.equals(previousHashes.optString(i))) return true; return false; }
        /**
         * Picks the boom with the greatest length. Collections.max throws NoSuchElementException
         * when the list is empty.
         */
        public Boom largest() { return Collections.max(booms, Comparator.comparingDouble(b -> b.length)); }
    }

    /** 미리 정의하지 않은 AT/RT/트럭형 임의 모델은 검증된 제원표가 없다. */
    public static Model manualModel(Model visual, String type, double boomLength, double auxLength, double auxOffset) throws JSONException {
        // The requested type must be one of the three carrier kinds and must match the visual
        // model's type, because the carrier, pivot height and offset are copied from that visual
        // model.
        if (!Arrays.asList("at", "rt", "truck").contains(type) || !visual.type.equals(type)) throw new IllegalArgumentException("장비 형식을 확인해 주세요.");
        // Bounds are inclusive, and a non-finite value fails just as an out-of-range one does.
        range(boomLength, 1, 200, "원붐 길이"); range(auxLength, 0, 100, "보조 붐 길이"); range(auxOffset, 0, 90, "보조 붐 꺾임 각도");
        JSONObject manual = new JSONObject().put("type", type).put("boomLength", boomLength).put("auxLength", auxLength).put("auxOffset", auxOffset);
        JSONArray poses = new JSONArray();
        // Makes one chart-less pose every 0.25° from 0 to 89, 357 in all, with the slight slack
        // above 89 keeping the last step. None has limit or hook, so both read back as NaN and no
        // capacity check is possible.
        for (double angle = 0.0; angle <= 89.0001; angle += 0.25) poses.put(new JSONObject().put("id", "angle-" + fmt(angle)).put("angle", angle).put("code", "manual-no-chart").put("status", MANUAL_NOTICE));
        // With auxLength 0 the aux id becomes "none" and the offset is forced to 0, so geometry
        // treats it as a zero-length jib.
        JSONObject jib = new JSONObject().put("id", auxLength > 0 ? "manual-aux" : "none").put("name", auxLength > 0 ? fmt(auxLength) + "m · 꺾임 " + fmt(auxOffset) + "°" : "보조 붐 없음").put("length", auxLength).put("offset", auxLength > 0 ? auxOffset : 0).put("poses", poses).put("notes", new JSONArray().put(MANUAL_NOTICE).put("차체·아우트리거·붐 기준점은 형식별 예시입니다. 0~89°는 도구 입력 범위이며 제조사 허용각이 아닙니다."));
        JSONObject boom = new JSONObject().put("id", "manual-boom").put("label", fmt(boomLength) + "m").put("length", boomLength).put("jibs", new JSONArray().put(jib));
        // Goes through the normal Model constructor so the synthetic model gets the same parsing
        // as catalog models. The carrier is rebuilt from its string form so the new model holds
        // its own JSONObject. The empty footprint leaves both footprint sizes NaN, and the fixed
        // hash is what restore later compares against sourceSha256.
        return new Model(new JSONObject()
                .put("id", "manual").put("visualId", visual.id).put("manual", manual)
                .put("name", "직접 선택 · " + (type.equals("at") ? "AT" : type.equals("rt") ? "RT" : "트럭식") + " 임의 모델")
                .put("type", type).put("tonnes", 0)
                .put("reference", new JSONObject().put("height", visual.pivotHeight).put("offset", visual.pivotOffset))
                .put("carrier", new JSONObject(visual.carrier.toString())).put("footprint", new JSONObject())
                .put("source", new JSONObject().put("filename", "").put("sha256", "manual-no-catalog"))
                .put("booms", new JSONArray().put(boom)));
    }

    /**
     * Describes a placed box: x is its edge along X, with cx the centre, while y is its centre
     * along Y with depth/2 on each side. base is the bottom height and top() is base plus height.
     * A NaN weight or slingWeight means unknown.
     */
    public static final class Obj {
        public String id, type, name; public double x,y,base,height,width,depth, rotationDeg=0, weight=Double.NaN, slingWeight=Double.NaN, clearance=0;
        public boolean showSize=true, lifting; public String color="", groupId="";
        /**
         * Places a new object on the bearing ray at 12 m plus 3 m per order, shifting x by half
         * the width so the centre lands on the ray. A container at bearing 0 and order 0 gets dist
         * 12, x = 12 - 3 = 9, y = 0 and centre x 12.
         */
        public Obj(String t,double bearing,int order){ int i=Arrays.asList(TYPES).indexOf(t); if(i<0)throw new IllegalArgumentException("구축물 종류 확인"); type=t; lifting=defaultPayloadType(t); id=UUID.randomUUID().toString(); name=NAMES[i]; height=SIZES[i][0]; width=SIZES[i][1]; depth=SIZES[i][2]; double dist=12+order*3; x=Math.cos(rad(bearing))*dist-width/2; y=Math.sin(rad(bearing))*dist; }
        /**
         * Reads the optional fields before the required ones and checks weights only when the key
         * is present and not null, so an absent or null weight stays NaN. The final validate()
         * applies every remaining rule.
         */
        public Obj(JSONObject o) throws JSONException { color=ObjectColors.validate(o.optString("color","")); if(o.has("showSize")&&!(o.get("showSize") instanceof Boolean)) throw new IllegalArgumentException("사이즈·이름·무게 표시 설정 확인"); groupId=o.has("groupId")?o.getString("groupId"):""; rotationDeg=o.optDouble("rotationDeg",0); showSize=o.optBoolean("showSize",true); id=o.getString("id"); type=o.getString("type"); lifting=o.optBoolean("isLifting",defaultPayloadType(type)); name=o.getString("name"); x=o.getDouble("x"); y=o.getDouble("y"); base=o.getDouble("base"); height=o.getDouble("height"); width=o.getDouble("width"); depth=o.getDouble("depth"); weight=nullable(o,"weightKg"); slingWeight=nullable(o,"slingKg"); clearance=o.optDouble("boomClearanceM",0); range(clearance,0,20,"붐 접근 한도"); if(!o.isNull("weightKg")&&o.has("weightKg")) range(weight,0.000001,200000,"인양물 중량"); if(!o.isNull("slingKg")&&o.has("slingKg")) range(slingWeight,0,25000,"줄걸이 중량"); validate(); }
        /**
         * Also runs after edits, so it normalises as well as checks. The group id is
         * length-checked before trimming, and payload objects lose their group. A building may
         * never be lifting, and a payload's base may reach 5000 m against 150 m for other objects.
         */
        public void validate(){ color=ObjectColors.validate(color); if(groupId==null||groupId.length()>40||groupId.matches("(?s).*[\\p{Cntrl}].*")) throw new IllegalArgumentException("그룹 이름은 40자 이내로 입력해 주세요."); groupId=groupId.trim(); if(isPayload()) groupId=""; range(rotationDeg,0,360,"방향"); if(id==null||!id.matches("[A-Za-z0-9_-]{1,64}")) throw new IllegalArgumentException("구축물 식별자 확인"); if(!Arrays.asList(TYPES).contains(type)) throw new IllegalArgumentException("구축물 종류 확인"); if(name==null||name.trim().isEmpty()||name.length()>60||name.matches("(?s).*[\\p{Cntrl}].*")) throw new IllegalArgumentException("이름은 1~60자로 입력해 주세요."); name=name.trim(); range(x,-250,250,"X 위치"); range(y,-250,250,"Y 위치"); if(type.equals("building")&&lifting) throw new IllegalArgumentException("건물은 양중·인양물로 설정할 수 없습니다."); range(base,0,isPayload()?5000:150,"바닥 높이"); range(height,0.1,150,"높이"); range(width,0.1,200,"세로 폭"); range(depth,0.1,200,"가로 폭"); }
        public double cx(){return x+width/2;} public double top(){return base+height;}
        public boolean isLoad(){return type.equals("load-2")||type.equals("load-4");}
        /**
         * Sets the default for isLifting when the JSON has no explicit value.
         */
        public static boolean defaultPayloadType(String type){return type.equals("load-2")||type.equals("load-4")||type.equals("tonbag-pile")||type.equals("h-beam-2")||type.equals("h-beam-vertical")||type.equals("gondola");}
        /**
         * The lifting flag alone decides payload status, with buildings always excluded even if
         * the flag is set.
         */
        public boolean isPayload(){return lifting&&!type.equals("building");}
        public boolean hasBuiltInRigging(){return isLoad()||type.equals("h-beam-2")||type.equals("h-beam-vertical")||type.equals("gondola");}
        /**
         * Writes unknown weights as JSON null, which nullable turns back into NaN, so a
         * save-and-load round trip keeps the unknown state.
         */
        public JSONObject json() throws JSONException { return new JSONObject().put("id", id).put("color", color).put("groupId", groupId).put("rotationDeg", rotationDeg).put("type", type).put("showSize", showSize).put("isLifting", lifting).put("name", name).put("x", x).put("y", y).put("base", base).put("height", height).put("width", width).put("depth", depth).put("boomClearanceM", clearance).put("weightKg", Double.isFinite(weight)?(Object)weight:JSONObject.NULL).put("slingKg", Double.isFinite(slingWeight)?(Object)slingWeight:JSONObject.NULL); }
    }
    /**
     * Holds mutable editor state. model, boom and aux are null until select or restore runs, and
     * evaluate and available need them set.
     */
    public static final class Scene {
        public Model model; public Boom boom; public Aux aux; public Pose pose;
        public String capacityMode="standard", title="작업 배치도"; public double bearing=0, margin=0, payload=Double.NaN, sling=Double.NaN; public boolean yards=false,labels=true,magnet=true,objectDrivenWeight=false;
        public final List<Obj> objects=new ArrayList<>(); public boolean allowCapacityExceed=false;
        /** 인양물이 있으면 구축물 중량의 합을 그 하중 값으로 삼는다. */
        public void syncPayload(){
            // In the manual-weight mode, payload and sling stay as the user entered them.
            if(!objectDrivenWeight) return;
            double total=0, slingTotal=0; boolean has=false, unknownWeight=false, hasSling=false;
            // A single payload with unknown weight makes the total unknown, while sling sums only
            // the known values: weights 1000 and NaN give payload NaN, and slings 50 and NaN give
            // sling 50. With no payload objects, both become NaN.
            for(Obj item:objects) if(item.isPayload()){ has=true; if(Double.isFinite(item.weight)) total+=item.weight; else unknownWeight=true; if(Double.isFinite(item.slingWeight)){ slingTotal+=item.slingWeight; hasSling=true; } }
            payload=has&&!unknownWeight?total:Double.NaN; sling=hasSling?slingTotal:Double.NaN;
        }
        /** 기존 작업 파일의 하중 선택을 편집 가능한 인양물 객체로 보존한다. */
        public void migratePayloadToObjects(){
            // Files already in object-driven mode only need their totals recomputed.
            if(objectDrivenWeight){ syncPayload(); return; }
            if(Double.isFinite(payload)){
                Obj object=objects.stream().filter(Obj::isPayload).findFirst().orElse(null);
                // Reuses the first payload object, or creates a two-leg load hanging under the
                // hook. p[3] is the boom tip in world coordinates, and the base sits 2.2 m plus
                // the object's height below it, never below ground: tip height 30 and object
                // height 1.5 give base 26.3.
                if(object==null){ object=new Obj("load-2",bearing,0); if(pose!=null){ double[][]p=world(this,pose); object.x=p[3][0]-object.width/2; object.y=p[3][1]; object.base=Math.max(0,p[3][2]-2.2-object.height); } objects.add(object); }
                object.weight=payload; object.slingWeight=sling;
            }
            // The flag is set even when payload was NaN and no object was created, so later totals
            // come only from objects.
            objectDrivenWeight=true; syncPayload();
        }
        /**
         * Returns to the standard chart and picks the longest boom, its first aux option and the
         * pose whose angle is closest to 60°.
         */
        public void select(Model next){ capacityMode="standard"; model=next; boom=next.largest(); aux=boom.aux.get(0); pose=nearest(aux.poses,60); }
        /**
         * Keeps only clear poses. A pose is accepted when capacity excess is allowed, the model is
         * manual, or it is not overweight and either the payload is unknown or the chart is
         * comparable. Non-overweight poses with a finite limit and hook go to a review list, which
         * is returned only when nothing was accepted.
         */
        public List<Pose> available(){ List<Pose> out=new ArrayList<>(), review=new ArrayList<>(); for(Pose p:aux.poses){ Result r=evaluate(this,p); if(!r.clear)continue; if(allowCapacityExceed||model.manual||(!r.overweight&&(!Double.isFinite(payload)||r.comparable))) out.add(p); else if(!r.overweight&&Double.isFinite(rating(this,p).limit)&&Double.isFinite(rating(this,p).hook)) review.add(p); } return out.isEmpty()?review:out; }
        /**
         * Version 7 matches the upper bound restore accepts. The manual configuration is written
         * only for manual models, so restore can require it to match exactly.
         */
        public JSONObject json() throws JSONException { JSONArray arr=new JSONArray(); for(Obj o:objects) arr.put(o.json()); return new JSONObject().put("format","crane-native-project").put("version",7).put("capacityMode",capacityMode).put("allowCapacityExceed",allowCapacityExceed).put("objectDrivenWeight",objectDrivenWeight).put("sourceSha256",model.sha).put("modelId",model.id).put("manual",model.manual?new JSONObject(model.manualConfig.toString()):JSONObject.NULL).put("boomId",boom.id).put("auxId",aux.id).put("poseId",pose==null?"":pose.id).put("title",title).put("bearing",bearing).put("margin",margin).put("payloadKg",Double.isFinite(payload)?(Object)payload:JSONObject.NULL).put("slingKg",Double.isFinite(sling)?(Object)sling:JSONObject.NULL).put("yards",yards).put("labels",labels).put("magnet",magnet).put("objects",arr); }
        /**
         * Every check runs before any field is assigned, so a rejected file leaves the scene
         * unchanged. The boom and aux ids must exist, but an unknown pose id becomes a null pose.
         * More than 22 objects or any duplicate id is rejected. Files older than version 3 copy
         * the scene margin into each building's clearance, because the scene margin is reset to 0
         * on commit. The two front modes need a frontChart, and the heavy mode is limited to one
         * specific model id.
         */
        public void restore(JSONObject o, Model catalogModel) throws JSONException { if(!o.optString("format").equals("crane-native-project")||o.optInt("version")<1||o.optInt("version")>7||!o.optString("modelId").equals(catalogModel.id)||!catalogModel.compatibleSource(o.optString("sourceSha256"))) throw new IllegalArgumentException("작업 파일 형식 또는 제원 출처가 다릅니다."); if(catalogModel.manual){ JSONObject m=o.getJSONObject("manual"); if(!m.getString("type").equals(catalogModel.type)||m.getDouble("boomLength")!=catalogModel.manualConfig.getDouble("boomLength")||m.getDouble("auxLength")!=catalogModel.manualConfig.getDouble("auxLength")||m.getDouble("auxOffset")!=catalogModel.manualConfig.getDouble("auxOffset")) throw new IllegalArgumentException("직접 입력 구성 확인"); } Boom nextBoom=catalogModel.booms.stream().filter(b->b.id.equals(o.optString("boomId"))).findFirst().orElseThrow(()->new IllegalArgumentException("붐 구성 확인")); Aux nextAux=nextBoom.aux.stream().filter(a->a.id.equals(o.optString("auxId"))).findFirst().orElseThrow(()->new IllegalArgumentException("보조 붐 확인")); Pose nextPose=nextAux.poses.stream().filter(p->p.id.equals(o.optString("poseId"))).findFirst().orElse(null); double nextBearing=o.getDouble("bearing"), nextMargin=o.optDouble("margin",0), nextPayload=nullable(o,"payloadKg"), nextSling=nullable(o,"slingKg"); range(nextBearing,0,360,"회전각"); range(nextMargin,0,20,"붐 접근 한도"); if(!o.isNull("payloadKg")) range(nextPayload,0.000001,4200000,"인양물 중량"); if(!o.isNull("slingKg")) range(nextSling,0,525000,"줄걸이 중량"); String nextTitle=o.optString("title","작업 배치도"); if(nextTitle.length()>60||nextTitle.matches("(?s).*[\\p{Cntrl}].*")) throw new IllegalArgumentException("작업 이름 확인"); JSONArray source=o.getJSONArray("objects"); if(source.length()>22) throw new IllegalArgumentException("저장 파일의 구축물 수를 확인해 주세요."); List<Obj> nextObjects=new ArrayList<>(); Set<String> ids=new HashSet<>(); for(int i=0;i<source.length();i++){ Obj item=new Obj(source.getJSONObject(i)); if(o.optInt("version")<3&&item.type.equals("building")) item.clearance=nextMargin; if(!ids.add(item.id)) throw new IllegalArgumentException("중복 구축물"); nextObjects.add(item);} if(o.has("allowCapacityExceed")&&!(o.get("allowCapacityExceed") instanceof Boolean)) throw new IllegalArgumentException("제원초과 작업 허용 설정 확인"); String nextMode=o.optString("capacityMode","standard"); if(!Arrays.asList("standard","front-special","front-heavy").contains(nextMode)||(!nextMode.equals("standard")&&catalogModel.frontChart==null)||(nextMode.equals("front-heavy")&&!catalogModel.id.equals("tadano-gr1000n-g4"))) throw new IllegalArgumentException("방향별 제원 선택 확인");
            // Objects are replaced before syncPayload and LiftConstraints.sync run, so both see
            // the restored layout.
            capacityMode=nextMode; allowCapacityExceed=o.optBoolean("allowCapacityExceed",false); model=catalogModel;boom=nextBoom;aux=nextAux;pose=nextPose;title=nextTitle;bearing=nextBearing;margin=0;yards=o.optBoolean("yards",false);payload=nextPayload;sling=nextSling;labels=o.optBoolean("labels",true);magnet=o.optBoolean("magnet",true); objectDrivenWeight=o.optBoolean("objectDrivenWeight",false); objects.clear(); objects.addAll(nextObjects); syncPayload(); LiftConstraints.sync(this); }
    }
    /**
     * Holds evaluate's output. The default status asks the user to pick an angle and is what a
     * null pose returns, while the entry fields stay NaN until some object is entered.
     */
    public static final class Result { public double[][] points; public double radius,height,limit,required,entry=Double.NaN,entryNear=Double.NaN,entryTop=0, excessKg=Double.NaN; public String status="각도를 선택해 주세요.", entryName="", obstacle=""; public boolean clear=false,overweight=false,comparable=false,fit=false,liftBlocked=false,clearanceBlocked=false; }

    /**
     * Turns both a missing key and an explicit JSON null into NaN, and optDouble also yields NaN
     * for a non-numeric value.
     */
    public static double nullable(JSONObject o,String key){ return o.isNull(key)?Double.NaN:o.optDouble(key,Double.NaN); }
    /**
     * fmt prints two decimals and then strips trailing zeros and a dangling dot: 2.50 gives "2.5",
     * 100.00 gives "100", 1.234 gives "1.23", and a non-finite value gives a dash.
     */
    public static double rad(double deg){return Math.PI*deg/180;} public static double clamp(double v,double a,double b){return Math.max(a,Math.min(b,v));} public static String fmt(double n){ if(!Double.isFinite(n)) return "—"; return String.format(Locale.US,"%.2f",n).replaceAll("0+$","").replaceAll("\\.$",""); }
    /**
     * 1500 gives "1500kg(1.5ton)", and a non-finite value gives the unconfirmed label.
     */
    public static String mass(double kg){return Double.isFinite(kg)?fmt(kg)+"kg("+String.format(Locale.US,"%.1f",kg/1000)+"ton)":"미확인";}
    /**
     * Both bounds are inclusive, and NaN or infinite values always fail.
     */
    public static void range(double n,double min,double max,String label){ if(!Double.isFinite(n)||n<min||n>max) throw new IllegalArgumentException(label+": "+fmt(min)+"~"+fmt(max)+" 범위로 입력해 주세요."); }
    /**
     * off is the angular distance of the bearing from 0°, in [0,180]: 350 gives (890 % 360) - 180
     * = -10, so 10. Within halfWidth, or within 2° in the heavy mode, the directional label is
     * used. The same rule inside rating picks special or heavy, and falls back to the plain pose
     * when that entry is null. Outside the front band, rating uses the pose's front entry for
     * bearings from 140 to 220.
     */
    public static String chartLabel(Scene s){ if(s.model.frontChart==null||s.capacityMode.equals("standard")) return "표준 전주"; double half=s.capacityMode.equals("front-heavy")?2:s.model.frontChart.optDouble("halfWidth"); double off=Math.abs(((s.bearing+540)%360)-180); return off<=half?(s.capacityMode.equals("front-heavy")?"Smart Chart 1(전방 2° · 중하중 장치)":s.model.frontChart.optString("label")):"표준 전주 · 선택한 전방 구간 밖"; }
    /**
     * Matches chartLabel's half-width rule, so the stated angle is the one actually applied.
     */
    public static String frontCondition(Scene s){ return s.model.frontChart==null?"":"앞·뒤 최대 "+fmt(s.model.frontChart.optDouble("width"))+"m 전개"+(s.model.id.equals("tadano-gr1000n-g4")?" · CW 4t":"")+" · 차량 전방 좌우 "+fmt(s.capacityMode.equals("front-heavy")?2:s.model.frontChart.optDouble("halfWidth"))+"°"; }
    /** 붐 좌표의 후방 0°와 방향별 제원의 전방 0°를 맞춰 실제 적용되는 하중표를 고른다. */
    public static Pose rating(Scene s,Pose p){ if(p!=null&&s.model.frontChart!=null&&!s.capacityMode.equals("standard")){ double half=s.capacityMode.equals("front-heavy")?2:s.model.frontChart.optDouble("halfWidth"); double off=Math.abs(((s.bearing+540)%360)-180); if(off<=half){ Pose chosen=s.capacityMode.equals("front-heavy")?p.heavy:p.special; if(chosen!=null) return chosen; } } double b=((s.bearing%360)+360)%360; return p!=null&&p.front!=null&&b>=140&&b<=220?p.front:p; }
    /**
     * Returns null for an empty list.
     */
    public static Pose nearest(List<Pose> poses,double target){ return poses.stream().min(Comparator.comparingDouble(p -> Math.abs(p.angle-target))).orElse(null); }
    /**
     * Works in the vertical plane, with x as radius and z as height. The shoulder sits at
     * (-pivotOffset, pivotHeight), the aux root is pushed along the boom by extension, and the aux
     * drops offset degrees below the boom angle. At 60° with offset 1, height 2 and a 20 m boom,
     * the top is at x = -1 + 10 = 9 and z = 2 + 17.32 = 19.32. The returned order, shoulder, top,
     * aux root, tip, is what evaluate indexes.
     */
    public static double[][] points(Model m, Boom b, Aux a, Pose p){ double c=Math.cos(rad(p.angle)), s=Math.sin(rad(p.angle)); double rx=-m.pivotOffset, ry=m.pivotHeight; double[] shoulder={rx,0,ry}, top={rx+b.length*c,0,ry+b.length*s}; double jx=top[0]+a.extension*c, jy=top[2]+a.extension*s; double[] end={jx+a.length*Math.cos(rad(p.angle-a.offset)),0,jy+a.length*Math.sin(rad(p.angle-a.offset))}; return new double[][]{shoulder,top,{jx,0,jy},end}; }
    /**
     * Rotates each point about the vertical axis by the bearing. y must be computed from the
     * unrotated x before x is scaled. points returns fresh arrays, so the in-place change touches
     * nothing else.
     */
    public static double[][] world(Scene s,Pose p){ double[][] q=points(s.model,s.boom,s.aux,p); double r=Math.cos(rad(s.bearing)), k=Math.sin(rad(s.bearing)); for(double[] v:q){v[1]=v[0]*k;v[0]*=r;} return q; }
    /**
     * Runs a slab test of segment a–b against the object's box in its local frame, grown by margin
     * on every side, with the bottom never below ground. Each axis narrows the parameter window
     * [t0,t1]. A segment parallel to an axis fails at once if it lies outside that slab, and an
     * empty window means no hit.
     */
    public static boolean hitSegment(double[] a,double[] b,Obj o,double margin){ a=PlacementGroups.local(o,a); b=PlacementGroups.local(o,b); double minx=-o.width/2-margin,maxx=o.width/2+margin,miny=-o.depth/2-margin,maxy=o.depth/2+margin,minz=Math.max(0,o.base-margin),maxz=o.top()+margin,t0=0,t1=1; double[] mn={minx,miny,minz},mx={maxx,maxy,maxz}; for(int i=0;i<3;i++){ double d=b[i]-a[i]; if(Math.abs(d)<1e-10){if(a[i]<mn[i]||a[i]>mx[i])return false;}else{ double ta=(mn[i]-a[i])/d,tb=(mx[i]-a[i])/d; if(ta>tb){double swap=ta;ta=tb;tb=swap;} t0=Math.max(t0,ta); t1=Math.min(t1,tb); if(t1<t0)return false; }} return true; }
    // 구축물을 붐 중심선(절단면)으로 잘라 회전할 때의 반경 구간을 잰다
    public static double[] section(Obj o,double bearing){ return section(o,bearing,0); }
    /**
     * Casts a horizontal ray from the crane origin along the bearing into the object's frame,
     * shifting the box by the origin's local position so the ray starts at zero. The result is the
     * distance range inside the footprint, and it is null when the ray misses. A ray crossing near
     * and far faces at 10 m and 16 m returns {10,16}, and lo is negative when the origin is
     * inside.
     */
    public static double[] section(Obj o,double bearing,double margin){ double lo=Double.NEGATIVE_INFINITY, hi=Double.POSITIVE_INFINITY; double[] local=PlacementGroups.local(o,new double[]{0,0,0}); double[] d={Math.cos(rad(bearing-o.rotationDeg)),Math.sin(rad(bearing-o.rotationDeg))}; double[] mn={-o.width/2-margin-local[0],-o.depth/2-margin-local[1]},mx={o.width/2+margin-local[0],o.depth/2+margin-local[1]}; for(int i=0;i<2;i++){ if(Math.abs(d[i])<1e-10){ if(mn[i]>0||mx[i]<0)return null; continue;} double t1=mn[i]/d[i],t2=mx[i]/d[i]; if(t1>t2){double t=t1;t1=t2;t2=t;} lo=Math.max(lo,t1); hi=Math.min(hi,t2); if(hi<lo)return null; } return new double[]{lo,hi}; }
    /**
     * Gives the X extent of the rotated footprint around cx. At rotation 0 half is width/2 +
     * margin, and at 90° it is depth/2 + margin.
     */
    public static double[] sideBounds(Obj o,double bearing,double margin){ double center=o.cx(); double half=Math.abs(Math.cos(rad(o.rotationDeg)))*(o.width/2+margin)+Math.abs(Math.sin(rad(o.rotationDeg)))*(o.depth/2+margin); return new double[]{center-half, center+half}; }
    // 붐을 실제 단면 폭 기준으로 덮는 외접 원 반지름
    public static double boomWidth(Model m){ return m.type.equals("truck")?0.63:(m.carrier.optInt("axleCount",2)>3?0.85:0.72); }
    /**
     * boomWidth is 0.63 for truck models, 0.85 when the carrier has more than 3 axles (2 is
     * assumed if unset), and 0.72 otherwise. Segment 1 uses half the diagonal of a (w+0.05) by
     * (1.1w+0.05) section, while segments 2 and 3 use fixed square sections of 0.48 and 0.34 plus
     * 0.037. With w = 0.72, segment 1 gives about 0.571 and segment 2 gives about 0.376.
     */
    public static double boomEnvelopeRadius(Model m,int i){ double w=boomWidth(m); return i==1?Math.hypot(w+0.05,w*1.1+0.05)/2:(i==2?0.48:0.34)/Math.sqrt(2)+0.037; }
    // 붐 본체 자체의 폭
    public static double boomSideThickness(Model m,int i){ return i==1?boomWidth(m)*1.1+0.05:(i==2?0.48:0.34)+0.074; }
    /**
     * The rated pose replaces the input before any geometry, so the rated entry's angle sets the
     * points. A setup is clear only with a positive radius and every point at or above ground.
     * Payload objects are skipped here and left to LiftConstraints. Each segment is padded by the
     * object's clearance plus its envelope radius, and only a positive clearance marks a clearance
     * block. The entry fields record the nearest object whose section starts ahead of the origin
     * and within the radius while lying below the tip.
     */
    public static Result evaluate(Scene s,Pose pose){Result r=new Result(); if(pose==null)return r; pose=rating(s,pose); r.points=world(s,pose); double[][]q=points(s.model,s.boom,s.aux,pose); r.radius=q[3][0]; r.height=q[3][2]; r.clear=r.radius>0; for(double[]p:r.points)if(p[2]<0)r.clear=false; for(Obj o:s.objects){ if(o.isPayload())continue; if(CarrierPlacement.overlaps(s,o)){ r.clear=false; r.obstacle=o.name; } double allowance=o.clearance; for(int i=1;i<4;i++) if(hitSegment(r.points[i-1],r.points[i],o,allowance+boomEnvelopeRadius(s.model,i))){ r.clear=false; r.clearanceBlocked|=allowance>0; r.obstacle=o.name; } double[] range=section(o,s.bearing); if(range!=null&&range[0]>1e-8&&range[0]<=r.radius&&r.height>o.top()&&(!Double.isFinite(r.entryNear)||range[0]<r.entryNear)){r.entryNear=range[0];r.entry=r.radius-range[0];r.entryTop=o.top();r.entryName=o.name;} }
        // Any payload that cannot be laid out blocks the setup and is named as the obstacle.
        for(LiftConstraints.Placement p:LiftConstraints.layout(s,pose)) if(!p.fits){r.clear=false;r.liftBlocked=true;r.obstacle=p.object.name;}
        // Manual models return before the capacity checks, with NaN limit and required. required
        // adds payload, hook and sling, counting unknown parts as 0: 2000 + 300 + 100 = 2400
        // against a limit of 2200 is overweight. A rear-only entry is comparable only at bearing 0
        // or 360.
        if(s.model.manual){ r.limit=Double.NaN;r.required=Double.NaN;r.status=(r.clear?"":"배치 간섭 · ")+"임의 모델 · 하중 검증 제공 안 함"; return r; } r.limit=pose.limit;r.required=(Double.isFinite(s.payload)?s.payload:0)+(Double.isFinite(pose.hook)?pose.hook:0)+(Double.isFinite(s.sling)?s.sling:0);r.overweight=Double.isFinite(s.payload)&&Double.isFinite(r.limit)&&r.required>r.limit;r.comparable=(pose.held||pose.numeric||Double.isFinite(pose.net)&&Double.isFinite(pose.gross)&&Double.isFinite(pose.hook))&&!(pose.rearOnly&&s.bearing!=0&&s.bearing!=360);
        // Computed only when payload, hook and limit are known and comparable, and never negative:
        // 2400 against 2200 gives 200.
        if(Double.isFinite(s.payload)&&Double.isFinite(pose.hook)&&Double.isFinite(r.limit)&&r.comparable) r.excessKg=Math.max(0,r.required-r.limit);
        // Checks run in a fixed order, so earlier problems hide later ones: lift layout,
        // interference, direction, comparability, missing weight, overweight, held value, unmet
        // conditions. fit is set only when all of them pass.
        if(r.liftBlocked)r.status="양중·인양물 배치 공간 부족 · 붐 또는 배치 변경"; else if(!r.clear)r.status=r.clearanceBlocked?"붐 접근 한도 침범 · 각도 또는 배치 변경":"건물·장애물 간섭 · 각도 또는 배치 변경"; else if(pose.rearOnly&&s.bearing!=0&&s.bearing!=360)r.status="작업 방향 원본 조건 확인 필요";else if(!r.comparable)r.status="해당 방향·반경 제원 확인 필요";else if(!Double.isFinite(s.payload))r.status="인양물 중량 입력 필요";else if(r.overweight)r.status="제원표 수치상 중량 부족";else if(pose.held)r.status="마지막 기재값 유지 · 정격용량 미확인";else if(!pose.fits&&!r.comparable)r.status="하중표·후크 적용 조건 확인 필요";else{r.fit=true;r.status="제원표 참고상 적합";} return r; }
    /** 사용자에게 보이는 검토 문구(방향별 제원 조건과 초과 중량)를 만든다. */
    public static String reviewText(Scene s,Result r){ String text=r.status; if(s.model.frontChart!=null) text+="\n적용 제원: "+chartLabel(s)+(s.capacityMode.equals("standard")?"":"\n"+frontCondition(s)); if(s.model.id.equals("rgt-195")) text+="\n적용 제원: "+(rating(s,s.pose)==s.pose?"후측방":"전방")+" · 전방 ±40° 사용자 기준"; if(r.fit&&s.pose!=null&&!rating(s,s.pose).fits) text+="\n일부 적용 조건 미확인 · 참고 비교"; return r.excessKg>0?(text+"\n초과 중량 "+mass(r.excessKg)+(rating(s,s.pose).held?" · 마지막 기재값 기준":"")):(s.allowCapacityExceed&&!s.model.manual&&Double.isFinite(s.payload)&&!Double.isFinite(r.excessKg)?text+"\n초과 중량 산정 불가 · 하중표 적용값 미확인":text); }
    /** 가정한 권상줄 수를 표시 문구로 만든다. */
    public static String reevingText(Pose p){ return p==null||p.assumedParts<=0?"":"권상줄 "+p.assumedParts+"줄 · G5 기준 가정"; }
    /**
     * Payload objects are moved by LiftConstraints instead of magnet snapping, and members of the
     * same group never snap to each other. The threshold is clamped to 0.12–0.5 m, and each axis
     * keeps the smallest offset found.
     */
    public static void snap(Scene s,Obj o,double th,boolean allowHorizontal){
        if(o.isPayload()){ LiftConstraints.move(s,o,o.base); return; }
        if(!s.magnet)return; th=clamp(th,0.12,0.5);
        double bx=th, by=th, bz=th, ox=0, oy=0, oz=0;
        // Compares both X edges of this object with both X edges of every other object.
        for(Obj other:s.objects)if(other!=o&&!PlacementGroups.same(o,other))for(double t:new double[]{other.x,other.x+other.width})for(double m:new double[]{o.x,o.x+o.width}) if(Math.abs(t-m)<bx){bx=Math.abs(t-m);ox=t-m;}
        o.x+=ox;
        // Y edges are centre ± depth/2 because y is the centre, and the offset is applied only
        // when horizontal moves are allowed.
        for(Obj other:s.objects)if(other!=o&&!PlacementGroups.same(o,other))for(double t:new double[]{other.y-other.depth/2,other.y+other.depth/2})for(double m:new double[]{o.y-o.depth/2,o.y+o.depth/2}) if(Math.abs(t-m)<by){by=Math.abs(t-m);oy=t-m;}
        if(allowHorizontal)o.y+=oy;
        // In vertical mode the base snaps to the ground or to the nearest top of another object,
        // and the ground wins only when base is below the threshold.
        if(!allowHorizontal){if(o.base<th){bz=o.base;oz=-o.base;}for(Obj other:s.objects)if(other!=o&&!PlacementGroups.same(o,other)&&Math.abs(other.top()-o.base)<bz){bz=Math.abs(other.top()-o.base);oz=other.top()-o.base;}o.base+=oz;}
        // With no edge snap, a coordinate within 0.16 of a 0.5 grid point is rounded to it, so 3.1
        // becomes 3.0 and 3.3 stays. The final clamps match the ranges validate enforces.
        if(ox==0&&Math.abs(Math.round(o.x*2)/2.0-o.x)<0.16)o.x=Math.round(o.x*2)/2.0; if(allowHorizontal&&oy==0&&Math.abs(Math.round(o.y*2)/2.0-o.y)<0.16)o.y=Math.round(o.y*2)/2.0; o.x=clamp(o.x,-250,250);o.y=clamp(o.y,-250,250);o.base=clamp(o.base,0,150);
    }
}
