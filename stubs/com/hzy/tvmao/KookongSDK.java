// Stand-in for the IR remote SDK's entry point and its cloud (com.hzy.tvmao): answers each request
// from the data set cloud.json beside it (brands per device type, remotes with their IR data by
// brand or operator and area, areas, operators per area, IPTV boxes per operator), asynchronously on
// the main thread, and with onFail for what the data set lacks.
package com.hzy.tvmao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hzy.tvmao.interf.IRequestResult;
import com.kookong.app.data.BrandList;
import com.kookong.app.data.IrData;
import com.kookong.app.data.IrDataList;
import com.kookong.app.data.RemoteList;
import com.kookong.app.data.SpList;
import com.kookong.app.data.StbList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KookongSDK {
    private static final int NO_DATA = 404;

    public static Context context;
    private static boolean debug;
    private static Cloud cloud;

    static class Cloud {
        public HashMap<Integer, List<BrandList.Brand>> brands;
        public List<Remote> remotes;
        public List<Area> areas;
        public HashMap<Integer, List<SpList.Sp>> operators;
        public HashMap<Integer, List<StbList.Stb>> iptv;
    }

    /** A remote of the data set: its IR data and where the cloud lists it. */
    static class Remote extends IrData {
        public int device, brand, sp, area;
    }

    static class Area {
        public int areaId;
        public String province, city, district;
    }

    /** Keeps the app's context; the key and the device name must be given. */
    public static boolean init(Context ctx, String appKey, String deviceName) {
        context = ctx.getApplicationContext();
        return appKey != null && !appKey.isEmpty() && deviceName != null && !deviceName.isEmpty();
    }

    public static void setDebugMode(boolean on) {
        debug = on;
    }

    private static synchronized Cloud cloud() throws IOException {
        if (cloud == null) {
            try (InputStream in = KookongSDK.class.getResourceAsStream("cloud.json")) {
                if (in == null) throw new IOException("cloud.json not found");
                cloud = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(in, Cloud.class);
            }
        }
        return cloud;
    }

    interface Query<T> {
        T ask(Cloud cloud);
    }

    /** Answers on the main thread after the caller returns; a query finding nothing gives null: onFail. */
    private static <T> void answer(final String what, final Query<T> query, final IRequestResult<T> result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                T value;
                try {
                    value = query.ask(cloud());
                } catch (IOException e) {
                    result.onFail(-1, e.getMessage());
                    return;
                }
                if (debug) Log.d("KookongSDK", what + (value == null ? ": no data" : ": ok"));
                if (value == null) result.onFail(NO_DATA, what + ": no data");
                else result.onSuccess("ok", value);
            }
        });
    }

    public static void getBrandListFromNet(final int deviceType, IRequestResult<BrandList> result) {
        answer("brands of type " + deviceType, new Query<BrandList>() {
            public BrandList ask(Cloud c) {
                BrandList list = new BrandList();
                list.brandList = c.brands.get(deviceType);
                return list.brandList == null ? null : list;
            }
        }, result);
    }

    /** By brand (spId 0), or by operator and area. */
    public static void getAllRemoteIds(final int deviceType, final int brandId, final int spId, final int areaId, IRequestResult<RemoteList> result) {
        answer("remotes", new Query<RemoteList>() {
            public RemoteList ask(Cloud c) {
                RemoteList list = new RemoteList();
                list.rids = new ArrayList<>();
                for (Remote r : c.remotes) {
                    if (r.device == deviceType && (spId == 0 ? r.brand == brandId : r.sp == spId && r.area == areaId)) list.rids.add(r.rid);
                }
                return list.rids.isEmpty() ? null : list;
            }
        }, result);
    }

    /** The IR data of the comma-separated remote ids the data set has. */
    public static void getIRDataById(final String remoteIds, int deviceType, IRequestResult<IrDataList> result) {
        answer("IR data of " + remoteIds, new Query<IrDataList>() {
            public IrDataList ask(Cloud c) {
                List<IrData> found = new ArrayList<>();
                for (String id : remoteIds.split(",")) {
                    for (Remote r : c.remotes) if (id.trim().equals(String.valueOf(r.rid))) found.add(r);
                }
                return found.isEmpty() ? null : new IrDataList(found);
            }
        }, result);
    }

    /** The candidates' IR data for a matching test. */
    public static void testIRDataById(String remoteIds, int deviceType, IRequestResult<IrDataList> result) {
        getIRDataById(remoteIds, deviceType, result);
    }

    /** The area of a place; a district the data set lacks falls back to its city. */
    public static void getAreaId(final String province, final String city, final String district, IRequestResult<Integer> result) {
        answer("area of " + province + city + district, new Query<Integer>() {
            public Integer ask(Cloud c) {
                Integer found = null;
                for (Area a : c.areas) {
                    if (!a.province.equals(province) || !a.city.equals(city)) continue;
                    if (a.district.equals(district)) return a.areaId;
                    if (a.district.isEmpty() || found == null) found = a.areaId;
                }
                return found;
            }
        }, result);
    }

    public static void getOperaters(final int areaId, IRequestResult<SpList> result) {
        answer("operators of area " + areaId, new Query<SpList>() {
            public SpList ask(Cloud c) {
                SpList list = new SpList();
                list.spList = c.operators.get(areaId);
                return list.spList == null ? null : list;
            }
        }, result);
    }

    public static void getIPTV(final int spId, IRequestResult<StbList> result) {
        answer("IPTV boxes of " + spId, new Query<StbList>() {
            public StbList ask(Cloud c) {
                StbList list = new StbList();
                list.stbList = c.iptv.get(spId);
                return list.stbList == null ? null : list;
            }
        }, result);
    }
}
