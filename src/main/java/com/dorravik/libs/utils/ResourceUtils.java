/*
 * Finds a resource id by name at run time by building "package:type/name" for getIdentifier; an
 * unknown name gives 0.
 */
package com.dorravik.libs.utils;

import android.content.Context;

public class ResourceUtils {
    /**
     * get drawable, layout resourceId from the resourceName
     */
    public static int getResourceId(Context context, String resourceName, String resourceType) {
        String packageName = context.getPackageName();
        return context.getResources().getIdentifier(packageName + ":" + resourceType + "/" + resourceName, null, null);
    }
}
