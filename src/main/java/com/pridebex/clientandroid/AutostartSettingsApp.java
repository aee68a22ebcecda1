package com.pridebex.clientandroid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Finds the vendor screen where the user allows the app to start on its own.
 */
public class AutostartSettingsApp {

    private static final ComponentName[] COMPONENTS = {
        new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
        new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
        new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
        new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
        new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"),
    };

    private Context context;

    public AutostartSettingsApp(Context context) {
        this.context = context;
    }

    private ActivityInfo find() {
        PackageManager pm = context.getPackageManager();
        for (ComponentName component : COMPONENTS) {
            try {
                return pm.getActivityInfo(component, 0);
            }
            catch (PackageManager.NameNotFoundException e) {}
        }
        return null;
    }

    public String name() {
        ActivityInfo info = find();
        return info == null ? null : info.loadLabel(context.getPackageManager()).toString();
    }

    public void start() {
        ActivityInfo info = find();
        if (info != null)
            context.startActivity(new Intent().setComponent(new ComponentName(info.packageName, info.name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
