/*
 * Turns a stored language index into a Locale and applies it to a Context's resources.
 * applyLanguage saves the index through PrefsStore, resolves it with localeForIndex and updates
 * the resources configuration. getSavedLanguage reads the index back so that callers can apply it
 * again. The singleton exists only after init has run.
 */
package com.calmetia.ble.cloudbbq.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import java.util.Locale;

public class LanguageManager {
    private static LanguageManager instance;

    public static int getSavedLanguage(Context ctx) {
        return PrefsStore.getLanguage(ctx);
    }

    /**
     * Returns null until init has run. Each call to init replaces any earlier instance.
     */
    public static LanguageManager getInstance() {
        return instance;
    }

    /**
     * Index 0 follows the system locale and 1 to 7 pick fixed languages. Any other index keeps
     * the current configuration locale.
     */
    public static Locale localeForIndex(Context ctx, int idx) {
        Locale newLocale = ctx.getResources().getConfiguration().locale;
        switch(idx) {
            case 0:
                // Index 0 reads the system-wide configuration instead of the app's, so it picks up
                // the device language even after another language was applied.
                newLocale = Resources.getSystem().getConfiguration().locale;
                break;

            case 1:
                newLocale = Locale.ENGLISH;
                break;

            case 2:
                newLocale =  new Locale("de");
                break;

            case 3:
                newLocale = Locale.FRANCE;
                break;

            case 4:
                newLocale = Locale.ITALIAN;
                break;

            case 5:
                newLocale =  new Locale("es");
                break;

            case 6:
                newLocale =  new Locale("nl");
                break;

            case 7:
                newLocale =  new Locale("ja");
                break;
        }

        return newLocale;
    }

    public static void init(Context context) {
        instance = new LanguageManager();
    }

    public static void applyLanguage(Context ctx, int idx) {
        Resources res = ctx.getResources();
        Configuration config = res.getConfiguration();

        Locale newLocale = localeForIndex(ctx, idx);
        DisplayMetrics dm = res.getDisplayMetrics();

        // The index is saved before the locale is applied, so a later getSavedLanguage returns it.
        // Index 0 is stored as 0, not as the resolved system locale.
        PrefsStore.setLanguage(ctx, idx);

        // From API 24 the locale also becomes the process default locale list. Every version
        // updates the resources configuration directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(newLocale);
            LocaleList localeList = new LocaleList(newLocale);
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);
            res.updateConfiguration(config, dm);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(newLocale);
            res.updateConfiguration(config, dm);
        } else {
            config.locale = newLocale;
            res.updateConfiguration(config, dm);
        }
    }
}
