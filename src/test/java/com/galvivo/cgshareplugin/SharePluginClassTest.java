/*
 * Drives each SharePluginClass share entry point against a new Robolectric activity and checks the
 * intent it starts. Each test makes a call, then sharedIntent pops the started chooser, checks its
 * action and title, and returns the wrapped ACTION_SEND for further assertions. Images are made in
 * memory as Base64 PNGs by redPng and, where sent, read back through their content URI to prove
 * the pixels survived. setUp clears FileProvider's static cache before building the activity, so
 * each test's URIs resolve against that test's own data folder.
 */
package com.galvivo.cgshareplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * NATIVE graphics mode makes compress and decode work on real pixels, which the size and colour
 * checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharePluginClassTest {

    /**
     * Used both as the share target package and as the package of the activity registered in the
     * component test.
     */
    private static final String TARGET = "com.example.chat";

    private Activity activity;

    @Before
    public void setUp() {
        // FileProvider keeps each authority's roots for the life of the process, and Robolectric
        // gives every test a new data folder in the same process.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Built after the cache is cleared, so the provider's roots are read fresh for this
        // activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The ACTION_SEND inside the chooser that the last call started, after checking the chooser. */
    private Intent sharedIntent(String title) {
        // Each call pops one intent, so every share call must be followed by exactly one
        // sharedIntent call, as the three calls in the component test rely on.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /**
     * Gives a width by height image filled with red, PNG-encoded and Base64-encoded with NO_WRAP
     * as ShareExample does; redPng(3, 2) has six red pixels. PNG is lossless, so the quality of
     * 100 has no effect.
     */
    private static String redPng(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void shareWithChooserSendsTextOnlyToThePackage() {
        // An empty bitmapBase64 means no image, which the assertions show yields a text/plain
        // send.
        SharePluginClass.ShareWithChooser(activity, "", "Beat my score", "Share via", TARGET);

        Intent send = sharedIntent("Share via");
        assertEquals("text/plain", send.getType());
        assertEquals("Beat my score", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(TARGET, send.getPackage());
    }

    @Test
    public void shareWithChooserSendsTheImageThroughTheFileProvider() throws Exception {
        SharePluginClass.ShareWithChooser(activity, redPng(3, 2), "Beat my score", "Share via", TARGET);

        Intent send = sharedIntent("Share via");
        assertEquals(TARGET, send.getPackage());
        assertEquals("image/png", send.getType());
        assertEquals("Beat my score", send.getStringExtra(Intent.EXTRA_TEXT));
        // Without this flag the receiving app could not read the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", stream.getScheme());
        // The authority is compared as a fixed string, so changing the provider's authority fails
        // this test.
        assertEquals("com.galvivo.slimesio.fileprovider", stream.getAuthority());
        Bitmap shared;
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            shared = BitmapFactory.decodeStream(in);
        }
        assertEquals(3, shared.getWidth());
        assertEquals(2, shared.getHeight());
        // (2, 1) is the last column of the last row of the 3 by 2 image.
        assertEquals(Color.RED, shared.getPixel(2, 1));
    }

    @Test
    public void shareWithoutChooserNamesTheActivityOnlyWhenThePackageHasIt() throws Exception {
        ComponentName component = new ComponentName(TARGET, TARGET + ".ShareActivity");

        // The activity is not yet registered, so only the package is set and the component stays
        // null.
        SharePluginClass.ShareWithoutChooser(activity, "", "Hi", "Share via", TARGET, component.getClassName());
        Intent send = sharedIntent("Share via");
        assertNull(send.getComponent());
        assertEquals(TARGET, send.getPackage());

        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // Registers the activity with an ACTION_SEND filter, after which the same call names it as
        // the component.
        packageManager.addActivityIfNotPresent(component);
        packageManager.addIntentFilterForActivity(component, new IntentFilter(Intent.ACTION_SEND));

        SharePluginClass.ShareWithoutChooser(activity, redPng(2, 2), "Hi", "Share via", TARGET, component.getClassName());
        send = sharedIntent("Share via");
        assertEquals(component, send.getComponent());
        assertEquals("image/png", send.getType());

        // With an empty activity name the send falls back to package only, even though the
        // activity is now registered.
        SharePluginClass.ShareWithoutChooser(activity, "", "Hi", "Share via", TARGET, "");
        send = sharedIntent("Share via");
        assertNull(send.getComponent());
        assertEquals(TARGET, send.getPackage());
    }

    @Test
    public void nativeShareLeavesTheTargetOpen() {
        SharePluginClass.NativeShare(activity, redPng(2, 2), "Hi", "Share via");

        Intent send = sharedIntent("Share via");
        assertEquals("image/png", send.getType());
        // With no target given, both package and component stay null, so any app can receive the
        // share.
        assertNull(send.getPackage());
        assertNull(send.getComponent());
    }

    @Test
    public void invalidBase64ReachesTheCallerAndStartsNothing() {
        // The asterisk is outside the Base64 alphabet, so decoding throws
        // IllegalArgumentException, which reaches the caller unchanged.
        assertThrows(IllegalArgumentException.class,
                () -> SharePluginClass.ShareWithChooser(activity, "not*base64", "Hi", "Share via", TARGET));
        // The exception comes before any activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
