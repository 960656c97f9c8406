/*
 * Robolectric tests of the file picker and photo preview dialogs, built on FeedbackActivity
 * against the site held by SiteTest. Helpers write blank PNGs, read the picker list as file names
 * and search a view tree; MyProfileTest reuses png and find. The picker test enters Pictures,
 * tries a refused file and then an allowed one, checks the site's uploads, then goes back up and
 * opens Gallery.
 */
package com.lanteren.datingpro.modules.users;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanteren.datingpro.FeedbackActivity;
import com.lanteren.datingpro.SiteTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FilesTest extends SiteTest {

    /**
     * Writes a blank ARGB_8888 bitmap of the given size as a quality-100 PNG, creating any missing
     * parent folders first.
     */
    static void png(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Returns the file names of the adapter items in adapter order; an item that is not a File
     * throws ClassCastException.
     */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((File) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * Pre-order depth-first search that returns the first view passing the predicate, the root
     * included, or null when none does.
     */
    static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void pickerBrowsesFoldersAndUploadsAllowedFiles() throws Exception {
        // Storage is marked mounted before the files are written and the picker is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        png(new File(pictures, "holiday.png"), 4, 4);
        new File(pictures, "trips").mkdirs();
        new File(pictures, "notes.exe").createNewFile();

        Activity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        OpenFileDialog picker = new OpenFileDialog(activity, activity, 1);
        // The list is read only after the picker has set allowedExtensions.
        await(() -> picker.allowedExtensions != null);
        ListView list = (ListView) find(picker.dialog.getWindow().getDecorView(), view -> view instanceof ListView);
        assertEquals(java.util.Arrays.asList("Gallery", "Music", "Pictures", "Download", "Movies", "DCIM"), rows(list));

        list.performItemClick(null, 2, 0);
        // Position 2 was Pictures. Inside it the trips folder is listed before the two files, so
        // position 2 is now notes.exe.
        assertEquals(java.util.Arrays.asList("trips", "holiday.png", "notes.exe"), rows(list));
        list.performItemClick(null, 2, 0);
        // The .exe file is refused with a toast, and nothing reaches the site.
        assertEquals(activity.getString(com.lanteren.datingpro.R.string.error_not_allowed_format), ShadowToast.getTextOfLatestToast());
        assertTrue(site.uploads().isEmpty());

        // Position 1 is holiday.png. The site stores it under user_id 1, the picker's third
        // constructor argument, and the toast shows the reply text.
        list.performItemClick(null, 1, 0);
        await(() -> !site.uploads().isEmpty());
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("File holiday.png"));
        assertEquals(1, site.uploads().get(0).get("user_id"));

        ((ViewGroup) list.getParent()).getChildAt(0).performClick();
        // Clicking the first child of the list's parent took the list back to the top level.
        assertEquals("Gallery", rows(list).get(0));
        list.performItemClick(null, 0, 0);
        // Gallery starts an image pick instead of listing files.
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals("image/*", gallery.getType());
    }

    @Test
    public void previewShowsTheImageFittedToTheScreenWidth() throws Exception {
        // A 100 by 50 image is scaled to the screen width and keeps its 2:1 ratio, so a
        // 480-pixel-wide screen would show it at 480 by 240.
        File image = new File(Environment.getExternalStorageDirectory(), "photo.png");
        png(image, 100, 50);
        Activity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        AlertDialog dialog = new PreviewDialog(activity, image.getPath()).show();
        ImageView photo = (ImageView) find(dialog.getWindow().getDecorView(), view -> view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        assertEquals(width, shown.getWidth());
        assertEquals(width / 2, shown.getHeight());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }
}
