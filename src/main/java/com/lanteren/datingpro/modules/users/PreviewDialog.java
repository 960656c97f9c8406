/*
 * Builds a dialog with only a close button and a single ImageView that fills the layout, then
 * hands the image at path to FileUpload to load, sized by the screen width. The builder does not
 * show the dialog itself, so the caller must call show().
 */
package com.lanteren.datingpro.modules.users;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanteren.application.models.LanguagePages;
import com.lanteren.datingpro.R;

class PreviewDialog extends AlertDialog.Builder {

	protected PreviewDialog(final Context context, String path){
		super(context);

		LanguagePages languagePages = LanguagePages.getInstance();

		LinearLayout linearLayout = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		linearLayout.setLayoutParams(params);

		ImageView photoImage = new ImageView(context);
		linearLayout.addView(photoImage);

		setView(linearLayout).setNegativeButton(languagePages.get("btn_close", context.getString(R.string.action_close)), null);

		// This is the full display width from the system resources, not the width of the dialog.
		int width = Resources.getSystem().getDisplayMetrics().widthPixels;

		Log.d("alert_dialog", "width = " + width);

        FileUpload fileUpload = new FileUpload();
		fileUpload.setImageView(photoImage, path, width);	
	}

}
