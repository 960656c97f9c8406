/*
 * Robolectric test of changing the profile photo. The signed-in user picks an image through the
 * picker's Gallery entry, and the picked content uri is answered with a small PNG. The test then
 * checks the success toast, the icon name and bytes stored for user 4, the photo view, and the
 * preview dialog's Close button.
 */
package com.lanteren.datingpro.modules.users;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanteren.datingpro.R;
import com.lanteren.datingpro.SiteTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyProfileTest extends SiteTest {

    @Test
    public void galleryImageBecomesThePhotoAndIsStoredBySite() throws Exception {
        signIn("dora@example.com", "secret4");
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        // The upload button opens the picker dialog, where entry 0 is Gallery.
        profile.findViewById(R.id.upload_button).performClick();
        ListView list = (ListView) FilesTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), view -> view instanceof ListView);
        list.performItemClick(null, 0, 0);
        // Gallery is started for a result, so the test can answer it below with receiveResult.
        ShadowActivity.IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());

        // The gallery hands on a content address of the picked image
        File image = new File(profile.getCacheDir(), "beach.png");
        FilesTest.png(image, 20, 10);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The shadow resolver serves the PNG's bytes to whoever opens the picked uri.
        shadowOf(profile.getContentResolver()).registerInputStream(picked, new FileInputStream(image));
        shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your profile is saved", ShadowToast.getTextOfLatestToast());
        // The stub saves the uploaded bytes under icon_data and names the icon user<id>.png, so
        // user 4 is the signed-in account.
        assertEquals("user4.png", site.user(4).get("icon"));
        assertTrue(((byte[]) site.user(4).get("icon_data")).length > 0);
        assertTrue(((ImageView) profile.findViewById(R.id.photo)).getDrawable() instanceof BitmapDrawable);
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Close", preview.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }
}
