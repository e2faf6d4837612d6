/*
 * Keeps the app's settings, the recipe list and the paired device in one Settings2 object that is
 * stored as a single JSON string through PrefsStore. Every method that changes data loads the
 * whole object, edits it and saves it all back, so no change is written on its own. When nothing
 * is stored, loadSettings builds defaults, including eleven built-in recipes whose steps come from
 * createStage, and saves them at once. Built-in recipe ids index the image, icon and name arrays,
 * while custom recipes get fixed resources; TempUtils reads tempLabels and loadSettings from here.
 */
package com.calmetia.ble.cloudbbq.utils;

import android.content.Context;
import android.text.TextUtils;

import com.dorravik.libs.utils.JsonUtils;
import com.calmetia.ble.cloudbbq.R;
import com.calmetia.ble.cloudbbq.model.DeviceInfo;
import com.calmetia.ble.cloudbbq.model.Recipe;
import com.calmetia.ble.cloudbbq.model.Settings2;
import com.calmetia.ble.cloudbbq.model.Step;

import java.util.ArrayList;

public class MeatHelper {
    /**
     * These arrays are indexed by recipe id, so ids 0 to 10 match their 11 entries. The 9
     * resources are left out here because they are returned for custom recipes.
     */
    public static final int[] meatImages = new int[]{R.mipmap.meat1, R.mipmap.meat2, R.mipmap.meat3, R.mipmap.meat4, R.mipmap.meat5, R.mipmap.meat6, R.mipmap.meat7, R.mipmap.meat8, R.mipmap.meat10, R.mipmap.meat11, R.mipmap.meat12};
    public static final int[] mainIcons = new int[]{R.mipmap.main_ic1, R.mipmap.main_ic2, R.mipmap.main_ic3, R.mipmap.main_ic4, R.mipmap.main_ic5, R.mipmap.main_ic6, R.mipmap.main_ic7, R.mipmap.main_ic8, R.mipmap.main_ic10, R.mipmap.main_ic11, R.mipmap.main_ic12};
    public static final int[] meatNames = new int[]{R.string.beef, R.string.veal, R.string.lamb, R.string.pork, R.string.chicken, R.string.turkey, R.string.fish, R.string.hamburger, R.string.bbq_smoke, R.string.hot_smoke, R.string.cold_smoke};
    /**
     * Indexed by Step index, not recipe id: createStage gives doneness steps index 0 to 4,
     * single-target steps index 5 and range steps index 6, so all seven entries are reachable.
     */
    public static final int[] tempLabels = new int[]{R.string.temp_wheel_rare, R.string.temp_wheel_mrare, R.string.temp_wheel_medium, R.string.temp_wheel_mwell, R.string.temp_wheel_welldone, R.string.temp_wheel_done, R.string.temp_wheel_empty};

    /**
     * Appends at the end with no id check, so a duplicate id is kept; because nextId reads the
     * last entry, an item added here sets the base for the next id.
     */
    public static void addItem(Context context, Recipe item) {
        Settings2 settings = loadSettings(context);
        settings.getRecipes().add(item);
        saveSettings(context, settings);
    }

    /**
     * Matches by id rather than object identity and removes only the first match; if no recipe
     * matches, the unchanged list is still saved.
     */
    public static void removeItem(Context context, Recipe recipe) {
        Settings2 settings = loadSettings(context);
        ArrayList<Recipe> recipes = settings.getRecipes();
        for (Recipe recipe2 : recipes) {
            if (recipe2.getId() == recipe.getId()) {
                // Removing inside the for-each loop works only because the break follows at once;
                // another iteration after the removal would throw ConcurrentModificationException.
                recipes.remove(recipe2);
                break;
            }
        }
        settings.setRecipes(recipes);
        saveSettings(context, settings);
    }

    /**
     * Copies type, target and both limits from the incoming recipe's current step onto the same
     * step of the stored recipe. Other stored fields, including the stored current step, are kept.
     * There is no break, so every stored recipe with that id is updated. Throws
     * IndexOutOfBoundsException if the current step is outside either list.
     */
    public static void updateItem(Context context, Recipe recipe) {
        Settings2 settings = loadSettings(context);
        for (Recipe recipe2 : settings.getRecipes()) {
            if (recipe2.getId() == recipe.getId()) {
                Step oldStep = recipe2.getSteps().get(recipe.getCurrentStep());
                Step newStep = recipe.getSteps().get(recipe.getCurrentStep());
                oldStep.setType(newStep.getType());
                oldStep.setTargetTemp(newStep.getTargetTemp());
                oldStep.setUpperLimit(newStep.getUpperLimit());
                oldStep.setLowerLimit(newStep.getLowerLimit());
            }
        }
        saveSettings(context, settings);
    }

    /**
     * Takes the last entry's id plus one, not the largest id: with the default list the last entry
     * is id 10, so the first custom recipe gets 11. If the last recipe is removed, its id can be
     * handed out again, and an empty list throws IndexOutOfBoundsException.
     */
    public static int nextId(Context context) {
        ArrayList<Recipe> items = loadSettings(context).getRecipes();
        return items.get(items.size() - 1).getId() + 1;
    }

    public static DeviceInfo getPairedDevice(Context context) {
        // Goes through loadSettings, so when nothing is stored yet this call also creates and
        // saves the defaults.
        return loadSettings(context).getProfile();
    }

    /**
     * Builds one step of a built-in recipe, where index is the recipe id and stage is the step's
     * position in that recipe. Stored temperatures are Celsius, since TempUtils converts them to
     * Fahrenheit for display. Type 1 steps use one target temperature and type 2 steps use the
     * lower and upper limits.
     */
    public static Step createStage(int index, int stage) {
        Step step = new Step();
        // Ids 0 to 2 have five doneness stages with Step index equal to the stage and targets 49,
        // 54, 60, 66 and 77.
        if (index == 0 || index == 1 || index == 2) {
            if (stage == 0) {
                step.setIndex(0);
                step.setType(1);
                step.setUpperLimit(0.0f);
                step.setLowerLimit(0.0f);
                step.setTargetTemp(49.0f);
                return step;
            } else if (stage == 1) {
                step.setIndex(1);
                step.setType(1);
                step.setUpperLimit(0.0f);
                step.setLowerLimit(0.0f);
                step.setTargetTemp(54.0f);
                return step;
            } else if (stage == 2) {
                step.setIndex(2);
                step.setType(1);
                step.setUpperLimit(0.0f);
                step.setLowerLimit(0.0f);
                step.setTargetTemp(60.0f);
                return step;
            } else if (stage == 3) {
                step.setIndex(3);
                step.setType(1);
                step.setUpperLimit(0.0f);
                step.setLowerLimit(0.0f);
                step.setTargetTemp(66.0f);
                return step;
            } else if (stage != 4) {
                return step;
            } else {
                step.setIndex(4);
                step.setType(1);
                step.setUpperLimit(0.0f);
                step.setLowerLimit(0.0f);
                step.setTargetTemp(77.0f);
                return step;
            }
        } else if (index != 3) {
            // Ids 3 to 7 have only stage 0, a single target with Step index 5: 63 for id 3, 74 for
            // ids 4 and 5, 63 for id 6 and 75 for id 7.
            if (index == 4) {
                if (stage == 0) {
                    step.setIndex(5);
                    step.setType(1);
                    step.setUpperLimit(0.0f);
                    step.setLowerLimit(0.0f);
                    step.setTargetTemp(74.0f);
                    return step;
                }
                return step;
            } else if (index == 5) {
                if (stage == 0) {
                    step.setIndex(5);
                    step.setType(1);
                    step.setUpperLimit(0.0f);
                    step.setLowerLimit(0.0f);
                    step.setTargetTemp(74.0f);
                    return step;
                }
                return step;
            } else if (index == 6) {
                if (stage == 0) {
                    step.setIndex(5);
                    step.setType(1);
                    step.setUpperLimit(0.0f);
                    step.setLowerLimit(0.0f);
                    step.setTargetTemp(63.0f);
                    return step;
                }
                return step;
            } else if (index == 7) {
                if (stage == 0) {
                    step.setIndex(5);
                    step.setType(1);
                    step.setUpperLimit(0.0f);
                    step.setLowerLimit(0.0f);
                    step.setTargetTemp(75.0f);
                    return step;
                }
                return step;
            } else if (index == 8) {
                // Ids 8 to 10 have a range step with Step index 6 and limits 102 to 110, 52 to 80
                // and 20 to 30; the target stays 0 because TempUtils shows the limits for type 2.
                if (stage == 0) {
                    step.setIndex(6);
                    step.setType(2);
                    step.setUpperLimit(110.0f);
                    step.setLowerLimit(102.0f);
                    step.setTargetTemp(0.0f);
                    return step;
                }
                return step;
            } else if (index == 9) {
                if (stage == 0) {
                    step.setIndex(6);
                    step.setType(2);
                    step.setUpperLimit(80.0f);
                    step.setLowerLimit(52.0f);
                    step.setTargetTemp(0.0f);
                    return step;
                }
                return step;
            } else if (index == 10) {
                if (stage == 0) {
                    step.setIndex(6);
                    step.setType(2);
                    step.setUpperLimit(30.0f);
                    step.setLowerLimit(20.0f);
                    step.setTargetTemp(0.0f);
                    return step;
                }
                return step;
            } else {
                return step;
            }
        } else if (stage == 0) {
            step.setIndex(5);
            step.setType(1);
            step.setUpperLimit(0.0f);
            step.setLowerLimit(0.0f);
            step.setTargetTemp(63.0f);
            return step;
        } else {
            return step;
        }
    }

    /**
     * A built-in recipe needs an id from 0 to 10, or the array lookup throws.
     */
    public static int getMeatImage(Recipe item) {
        if (!item.isBuiltIn()) {
            return R.mipmap.meat9;
        }
        return meatImages[item.getId()];
    }

    /**
     * Same rule as getMeatImage: a custom recipe gets main_ic9, and a built-in one needs an id
     * from 0 to 10 to index mainIcons.
     */
    public static int getMainIcon(Recipe item) {
        if (!item.isBuiltIn()) {
            return R.mipmap.main_ic9;
        }
        return mainIcons[item.getId()];
    }

    /**
     * A custom recipe shows its own name, or the probe_device_set_name string when that name is
     * null or empty. A built-in recipe uses meatNames by id.
     */
    public static String getItemName(Context context, Recipe recipe) {
        int id = R.string.probe_device_set_name;
        if (!recipe.isBuiltIn()) {
            String name = recipe.getName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        } else {
            // A built-in recipe's stored name is ignored; only its id picks the label.
            id = meatNames[recipe.getId()];
        }
        return context.getString(id);
    }

    /**
     * Changes to the returned object reach storage only when it is passed to saveSettings, so a
     * caller that edits it without saving loses the edit on the next load.
     */
    public static Settings2 loadSettings(Context context) {
        String json = PrefsStore.getSystemSetting(context);
        if (!TextUtils.isEmpty(json)) {
            return JsonUtils.fromJson(json, Settings2.class);
        }
        // Reached when the stored string is null or empty; the defaults are saved before
        // returning, so later calls parse them instead of building them again.
        Settings2 settings = new Settings2();
        settings.setUseCelsius(false);
        settings.setDisconnectAlarmOn(true);
        settings.setRingtoneOn(true);
        settings.setVibrationOn(true);
        settings.setAlarmInterval(5);

        // The list is not in id order (0, 1, 2, 5, 4, 3, 6 to 10), so a position in it cannot
        // stand in for an id; the lookups above index by id, and nextId needs id 10 to be last.
        ArrayList<Recipe> items = new ArrayList<>();
        Recipe beef = new Recipe();
        beef.setId(0);
        beef.setBuiltIn(true);
        ArrayList<Step> beefSteps = new ArrayList<>();
        // Beef, veal and lamb get all five doneness stages; every other default recipe gets only
        // stage 0.
        beefSteps.add(createStage(beef.getId(), 0));
        beefSteps.add(createStage(beef.getId(), 1));
        beefSteps.add(createStage(beef.getId(), 2));
        beefSteps.add(createStage(beef.getId(), 3));
        beefSteps.add(createStage(beef.getId(), 4));
        // Every default recipe starts on its first step, which updateItem then uses to pick the
        // step to change.
        beef.setCurrentStep(0);
        beef.setSteps(beefSteps);
        items.add(beef);
        Recipe veal = new Recipe();
        veal.setId(1);
        veal.setBuiltIn(true);
        ArrayList<Step> vealSteps = new ArrayList<>();
        vealSteps.add(createStage(veal.getId(), 0));
        vealSteps.add(createStage(veal.getId(), 1));
        vealSteps.add(createStage(veal.getId(), 2));
        vealSteps.add(createStage(veal.getId(), 3));
        vealSteps.add(createStage(veal.getId(), 4));
        veal.setCurrentStep(0);
        veal.setSteps(vealSteps);
        items.add(veal);
        Recipe lamb = new Recipe();
        lamb.setId(2);
        lamb.setBuiltIn(true);
        ArrayList<Step> lambSteps = new ArrayList<>();
        lambSteps.add(createStage(lamb.getId(), 0));
        lambSteps.add(createStage(lamb.getId(), 1));
        lambSteps.add(createStage(lamb.getId(), 2));
        lambSteps.add(createStage(lamb.getId(), 3));
        lambSteps.add(createStage(lamb.getId(), 4));
        lamb.setCurrentStep(0);
        lamb.setSteps(lambSteps);
        items.add(lamb);
        Recipe turkey = new Recipe();
        turkey.setId(5);
        turkey.setBuiltIn(true);
        ArrayList<Step> turkeySteps = new ArrayList<>();
        turkeySteps.add(createStage(turkey.getId(), 0));
        turkey.setCurrentStep(0);
        turkey.setSteps(turkeySteps);
        items.add(turkey);
        Recipe chicken = new Recipe();
        chicken.setId(4);
        chicken.setBuiltIn(true);
        ArrayList<Step> chickenSteps = new ArrayList<>();
        chickenSteps.add(createStage(chicken.getId(), 0));
        chicken.setCurrentStep(0);
        chicken.setSteps(chickenSteps);
        items.add(chicken);
        Recipe pork = new Recipe();
        pork.setId(3);
        pork.setBuiltIn(true);
        ArrayList<Step> porkSteps = new ArrayList<>();
        porkSteps.add(createStage(pork.getId(), 0));
        pork.setCurrentStep(0);
        pork.setSteps(porkSteps);
        items.add(pork);
        Recipe fish = new Recipe();
        fish.setId(6);
        fish.setBuiltIn(true);
        ArrayList<Step> fishSteps = new ArrayList<>();
        fishSteps.add(createStage(fish.getId(), 0));
        fish.setCurrentStep(0);
        fish.setSteps(fishSteps);
        items.add(fish);
        Recipe hamburger = new Recipe();
        hamburger.setId(7);
        hamburger.setBuiltIn(true);
        ArrayList<Step> hamburgerSteps = new ArrayList<>();
        hamburgerSteps.add(createStage(hamburger.getId(), 0));
        hamburger.setCurrentStep(0);
        hamburger.setSteps(hamburgerSteps);
        items.add(hamburger);
        Recipe bbqSmoke = new Recipe();
        bbqSmoke.setId(8);
        bbqSmoke.setBuiltIn(true);
        ArrayList<Step> bbqSmokeSteps = new ArrayList<>();
        bbqSmokeSteps.add(createStage(bbqSmoke.getId(), 0));
        bbqSmoke.setCurrentStep(0);
        bbqSmoke.setSteps(bbqSmokeSteps);
        items.add(bbqSmoke);
        Recipe hotSmoke = new Recipe();
        hotSmoke.setId(9);
        hotSmoke.setBuiltIn(true);
        ArrayList<Step> hotSmokeSteps = new ArrayList<>();
        hotSmokeSteps.add(createStage(hotSmoke.getId(), 0));
        hotSmoke.setCurrentStep(0);
        hotSmoke.setSteps(hotSmokeSteps);
        items.add(hotSmoke);
        Recipe coldSmoke = new Recipe();
        coldSmoke.setId(10);
        coldSmoke.setBuiltIn(true);
        ArrayList<Step> coldSmokeSteps = new ArrayList<>();
        coldSmokeSteps.add(createStage(coldSmoke.getId(), 0));
        coldSmoke.setCurrentStep(0);
        coldSmoke.setSteps(coldSmokeSteps);
        items.add(coldSmoke);
        settings.setRecipes(items);
        settings.setMuteLevel(2);
        saveSettings(context, settings);
        return settings;
    }

    public static ArrayList<Recipe> getItems(Context context) {
        return loadSettings(context).getRecipes();
    }

    public static void setPairedDevice(Context context, DeviceInfo device) {
        Settings2 settings = loadSettings(context);
        settings.setProfile(device);
        saveSettings(context, settings);
    }

    /**
     * Serializes the whole object and replaces the previous string, so saving an object loaded
     * before another save overwrites that later change.
     */
    public static void saveSettings(Context context, Settings2 settings) {
        saveJson(context, JsonUtils.toJson(settings));
    }

    /**
     * Writes the string as given, so the value must be JSON that loadSettings can parse into
     * Settings2; an empty string makes the next load rebuild the defaults.
     */
    public static void saveJson(Context context, String value) {
        PrefsStore.setSystemSetting(context, value);
    }
}
