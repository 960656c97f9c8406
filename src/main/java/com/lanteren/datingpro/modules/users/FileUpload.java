package com.lanteren.datingpro.modules.users;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * An image file picked for upload, decoded to fit a width.
 */
public class FileUpload {

    private Bitmap image = null;

    public Bitmap getImage() {
        return image;
    }

    /**
     * Decodes the image file at path scaled to width, keeping its proportions, and shows it in view.
     * A file that is no image leaves both unchanged.
     */
    public void setImageView(ImageView view, String path, int width) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null || bitmap.getWidth() == 0) {
            return;
        }
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        image = Bitmap.createScaledBitmap(bitmap, width, height, true);
        view.setImageBitmap(image);
    }
}
