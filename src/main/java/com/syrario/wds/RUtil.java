/*
 * Looks up Android resource IDs by type and name at runtime through Resources.getIdentifier, so
 * code can reach resources without compiled R constants. Callers share one lazily created
 * instance. getInstance builds it without an activity, so init must run before any getter, because
 * every lookup reads the activity and package name that init stores.
 */
package com.syrario.wds;

import android.app.Activity;

public class RUtil {
    private Activity mActivity = null;
    private String mPackageName = "";

    public static RUtil sRUtil = null;

    private RUtil() {}

    private RUtil(Activity aActivity) {
        init(aActivity);
    }

    /**
     * The object is created only on the first call. Later calls return the same instance, which
     * keeps whatever activity init last stored.
     */
    public static RUtil getInstance() {
        if (null == sRUtil) {
            sRUtil = new RUtil();
        }

        return sRUtil;
    }

    public void
    init(Activity aActivity) {
        mActivity = aActivity;
        mPackageName = mActivity.getPackageName();
    }

    private int
    getResourceID(String aResourcesType, String aResourceName) {
        // getIdentifier returns 0 when the package has no resource of that type and name, so every
        // getter below returns 0 for an unknown name.
        return mActivity.getResources().getIdentifier(aResourceName, aResourcesType, mPackageName);
    }

    public int
    getDrawable(String aResourceName) {
        return getResourceID("drawable", aResourceName);
    }

    public int
    getID(String aResourceName) {
        return getResourceID("id", aResourceName);
    }

    public int
    getLayout(String aResourceName) {
        return getResourceID("layout", aResourceName);
    }

    public int
    getStyle(String aResourceName) {
        return getResourceID("style", aResourceName);
    }

    public int
    getString(String aResourceName) {
        return getResourceID("string", aResourceName);
    }

    public int
    getColor(String aResourceName) {
        return getResourceID("color", aResourceName);
    }

    public int
    getXml(String aResourceName) {
        return getResourceID("xml", aResourceName);
    }

    public int
    getArray(String aResourceName) {
        return getResourceID("array", aResourceName);
    }

}
