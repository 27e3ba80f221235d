/*
 * Shares a message, and optionally a base64-encoded image, through an ACTION_SEND chooser. Each of
 * the three public entry points first decodes the image and writes it as a PNG to
 * images/CGShareImage.png under the app cache directory. It then builds the intent and exposes
 * that file through a FileProvider content URI whose authority is the package name plus
 * ".fileprovider". The cache file is shared by every call and overwritten each time, so the write
 * step must finish before the URI is built and the chooser started. The entry points differ only
 * in how they narrow the target: by package, by a checked activity component, or not at all.
 */
package com.galvivo.cgshareplugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class SharePluginClass {


    public static void ShareWithChooser(Context mActivity, String bitmap_base64, String message, String platformFilterTitle, String restrictPlatformFilterContent) {


        // An empty string skips the image entirely, and the share below falls back to plain text.
        if (!bitmap_base64.isEmpty()) {
            byte[] decodedString = Base64.decode(bitmap_base64, Base64.DEFAULT);

            // decodeByteArray returns null for bytes that are not an image; the compress call
            // below then throws, and the catch only logs it.
            Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            try {

                File imagePath = new File(mActivity.getCacheDir(), "images");
                // Creates the images folder on first use; getUriForFile later throws if the
                // provider's path configuration does not cover this folder.
                imagePath.mkdirs();
                FileOutputStream fos = new FileOutputStream(imagePath + "/CGShareImage.png");
                // The quality value of 100 has no effect for PNG, which is lossless.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);

                fos.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        try {

            Intent shareintent = new Intent(Intent.ACTION_SEND);

            // The emptiness check is repeated so the intent matches the first block; a failed
            // write above still reaches this branch and points at whatever file the cache already
            // holds.
            if (!bitmap_base64.isEmpty()) {


                File imagePath = new File(mActivity.getCacheDir(), "images");
                File newFile = new File(imagePath, "CGShareImage.png");
                Uri contentUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", newFile);

                // Lets the receiving app read the content URI without holding storage permissions
                // of its own.
                shareintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The MIME type comes from the provider, which derives it from the .png file name.
                shareintent.setDataAndType(contentUri, mActivity.getContentResolver().getType(contentUri));
                shareintent.putExtra(Intent.EXTRA_STREAM, contentUri);
                shareintent.putExtra(Intent.EXTRA_TEXT, message);
            } else {

                shareintent.setType("text/plain");
                shareintent.putExtra(Intent.EXTRA_TEXT, message);

            }

            // Limits the chooser to activities of this package; Intent.setPackage with null
            // removes the restriction.
            shareintent.setPackage(restrictPlatformFilterContent);

            //Finally start the share Activity.
            mActivity.startActivity(Intent.createChooser(shareintent, platformFilterTitle));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static  void ShareWithoutChooser(Context mActivity, String bitmap_base64, String message, String platformFilterTitle, String restrictPlatformFilterContent, String shareActivity_intent_name){

        if (!bitmap_base64.isEmpty()) {
            byte[] decodedString = Base64.decode(bitmap_base64, Base64.DEFAULT);

            Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            try {

                File imagePath = new File(mActivity.getCacheDir(), "images");
               	imagePath.mkdirs();
                FileOutputStream fos = new FileOutputStream(imagePath + "/CGShareImage.png");
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);

                fos.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        try {

            Intent shareintent = new Intent(Intent.ACTION_SEND);

            if (!bitmap_base64.isEmpty()) {

                File imagePath = new File(mActivity.getCacheDir(), "images");
                File newFile = new File(imagePath, "CGShareImage.png");
                Uri contentUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", newFile);

                shareintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareintent.setDataAndType(contentUri, mActivity.getContentResolver().getType(contentUri));
                shareintent.putExtra(Intent.EXTRA_STREAM, contentUri);
                shareintent.putExtra(Intent.EXTRA_TEXT, message);
            } else {

                shareintent.setType("text/plain");
                shareintent.putExtra(Intent.EXTRA_TEXT, message);

            }

            // Targets the exact activity only when the package manager resolves it; otherwise it
            // falls back to the package restriction, so a missing activity still leaves a share
            // path.
            if(IsActivityAvailable(mActivity, restrictPlatformFilterContent, shareActivity_intent_name)){

                shareintent.setComponent(new ComponentName(restrictPlatformFilterContent, shareActivity_intent_name));

            } else {

                shareintent.setPackage(restrictPlatformFilterContent);
            }

            //Finally start the share Activity.
            mActivity.startActivity(Intent.createChooser(shareintent, platformFilterTitle));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the same image and intent steps with no package or component set, so every app that
     * handles the intent can appear in the chooser.
     */
    public static void NativeShare(Context mActivity, String bitmap_base64, String message, String platformFilterTitle){

        if (!bitmap_base64.isEmpty()) {
            byte[] decodedString = Base64.decode(bitmap_base64, Base64.DEFAULT);

            Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            try {

                File imagePath = new File(mActivity.getCacheDir(), "images");
                imagePath.mkdirs();
                FileOutputStream fos = new FileOutputStream(imagePath + "/CGShareImage.png");
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);

                fos.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        try {

            Intent shareintent = new Intent(Intent.ACTION_SEND);

            if (!bitmap_base64.isEmpty()) {


                File imagePath = new File(mActivity.getCacheDir(), "images");
                File newFile = new File(imagePath, "CGShareImage.png");
                Uri contentUri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", newFile);

                shareintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareintent.setDataAndType(contentUri, mActivity.getContentResolver().getType(contentUri));
                shareintent.putExtra(Intent.EXTRA_STREAM, contentUri);
                shareintent.putExtra(Intent.EXTRA_TEXT, message);
            } else {

                shareintent.setType("text/plain");
                shareintent.putExtra(Intent.EXTRA_TEXT, message);

            }

            //Finally start the share Activity.
            mActivity.startActivity(Intent.createChooser(shareintent, platformFilterTitle));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true only when both names are non-empty and at least one activity resolves for an
     * ACTION_SEND intent addressed to that component. The probe intent carries no type or data.
     */
    private static boolean IsActivityAvailable(Context mActivity, String package_name, String activity_name){
        boolean result = false;

        if(!activity_name.isEmpty() && !package_name.isEmpty()) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            ComponentName comp = new ComponentName(package_name, activity_name);
            shareIntent.setComponent(comp);

            PackageManager pm = mActivity.getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(shareIntent, 0);
            if (activities.size() > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Runs the same probe as IsActivityAvailable but scoped to a package: it is true when any of
     * the package's activities resolves for a bare ACTION_SEND intent, and false for an empty
     * name.
     */
    private static boolean IsPlatformAvailable(Context mActivity, String package_name){
        boolean result = false;

        if(!package_name.isEmpty()) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setPackage(package_name);

            PackageManager pm = mActivity.getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(shareIntent, 0);
            if (activities.size() > 0) {
                result = true;
            }
        }
        return result;
    }

}
