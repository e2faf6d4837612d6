/*
 * Persists the cooks (probe id, colour index and preset recipe) as one JSON CookList through
 * PrefsStore, and maps a cook's colour index to its icon resources. Each find or update decodes
 * the whole list, edits the matching cooks and saves it all back. ProbeManager's in-memory probes
 * and this stored list stay in step only when callers update both.
 */
package com.calmetia.ble.cloudbbq.utils;

import android.content.Context;
import android.text.TextUtils;

import com.dorravik.libs.utils.JsonUtils;
import com.calmetia.ble.cloudbbq.R;
import com.calmetia.ble.cloudbbq.model.Cook;
import com.calmetia.ble.cloudbbq.model.CookList;
import com.calmetia.ble.cloudbbq.model.Recipe;

import java.util.ArrayList;

public class ProbeStore {
    /**
     * Each icon array has six entries, one for each colour index 0 to 5, in the same order across
     * all four arrays.
     */
    public static final int[] MAIN_ICONS = {R.drawable.main_c1, R.drawable.main_c2, R.drawable.main_c3,
            R.drawable.main_c4, R.drawable.main_c5, R.drawable.main_c6};

    public static final int[] ALARM_ICONS = {R.mipmap.al_c1, R.mipmap.al_c2, R.mipmap.al_c3,
            R.mipmap.al_c4, R.mipmap.al_c5, R.mipmap.al_c6};

    public static final int[] PROBE_ICONS = {R.mipmap.pro1, R.mipmap.pro2, R.mipmap.pro3,
            R.mipmap.pro4, R.mipmap.pro5, R.mipmap.pro6};

    public static final int[] GRAPH_ICONS = {R.mipmap.gra_c1, R.mipmap.gra_c2, R.mipmap.gra_c3,
            R.mipmap.gra_c4, R.mipmap.gra_c5, R.mipmap.gra_c6};

    /**
     * The colour index selects the icon, so values outside 0 to 5 throw ArrayIndexOutOfBoundsException.
     */
    public static int getProbeIconRes(Cook p) {
        return PROBE_ICONS[p.getColorIndex()];
    }

    public static int getGraphIconRes(Cook p) {
        return GRAPH_ICONS[p.getColorIndex()];
    }

    public static int getMainIconRes(Cook p) {
        return MAIN_ICONS[p.getColorIndex()];
    }

    public static int getAlarmIconRes(Cook p) {
        return ALARM_ICONS[p.getColorIndex()];
    }

    public static CookList loadProbeList(Context context) {
        String probeJson = PrefsStore.getProbeInfo(context);

        // First use seeds six cooks with probe id and colour index both 0 to 5. They are saved so
        // later loads see the same ids.
        if (TextUtils.isEmpty(probeJson)) {
            CookList cooks = new CookList();
            ArrayList<Cook> ps = new ArrayList<>();
            for (int i=0; i<6; i++) {
                Cook p = new Cook();
                p.setProbeId(i);
                p.setColorIndex(i);
                p.setRecipe(null);
                ps.add(p);
            }
            cooks.setCooks(ps);

            saveProbeList(context, cooks);

            return cooks;
        } else {
            return JsonUtils.fromJson(probeJson, CookList.class);
        }
    }

    /**
     * Returns the recipe of the first cook with this id. null means either that no such cook
     * exists or that it has no preset.
     */
    public static Recipe findProbeAlarm(Context context, int probeId) {
        CookList cookList = loadProbeList(context);
        for (Cook p: cookList.getCooks()) {
            if (p.getProbeId() == probeId) {
                return p.getRecipe();
            }
        }

        return null;
    }

    /**
     * Every cook with this id is changed, and the list is saved even when none matches.
     */
    public static void updateProbeColor(Context context, int probeId, int colorIndex) {
        CookList cookList = loadProbeList(context);
        for (Cook p: cookList.getCooks()) {
            if (p.getProbeId() == probeId) {
                p.setColorIndex(colorIndex);
            }
        }
        saveProbeList(context, cookList);
    }

    /**
     * saveProbeList replaces the whole stored JSON. saveProbeJson writes the given string without
     * encoding it.
     */
    public static void saveProbeList(Context context, CookList cookList) {
        String json = JsonUtils.toJson(cookList);
        saveProbeJson(context, json);
    }

    public static void saveProbeJson(Context context, String probeJson) {
        PrefsStore.setProbeInfo(context, probeJson);
    }

    /**
     * A null alarm clears the preset. As in updateProbeColor, all matching cooks change and the
     * list is saved regardless.
     */
    public static void updateProbeAlarm(Context context, int probeId, Recipe alarm) {
        CookList cookList = loadProbeList(context);
        for (Cook p: cookList.getCooks()) {
            if (p.getProbeId() == probeId) {
                p.setRecipe(alarm);
            }
        }
        saveProbeList(context, cookList);
    }
}
