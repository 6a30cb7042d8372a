/*
 * Wraps RxPermissions runtime-permission requests for a FragmentActivity and reports the outcome
 * through small callback interfaces. Every request method first returns silently, with no
 * callback, if the activity is destroyed (or finishing, on the dialog path), and otherwise builds
 * a fresh RxPermissions and subscribes. Methods taking PermissionsUtilsListener get one yes/no
 * answer covering all the requested names. Methods taking PermissionsUtilsListenerer look at one
 * permission and split a refusal into one that can still be asked (onFail) and one that needs the
 * settings screen (onError). requestPermissions drives dialogs instead: a refusal that can still
 * be asked shows showNeedPermission, which can loop back into requestPermissions, and a permanent
 * refusal shows showToEnable.
 */
package com.jalribex.teethcare.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.jalribex.teethcare.R;

import java.util.Arrays;

/**
 * 权限申请工具
 */
public class PermissionsUtils {

    //一次性请求所有权限
    protected final static String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.KILL_BACKGROUND_PROCESSES, // 结束后台进程
            Manifest.permission.ACCESS_COARSE_LOCATION, // 网络定位
            Manifest.permission.ACCESS_FINE_LOCATION, // GPS定位
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, Manifest.permission.BLUETOOTH, // 蓝牙
            Manifest.permission.BLUETOOTH_ADMIN, // 蓝牙管理
            Manifest.permission.READ_EXTERNAL_STORAGE, // 读写内存权限
            Manifest.permission.WRITE_EXTERNAL_STORAGE, // SD卡权限
            Manifest.permission.VIBRATE, Manifest.permission.REORDER_TASKS, Manifest.permission.WAKE_LOCK, Manifest.permission.ACCESS_NETWORK_STATE, // 访问网络状态
            Manifest.permission.INTERNET,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_MEDIA_LOCATION,
            Manifest.permission.MANAGE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };


    //一次性请求所有权限
    public static void SettingAll(FragmentActivity mActivity) {

        // A destroyed activity gets no request and no callback, so a caller waiting on a listener
        // hears nothing.
        if (mActivity.isDestroyed()) return;
        // A new RxPermissions is made on each call; no state is kept between calls.
        RxPermissions rxPermissions = new RxPermissions(mActivity);
        // The result is ignored. request() emits one boolean that is true only if every listed
        // permission is granted. From API 30 the system ignores background location asked for
        // with foreground location, so the last entry is then asked for on its own afterwards.
        boolean backgroundApart = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        // Arrays.copyOf with length - 1 keeps the first 17 of the 18 entries, so
        // ACCESS_BACKGROUND_LOCATION must stay the last entry in permissions. The second request
        // runs inside the first callback, after the first prompts are answered, whatever aBoolean
        // is.
        rxPermissions.request(backgroundApart ? Arrays.copyOf(permissions, permissions.length - 1) : permissions).subscribe(aBoolean -> {
            if (backgroundApart) {
                rxPermissions.request(Manifest.permission.ACCESS_BACKGROUND_LOCATION).subscribe(granted -> {
                });
            }
        });
    }

    //请求网络相关权限
    public static void checkNETWORK_STATE(FragmentActivity mActivity, PermissionsUtilsListener listener) {

        if (mActivity.isDestroyed()) return;
        RxPermissions rxPermissions = new RxPermissions(mActivity);
        rxPermissions.request(Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET).subscribe(aBoolean -> {
            if (aBoolean) {
                // Unlike the other two-outcome helpers, this one accepts a null listener and then
                // just drops the result.
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {

                    listener.onFail();
                }
            }
        });
    }

    //请求身体传感器权限
    public static void checkBODY_SENSORS(FragmentActivity mActivity, PermissionsUtilsListener listener) {

        if (mActivity.isDestroyed()) return;
        RxPermissions rxPermissions = new RxPermissions(mActivity);
        // The listener is called without a null check here and in the helpers below, so callers
        // must pass a non-null one.
        rxPermissions.request(Manifest.permission.BODY_SENSORS).subscribe(aBoolean -> {
            if (aBoolean) {

                listener.onSuccess();

            } else {
                listener.onFail();

            }
        });
    }


    public static void checkhuanxin(FragmentActivity mActivity, PermissionsUtilsListener listener) {
        if (mActivity.isDestroyed()) return;
        RxPermissions rxPermissions = new RxPermissions(mActivity);
        // onSuccess needs all three of RECORD_AUDIO, WRITE_EXTERNAL_STORAGE and
        // READ_EXTERNAL_STORAGE; any single refusal gives onFail.
        rxPermissions.request(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(aBoolean -> {
            if (aBoolean) {

                listener.onSuccess();

            } else {
                listener.onFail();

            }
        });
    }

    //请求相机权限
    public static void getPermission_CAMERA(FragmentActivity mActivity, PermissionsUtilsListener listener) {
        // Overloaded with the PermissionsUtilsListenerer version below; the listener type passed
        // picks which one runs.
        if (mActivity.isDestroyed()) return;
        RxPermissions rxPermissions = new RxPermissions(mActivity);
        rxPermissions.request(Manifest.permission.CAMERA).subscribe(aBoolean -> {
            if (aBoolean) {
                listener.onSuccess();
            } else {
                listener.onFail();
            }
        });
    }

    //一键请求存储读写权
    public static void Reading_and_writing(FragmentActivity mActivity, PermissionsUtilsListener listener) {

        if (mActivity.isDestroyed()) return;
        RxPermissions rxPermissions = new RxPermissions(mActivity);
        rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(aBoolean -> {
            if (aBoolean) {
                listener.onSuccess();
            } else {
                listener.onFail();
            }
        });
    }

    //一键请求定位和读写
    public static void ReadingWritingand_Location(FragmentActivity mActivity, PermissionsUtilsListener listener) {

        if (mActivity.isDestroyed()) return;
        RxPermissions rxPermissions = new RxPermissions(mActivity);
        // All four names go through one request, so granting location while refusing storage still
        // ends in onFail.
        rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(aBoolean -> {
            if (aBoolean) {
                listener.onSuccess();
            } else {
                listener.onFail();
            }
        });
    }

    //获取网络定位权限
    public static void getPermission_Location(FragmentActivity mActivity, PermissionsUtilsListener listener) {

        if (mActivity.isDestroyed()) return;
        RxPermissions rxPermissions = new RxPermissions(mActivity);
        rxPermissions.request(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION).subscribe(aBoolean -> {
            if (aBoolean) {
                listener.onSuccess();
            } else {
                listener.onFail();

            }
        });
    }

    //单独请求相机权限，区分拒绝与不再询问
    public static void getPermission_CAMERA(FragmentActivity mActivity, PermissionsUtilsListenerer listenerer) {

        if (mActivity.isDestroyed()) return;
        RxPermissions rxPermissions = new RxPermissions(mActivity);
        // requestEach emits one Permission per name, and the name check ties the callback to
        // CAMERA. When the permission is not granted and shouldShowRequestPermissionRationale is
        // false, the system won't prompt again, so onError is the cue to send the user to
        // settings, for example through showToEnable.
        rxPermissions.requestEach(Manifest.permission.CAMERA).subscribe(permission -> {
            if (permission.name.equalsIgnoreCase(Manifest.permission.CAMERA)) {
                if (permission.granted) {// Always true pre-M
                    // I can control the camera now
                    listenerer.onSuccess();

                } else if (permission.shouldShowRequestPermissionRationale) {
                    // Denied permission without ask never again
                    listenerer.onFail();

                } else {
                    // Denied permission with ask never again
                    // Need to go to the settings
                    listenerer.onError();

                }
            }
        });
    }

    //单独请求精确定位权限，区分拒绝与不再询问
    public static void getPermission_Location(FragmentActivity mActivity, PermissionsUtilsListenerer listenerer) {

        if (mActivity.isDestroyed()) return;
        RxPermissions rxPermissions = new RxPermissions(mActivity);
        // setLogging(true) makes RxPermissions log each step of this request.
        rxPermissions.setLogging(true);
        // From API 31 the system ignores fine location asked for without coarse location; only the
        // answer for fine location is reported.
        rxPermissions.requestEach(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION).subscribe(permission -> {
            // Both names are requested but only the fine-location emission is acted on, so the
            // listener fires once, and a coarse-only grant ends in onFail or onError.
            if (permission.name.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (permission.granted) {// Always true pre-M
                    // I can control the location now
                    listenerer.onSuccess();

                } else if (permission.shouldShowRequestPermissionRationale) {
                    // Denied permission without ask never again
                    listenerer.onFail();

                } else {
                    // Denied permission with ask never again
                    // Need to go to the settings
                    listenerer.onError();

                }
            }
        });
    }

    //单独请求后台定位权限，区分拒绝与不再询问
    public static void getPermission_BACKGROUND_LOCATION(FragmentActivity mActivity, PermissionsUtilsListenerer listenerer) {

        if (mActivity.isDestroyed()) return;
        RxPermissions rxPermissions = new RxPermissions(mActivity);
        rxPermissions.setLogging(true);
        // Asked for on its own, matching the separate request SettingAll makes for it from API 30.
        rxPermissions.requestEach(Manifest.permission.ACCESS_BACKGROUND_LOCATION).subscribe(permission -> {
            if (permission.name.equalsIgnoreCase(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                if (permission.granted) {// Always true pre-M
                    // I can control the location now
                    listenerer.onSuccess();

                } else if (permission.shouldShowRequestPermissionRationale) {
                    // Denied permission without ask never again
                    listenerer.onFail();

                } else {
                    // Denied permission with ask never again
                    // Need to go to the settings
                    listenerer.onError();

                }
            }
        });
    }

    //按系统版本请求蓝牙权限：31及以上用CONNECT/SCAN，23-30用BLUETOOTH/BLUETOOTH_ADMIN，更低版本直接成功
    public static void getPermission_BlueTool(FragmentActivity mActivity, PermissionsUtilsListenerer listener) {

        if (mActivity.isDestroyed()) return;

        // The inner helpers only report success or failure, so onError is never called through
        // this method; each outcome is passed straight through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Permission_ScanNew(mActivity, new PermissionsUtilsListener() {
                @Override
                public void onSuccess() {
                    listener.onSuccess();

                }

                @Override
                public void onFail() {
                    listener.onFail();
                }
            });

        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Permission_Scan(mActivity, new PermissionsUtilsListener() {

                @Override
                public void onSuccess() {
                    listener.onSuccess();

                }

                @Override
                public void onFail() {
                    listener.onFail();
                }
            });


        } else {
            // Below API 23 onSuccess runs at once, synchronously, without any prompt.
            listener.onSuccess();
        }

    }

    //单独请求蓝牙连接权限，区分拒绝与不再询问
    public static void getPermission_BLUETOOTH_CONNECT(FragmentActivity mActivity, PermissionsUtilsListenerer listenerer) {

        if (mActivity.isDestroyed()) return;
        RxPermissions rxPermissions = new RxPermissions(mActivity);
        rxPermissions.setLogging(true);
        // Same three-way mapping as the camera request, applied to BLUETOOTH_CONNECT alone.
        rxPermissions.requestEach(Manifest.permission.BLUETOOTH_CONNECT).subscribe(permission -> {
            if (permission.name.equalsIgnoreCase(Manifest.permission.BLUETOOTH_CONNECT)) {
                if (permission.granted) {// Always true pre-M
                    // I can connect bluetooth now
                    listenerer.onSuccess();

                } else if (permission.shouldShowRequestPermissionRationale) {
                    // Denied permission without ask never again
                    listenerer.onFail();

                } else {
                    // Denied permission with ask never again
                    // Need to go to the settings
                    listenerer.onError();

                }
            }
        });
    }

    //获取BLUETOOTH,BLUETOOTH_ADMIN(蓝牙扫描)
    public static void Permission_Scan(FragmentActivity mActivity, PermissionsUtilsListener listener) {

        if (mActivity.isDestroyed()) return;
        RxPermissions rxPermissions = new RxPermissions(mActivity);
        // Used by getPermission_BlueTool for API 23 to 30; onSuccess needs both BLUETOOTH and
        // BLUETOOTH_ADMIN.
        rxPermissions.request(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN).subscribe(aBoolean -> {
            if (aBoolean) {
                listener.onSuccess();
            } else {
                listener.onFail();

            }
        });
    }

    /**
     * 获取BLUETOOTH_CONNECT,BLUETOOTH_SCAN(蓝牙扫描)
     *
     * @param mActivity
     * @param listener
     */
    public static void Permission_ScanNew(FragmentActivity mActivity, PermissionsUtilsListener listener) {

        if (mActivity.isDestroyed()) return;
        RxPermissions rxPermissions = new RxPermissions(mActivity);
        // Used by getPermission_BlueTool from API 31; onSuccess needs both CONNECT and SCAN to be
        // granted.
        rxPermissions.request(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN).subscribe(aBoolean -> {
            if (aBoolean) {
                listener.onSuccess();
            } else {
                listener.onFail();

            }
        });
    }

    //请求忽略电池优化权限
    public static void getPermission_BATTERY_OPTIMIZATIONS(FragmentActivity mActivity, PermissionsUtilsListener listener) {

        if (mActivity.isDestroyed()) return;
        RxPermissions rxPermissions = new RxPermissions(mActivity);
        // Only reports whether this permission is held; nothing here opens the battery
        // optimization settings.
        rxPermissions.request(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).subscribe(aBoolean -> {
            if (aBoolean) {
                listener.onSuccess();
            } else {
                listener.onFail();

            }
        });
    }

    public static void requestPermissions(
            final FragmentActivity activity,
            final PermissionListener permissionListener, final String... permissions) {

        // Here isFinishing is checked rather than isDestroyed, so a finishing activity gets no
        // request and no callback.
        if (activity.isFinishing()) return;
        final RxPermissions rxPermission = new RxPermissions(activity);

        // requestEachCombined merges the results into one Permission. granted is true only if
        // every name is granted, and shouldShowRequestPermissionRationale is true if any refused
        // name can still be asked. Its name joins the names with ", ", for example
        // "android.permission.CAMERA, android.permission.RECORD_AUDIO".
        rxPermission
                .requestEachCombined(permissions)
                .subscribe(permission -> { // will emit 1 Permission object
                    // A permanent refusal shows showToEnable and sends nothing to
                    // permissionListener.
                    if (permission.granted) {
                        // All permissions are granted !
                        if (permissionListener != null) {
                            // granted receives the joined string, which can hold several names,
                            // not just one.
                            permissionListener.granted(permission.name);
                        }
                    } else if (permission.shouldShowRequestPermissionRationale) {
                        // At least one denied permission without ask never again
                        showNeedPermission(activity, permissionListener, permission.name);
                    } else {
                        // At least one denied permission with ask never again
                        // Need to go to the settings
                        showToEnable(activity);
                    }
                });
    }

    /**
     * Non-cancelable dialog. "Require now" runs requestPermissions again for each name in
     * permission (names combined by requestEachCombined are split apart), which can bring this
     * dialog back, so it repeats until the user grants or cancels; cancel reports disallow. The
     * message string needs one %s for the permission name.
     */
    public static void showNeedPermission(
            FragmentActivity activity,
            final PermissionListener permissionListener,
            final String permission) {

        // A finishing activity gets neither the dialog nor a disallow call.
        if (activity.isFinishing()) return;

        new AlertDialog.Builder(activity).setCancelable(false)
                .setTitle(R.string.permission_requierd)
                .setMessage(String.format(activity.getString(R.string.permisson_neverask), permission))
                .setPositiveButton(activity.getString(R.string.require_now), (dialogInterface, i) ->
                        requestPermissions(activity, permissionListener, permission.split(", ")))
                .setNegativeButton(activity.getString(R.string.require_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (permissionListener != null) {
                            // disallow gets the same string shown in the message, which may be
                            // several names joined by ", ".
                            permissionListener.disallow(permission);
                        }
                    }
                }).create().show();

    }

    /**
     * Non-cancelable dialog whose positive button opens this app's details page in system
     * settings, where the user can grant permissions by hand. Nothing reports back from there, so
     * callers must check the permission again when the user returns.
     */
    public static void showToEnable(FragmentActivity context) {

        if (context.isFinishing()) return;

        new AlertDialog.Builder(context).setCancelable(false)
                .setTitle(context.getString(R.string.permission_requierd))
                .setMessage(context.getString(R.string.access_content))
                .setPositiveButton(context.getString(R.string.require_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A package: Uri carrying the application's package name selects this
                        // app's page on the settings screen.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", context.getApplicationContext().getPackageName(), null);
                        intent.setData(uri);
                        context.startActivity(intent);
                    }
                }).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            // The negative button does nothing beyond the dialog's own dismissal.
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();

    }

    /**
     * Callbacks for requestPermissions and its dialogs; each permission argument may hold several
     * names joined by ", ".
     */
    public interface PermissionListener {

        void granted(String permission);

        void disallow(String permission);

        void NeverAskAgain();

    }

    /**
     * Two-outcome callback: onSuccess only when every requested name is granted, and onFail
     * otherwise.
     */
    public interface PermissionsUtilsListener {

        void onSuccess();

        void onFail();

    }

    /**
     * Three-outcome callback: onFail for a refusal the system will prompt about again, and onError
     * when it won't, leaving the settings screen as the remaining route.
     */
    public interface PermissionsUtilsListenerer {

        void onSuccess();

        void onFail();

        void onError();

    }

}
