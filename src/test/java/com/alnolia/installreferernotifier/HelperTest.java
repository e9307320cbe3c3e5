/*
 * Checks the JSON forms of the installed-app and granted-permission lists from the Helper of this
 * package, which is the class an unqualified Helper names here. The activity is started before
 * each test, packages are installed on the package manager shadow, and the app list is parsed back
 * into a map from package name to label.
 */
package com.alnolia.installreferernotifier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    private Application app;

    @Before
    public void startTheGame() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    private void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Expects an object with an "apps" array of {package, name} entries; a repeated package keeps
     * the last name read.
     */
    private static Map<String, String> apps(String json) throws Exception {
        JSONArray list = new JSONObject(json).getJSONArray("apps");
        Map<String, String> apps = new HashMap<>();
        for (int i = 0; i < list.length(); i++) {
            apps.put(list.getJSONObject(i).getString("package"), list.getJSONObject(i).getString("name"));
        }
        return apps;
    }

    @Test
    public void listsInstalledAppsAsJson() throws Exception {
        // The label contains a '|' and comes back as "Chess-Pro", so '|' in names is replaced with
        // '-'.
        install("com.example.chess", "Chess|Pro", 0);
        install("com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM);

        Map<String, String> user = apps(Helper.getAllUserInstalledApplicationsJson(app));
        assertEquals("Chess-Pro", user.get("com.example.chess"));
        assertEquals("Game", user.get("com.alnolia.game"));
        // The user-only list leaves out the FLAG_SYSTEM app, which only appears when system apps
        // are asked for.
        assertEquals(null, user.get("com.android.settings"));
        assertEquals("Settings", apps(Helper.getAllInstalledApplicationsJson(app, true)).get("com.android.settings"));
    }

    @Test
    public void listsTheGrantedPermissionsAsJson() {
        // With nothing granted the result is still an object holding an empty array. The listed
        // order is not grant order: CAMERA is listed ahead of ACCESS_COARSE_LOCATION.
        assertEquals("{\"allowedPermissions\":[]}", Helper.getAllowedPermissions());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        assertEquals("{\"allowedPermissions\":[\"android.permission.CAMERA\","
                + "\"android.permission.ACCESS_COARSE_LOCATION\"]}", Helper.getAllowedPermissions());
    }
}
