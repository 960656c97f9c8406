/*
 * Shows the signed-in user's photo, nickname and age from AuthUser. One button opens the edit
 * activity; the other opens an OpenFileDialog tied to this activity and the user's id. A gallery
 * pick comes back through onActivityResult. It copies the image into the cache directory, shows a
 * preview, and decodes the image at screen width into the user's icon and the photo view. It then
 * saves the user with needSaveUserLogo set, and the flag is cleared only after a successful save.
 */
package com.lanteren.datingpro.modules.users;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanteren.application.Base;
import com.lanteren.application.BaseActivity;
import com.lanteren.application.models.LanguagePages;
import com.lanteren.datingpro.R;
import com.lanteren.datingpro.modules.users.api.UsersApiClient;
import com.lanteren.datingpro.modules.users.handlers.UsersResponseHandler;
import com.lanteren.datingpro.modules.users.models.AuthUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The signed-in user's own profile, with its editing and the upload of a photo.
 */
public class MyProfileActivity extends BaseActivity {

    private ImageView mPhotoView;
    private OpenFileDialog mFileDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthUser user = AuthUser.getInstance();
        mPhotoView = (ImageView) findViewById(R.id.photo);
        // With no decoded image in the icon, the layout's own picture stays.
        if (user.getIcon().getImage() != null) {
            mPhotoView.setImageBitmap(user.getIcon().getImage());
        }
        ((TextView) findViewById(R.id.nickname)).setText(user.getNickname());
        ((TextView) findViewById(R.id.age)).setText(String.valueOf(user.getAge()));

        findViewById(R.id.edit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Base.getInstance().startModuleActivity("users", "EditActivity");
            }
        });
        findViewById(R.id.upload_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press makes a new dialog that replaces the stored one; onActivityResult
                // dismisses only the latest.
                mFileDialog = new OpenFileDialog(MyProfileActivity.this, MyProfileActivity.this, AuthUser.getInstance().getId());
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_my_profile;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages lang = super.setLangs();
        getSupportActionBar().setTitle(lang.get("my_profile", getString(R.string.text_my_profile)));
        ((Button) findViewById(R.id.edit_button)).setText(lang.get("btn_edit", getString(R.string.action_edit)));
        ((Button) findViewById(R.id.upload_button)).setText(lang.get("btn_upload", getString(R.string.action_upload)));
        return lang;
    }

    /**
     * The image picked in the gallery is previewed, becomes the user's photo and is saved to the
     * site.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Anything but a successful gallery pick carrying a content address is ignored; e.g. a
        // cancelled pick returns RESULT_CANCELED and stops here.
        if (requestCode != OpenFileDialog.GALLERY_REQUEST || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        if (mFileDialog != null) {
            // The field is null only if the upload button was never pressed in this activity
            // instance.
            mFileDialog.dialog.dismiss();
        }
        String path;
        try {
            // A failed copy goes to Base.reportCrash, and the pick is dropped with no preview and
            // no save.
            path = copyToFile(data.getData());
        } catch (IOException e) {
            Base.reportCrash(e);
            return;
        }
        new PreviewDialog(this, path).show();

        final AuthUser user = AuthUser.getInstance();
        // The target width is the screen's width in pixels.
        user.getIcon().setImageView(mPhotoView, path, getResources().getDisplayMetrics().widthPixels);
        // Set before the request and cleared only in onSuccess, so it stays set after a failure.
        user.needSaveUserLogo = true;
        showProgress(true);
        UsersApiClient.getInstance().save(user, new UsersResponseHandler() {
            @Override
            public void onSuccess() {
                showProgress(false);
                user.needSaveUserLogo = false;
                showMessage(LanguagePages.getInstance().get("text_saved", getString(R.string.text_saved)));
            }

            @Override
            public void onFailure(String[] errors) {
                showProgress(false);
                showMessages(errors);
            }
        });
    }

    /**
     * The picked image as a file: the gallery hands on an address of its content, not a path.
     */
    private String copyToFile(Uri uri) throws IOException {
        // Every pick uses the same cache file name, so each copy overwrites the one before.
        File file = new File(getCacheDir(), "picked_image");
        InputStream in = getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read signals the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return file.getPath();
    }
}
