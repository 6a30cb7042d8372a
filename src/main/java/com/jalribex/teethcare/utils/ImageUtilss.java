/*
 * Helpers for the avatar photo and screenshot flow: they launch the camera, the gallery picker and
 * two croppers through startActivityForResult, turn picked Uris into Bitmaps, and save screenshots
 * to disk and to the MediaStore gallery. Storage paths are computed once, when the class loads. On
 * API 30 and above they sit in the app's external cache dir; below that they sit under a folder at
 * the external storage root. openCameraImage leaves the Uri it gave the camera in the static
 * imageUri, where it stays until the next call. The MediaStore helpers map a file path to a
 * content Uri by querying the DATA column, and insert a new row when nothing matches.
 */
package com.jalribex.teethcare.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.yalantis.ucrop.UCrop;
import com.jalribex.teethcare.services.MyApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImageUtilss {
    /**
     * 应用目录的相对sdcard的路径
     */
    private static final String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.jalribex.teethcare_simplyTeeth";

    //截屏
    public static final String shootPath = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? MyApplication.getInstance().getExternalCacheDir() : baseDir) + "/shot/";
    //头像裁切存放头像路径
    public static final String headPath = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? MyApplication.getInstance().getExternalCacheDir() : baseDir) + "/images/";
    //固件升级下载固件的路径 bin
    public static final String UPDATEPATH = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? MyApplication.getInstance().getExternalCacheDir() : baseDir) + "/update/";
    //ECG截屏
    public static final String ecgPath = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? MyApplication.getInstance().getExternalCacheDir() : baseDir) + "/ecg/";

    public static String NODRIC = "";

    //头像图片地址
    public static String tempFilePath = headPath + md5Encoder("tempFile");
    //头像图片地址
    public static String socliaFilePath = headPath + md5Encoder("socliaFile");
    //屏幕截图
    public static String shotFilePath = shootPath + md5Encoder("shot") + ".jpg";

    /**
     * The three request codes tell apart results from the camera, the gallery picker and the
     * system crop activity in the caller's onActivityResult; startUCrop does not use them.
     */
    public static final int GET_IMAGE_BY_CAMERA = 5001; //调用系统相机时用到的标识量
    public static final int GET_IMAGE_FROM_PHONE = 5002; //调用系统相册时用到的标识量
    public static final int CROP_IMAGE = 5003;              //上传头像时裁剪用到的标识量
    public static Uri tempUri;
    public static Uri imageUri;
    private static File tempFile;
    private static String spName = "jstyle_userinfo";

    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes of content. A null input comes
     * back as null, and if MD5 is unavailable the input is returned unchanged. The static path
     * fields above call it while the class is being initialized.
     */
    public static String md5Encoder(String content) {
        if (content == null) return content;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(content.getBytes(Charset.forName(CHARSET)));
            // The empty delimiter packs the 16 digest bytes into 32 hex digits with no separators.
            return bytesToHexString(digest.digest(), "");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * This is a compile-time constant, so it is inlined and md5Encoder can use it from the static
     * initializers above, even though it is declared after them.
     */
    public static final String CHARSET = "UTF-8";

    /**
     * byte数组转换成16进制的String
     *
     * @param bytes     字节数组
     * @param delimiter 每个字节后追加的分隔符
     * @return 16进制字符串
     */
    public static String bytesToHexString(byte[] bytes, String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff turns the signed byte into 0..255, so byte -1 gives "ff" rather
            // than "ffffffff".
            String temp = Integer.toHexString(b & 0xff);
            // Single-digit values get a leading zero: byte 10 gives "a", which is written as "0a",
            // keeping exactly two characters per byte.
            if (temp.length() == 1) {
                sb.append('0');
            }
            sb.append(temp);
            // The delimiter follows every byte, the last one included, so {1, 2} with ":" gives
            // "01:02:".
            sb.append(delimiter);
        }
        return sb.toString();
    }

    private static String loginType = "login_type";

    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        // The cursor is closed on both branches before returning.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Same lookup, keyed on the Uri's encoded path, which keeps percent escapes (a space stays
     * %20). On a miss it inserts a row without checking that any file exists.
     */
    public static Uri getImageContentUri(Context context, Uri uri) {
        String filePath = uri.getEncodedPath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            return context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    /**
     * 打开系统相机
     *
     * @param activity 上下文
     */
    public static void openCameraImage(final Activity activity, final Uri uri) {
        // Each call empties the fixed output_image.jpg in the external cache dir, so an earlier
        // capture is overwritten. A failed create only prints the stack trace, and the camera is
        // still launched.
        File file = new File(activity.getExternalCacheDir(), "output_image.jpg");
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            imageUri = Uri.fromFile(file);
        } else {
            imageUri = FileProvider.getUriForFile(activity, "com.jalribex.teethcare_simplyTeeth.fileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        Log.e("test", "data: " + imageUri);
        // With EXTRA_OUTPUT set, the camera writes the full image to imageUri and the result
        // arrives under GET_IMAGE_BY_CAMERA.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        activity.startActivityForResult(intent, GET_IMAGE_BY_CAMERA);
    }

    /**
     * 打开本地相册
     *
     * @param activity 上下文
     */
    public static void openLocalImage(final Activity activity) {
        // ACTION_PICK over the external images collection; the chosen item's Uri comes back in the
        // result Intent under GET_IMAGE_FROM_PHONE.
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
        intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"); // 设置文件类型
        activity.startActivityForResult(intentFromGallery, GET_IMAGE_FROM_PHONE);
    }

    /**
     * 描述：找到头像Bitmap.
     *
     * @param context  the context
     * @param imageUri the image uri
     * @return the bitmap
     */
    public static Bitmap findHeadBitmap(Context context, Uri imageUri) {
        // A null Uri returns null before any ContentResolver call is made.
        if (imageUri == null) {
            return null;
        }
        return decodeUriAsBitmap(imageUri, context);
    }

    /**
     * 保存截图
     *
     * @param context
     * @param screenBmp
     * @param fileName
     * @return 图片路径
     */
    public static String saveShotPic(Context context, Bitmap screenBmp, String fileName) {
        String path = "";
        try {
            // shootPath ends with "/", so fileName is appended directly, for example "a.jpg"
            // becomes ".../shot/a.jpg".
            String filepath = shootPath;
            File fileXml = new File(filepath);
            if (!fileXml.exists()) {
                fileXml.mkdirs();
            }
            File myCaptureFile = new File(filepath + fileName);
            // Deleting and recreating the file replaces any earlier screenshot of the same name.
            if (myCaptureFile.exists()) {
                myCaptureFile.delete();
            }
            myCaptureFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(myCaptureFile);
            screenBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            path = myCaptureFile.getAbsolutePath();
            // Once the file is written it is also registered in the gallery; the returned value is
            // still the path under shootPath.
            insertImageToSystem(context, path);
        } catch (Exception e) {
        }
        // Any exception is swallowed, and the result stays "" if it happened before path was set.
        return path;
    }

    /**
     * 把图片插入到系统图库
     *
     * @param context   上下文
     * @param imagePath 图片路径
     */
    public static String insertImageToSystem(Context context, String imagePath) {
        String url = "";
        try {
            // Empty title and description are used. The returned string is the gallery content
            // Uri, and a missing file leaves it "".
            url = MediaStore.Images.Media.insertImage(context.getContentResolver(), imagePath, "", "");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * 裁剪图片
     *
     * @param activity 上下文
     * @param output_x 宽度
     * @param output_y 高度
     * @param srcUri   源文件路径
     * @param destUri  目标路径
     */
    public static void cropImage(Activity activity, int output_x, int output_y, Uri srcUri, Uri destUri) {
        // Asks a system crop activity for a square crop of srcUri at output_x by output_y, written
        // as PNG to destUri. return-data false keeps the bitmap out of the result Intent, and the
        // result comes back under CROP_IMAGE.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(srcUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", output_x);
        intent.putExtra("outputY", output_y);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, destUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("noFaceDetection", true);
        activity.startActivityForResult(intent, CROP_IMAGE);
    }

    /**
     * 用UCrop按1:1比例裁切图片
     *
     * @param mActivity 上下文
     * @param ofUri     源图片uri
     */
    public static void startUCrop(Activity mActivity, Uri ofUri) {


        // The destination is a fixed file in the app cache dir, so each crop replaces the previous
        // output.
        Uri destinationUri = Uri.fromFile(new File(mActivity.getCacheDir(), "haibao" + ".jpg"));
        UCrop.Options options = new UCrop.Options();
        //不使用圆形裁剪框
        options.setCircleDimmedLayer(false);
        //不显示裁剪网格
        options.setShowCropGrid(false);
        //隐藏下方操作条
        options.setHideBottomControls(true);


        // Zero rows and columns, together with setShowCropGrid(false), leave only the crop frame
        // visible.
        options.setCropGridColumnCount(0);
        options.setCropGridRowCount(0);
        options.setShowCropFrame(true);
        // Source images are decoded with a cap of 1024 pixels to limit memory use.
        options.setMaxBitmapSize(1024);
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        // The result goes to the activity's onActivityResult under UCrop's own request code, not
        // CROP_IMAGE, and the cropped JPEG lands at destinationUri.
        UCrop.of(ofUri, destinationUri)
                .withOptions(options)
                .withAspectRatio(1, 1f)
                .start(mActivity);


    }

    /**
     * 是否存在SD卡
     *
     * @return
     */
    public static boolean existSDCard() {
        // Only MEDIA_MOUNTED counts; read-only media returns false.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        } else
            return false;
    }

    /**
     * 创建用于保存照片的Uri
     *
     * @param context
     * @return
     */
    public static Uri createImagePathUri(Context context) {
        Uri imageFilePath = null;

        // Creates an empty gallery row named "head" with a JPEG MIME type and returns its content
        // Uri, for use as a place to write a photo. The external volume is used when it is
        // mounted, and the internal volume otherwise.
        ContentValues values = new ContentValues(3);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "head");
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        if (existSDCard())
            imageFilePath = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        else
            imageFilePath = context.getContentResolver().insert(
                    MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
        Log.i("", "\ufffd\ufffd\ufffd\u0275\ufffd\ufffd\ufffd\u01ac\ufffd\ufffd\ufffd\u00b7\ufffd\ufffd\ufffd\ufffd" + imageFilePath.toString());
        return imageFilePath;
    }

    /**
     * 描述：解析图片url成为bitmap.
     *
     * @param uri     the URI
     * @param mContex the m contex
     * @return the bitmap
     */
    public static Bitmap decodeUriAsBitmap(Uri uri, Context mContex) {
        Bitmap bitmap = null;
        // try-with-resources closes the stream. openInputStream's FileNotFoundException is an
        // IOException, so a missing source yields null, and so does data that BitmapFactory can't
        // decode.
        try (InputStream in = mContex.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }
}
