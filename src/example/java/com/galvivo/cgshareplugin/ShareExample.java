/*
 * Reads one share call's inputs from share.* system properties, calls the chosen SharePluginClass
 * entry point on a freshly set-up Robolectric activity, then prints what the started intent
 * carries. An optional PNG file becomes a one-line Base64 string on its way in. An optional target
 * activity is registered with the shadow package manager before the call. On the way out, the
 * chooser intent is unwrapped to its ACTION_SEND, and any stream URI is read back through the
 * content resolver and decoded to report the image's size.
 */
package com.galvivo.cgshareplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the Unity game that loads this plug-in: it does the game's part and no more, on
 * Robolectric, which stands in for the Android device. Not one of the tests: the README's example
 * command runs it, with the call's values as -Dshare.* properties.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareExample {

    @Test
    public void share() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String png = System.getProperty("share.png", "");
        // With no share.png the plug-in gets an empty string; otherwise the file's raw bytes are
        // Base64-encoded with NO_WRAP, so the string has no line breaks.
        String bitmapBase64 = png.isEmpty() ? "" : Base64.encodeToString(Files.readAllBytes(Paths.get(png)), Base64.NO_WRAP);
        // Only share.method has a non-empty default; every other property defaults to the empty
        // string.
        String method = System.getProperty("share.method", "ShareWithChooser");
        String message = System.getProperty("share.message", "");
        String title = System.getProperty("share.title", "");
        String targetPackage = System.getProperty("share.package", "");
        String activityName = System.getProperty("share.activity", "");

        // The component is built from share.package and share.activity, so both should be set. It
        // is registered before the switch so the share call runs against a package manager that
        // already lists the activity.
        if (!activityName.isEmpty()) {
            // The device has that app: its activity takes ACTION_SEND.
            ComponentName component = new ComponentName(targetPackage, activityName);
            ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
            packageManager.addActivityIfNotPresent(component);
            packageManager.addIntentFilterForActivity(component, new IntentFilter(Intent.ACTION_SEND));
        }

        // An unknown method throws here, before anything is started or printed.
        switch (method) {
            case "ShareWithChooser":
                SharePluginClass.ShareWithChooser(activity, bitmapBase64, message, title, targetPackage);
                break;
            case "ShareWithoutChooser":
                SharePluginClass.ShareWithoutChooser(activity, bitmapBase64, message, title, targetPackage, activityName);
                break;
            case "NativeShare":
                SharePluginClass.NativeShare(activity, bitmapBase64, message, title);
                break;
            default:
                throw new IllegalArgumentException("share.method: ShareWithChooser, ShareWithoutChooser or NativeShare, not " + method);
        }

        // getNextStartedActivity removes and returns the oldest started intent, or null if the
        // call started none; only that first intent is examined.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        if (chooser == null) {
            System.out.println("nothing was started");
            return;
        }
        // The chooser carries the actual ACTION_SEND as its EXTRA_INTENT, so the fields below come
        // from the inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        System.out.println("chooser title: " + chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        System.out.println("action:        " + send.getAction());
        System.out.println("package:       " + send.getPackage());
        // A send aimed only at a package has no component, hence the null check. For
        // com.example.chat and com.example.chat.ShareActivity this prints
        // com.example.chat/.ShareActivity.
        System.out.println("component:     " + (send.getComponent() == null ? null : send.getComponent().flattenToShortString()));
        System.out.println("type:          " + send.getType());
        System.out.println("message:       " + send.getStringExtra(Intent.EXTRA_TEXT));
        System.out.println("stream:        " + stream);
        if (stream != null) {
            // What a receiving app reads through the URI.
            try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
                // NATIVE graphics mode lets the real decoder read the PNG, so the size printed is
                // the shared image's own.
                Bitmap image = BitmapFactory.decodeStream(in);
                System.out.println("image:         " + image.getWidth() + " x " + image.getHeight());
            }
        }
    }
}
