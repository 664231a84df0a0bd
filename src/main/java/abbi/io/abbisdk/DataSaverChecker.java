/*
 * Reports whether the current app may post notifications by asking the platform's app-ops service
 * through reflection. It reads the hidden notification op code from AppOpsManager, then calls its
 * non-throwing check with the app's uid and package name. Every failure along the way, including
 * any Exception or Error, is logged and turned into false, so false means either blocked or not
 * determinable.
 */
package abbi.io.abbisdk;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DataSaverChecker {

    /**
     * Returns true only when the check reports MODE_ALLOWED; any other mode, such as ignored or
     * errored, yields false.
     */
    public static boolean areNotificationsEnabled(Context context) {

        try {

            AppOpsManager mAppOps = (AppOpsManager) context
                    .getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            Class appOpsClass;
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow",
                    Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            // The field is static, so the object passed to get is ignored; the unboxed value is
            // the op code handed to the check.
            int value = (Integer) opPostNotificationValue.get(Integer.class);

            // The boxed result is unboxed before being compared with the int constant.
            return ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg)
                    == AppOpsManager.MODE_ALLOWED);


        } catch (ClassNotFoundException e) {
            Logger.logError("ClassNotFoundException : "+e.getLocalizedMessage());
        } catch (NoSuchMethodException e) {
            Logger.logError("NoSuchMethodException : "+e.getLocalizedMessage());
        } catch (NoSuchFieldException e) {
            Logger.logError("NoSuchFieldException : "+e.getLocalizedMessage());
        } catch (InvocationTargetException e) {
            Logger.logError("InvocationTargetException : "+e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            Logger.logError("IllegalAccessException : "+e.getLocalizedMessage());
        } catch (Exception e) {
            Logger.logError("Exception : "+e.getLocalizedMessage());
        } catch (Error e) {
            // Errors are caught as well, so nothing thrown during the reflective lookup reaches
            // the caller.
            Logger.logError("Error : "+e.getLocalizedMessage());
        }
        return false;
    }
}
