/*
 * Lets the user browse local storage, pick one file and upload it for the user id given to the
 * constructor. Construction starts an asynchronous config request that fills allowedExtensions,
 * builds a back label above a list view, fills the shared files list with the root entries and
 * shows the dialog at once. The click handlers and rebuildFiles share the files list, currentPath
 * and level: opening a directory raises level and lists that directory, the back label lowers
 * level and moves to the parent, and a level of 0 or below brings back the root entries. Picking a
 * file checks its extension against allowedExtensions before posting it, while the first root
 * entry opens the system image picker instead.
 */
package com.lanteren.datingpro.modules.users;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanteren.api.ApiClient;
import com.lanteren.api.handlers.ApiResponseHandler;
import com.lanteren.application.Base;
import com.lanteren.application.models.LanguagePages;
import com.lanteren.application.models.Notifications;
import com.lanteren.datingpro.R;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class OpenFileDialog extends AlertDialog.Builder {
	/**
	 * The request code of the gallery pick
	 */
	public static final int GALLERY_REQUEST = 1;

	private Activity mActivity;
	/**
	 * Holds the directory listed whenever level is above 0; each directory click replaces it, and
	 * the back label moves it to its parent.
	 */
	private String currentPath = Environment.getExternalStorageDirectory().getPath();
	private List<File> files = new ArrayList<File>();
	private TextView tvBack;
	/**
	 * Counts directory steps below the root list; at 0 or below, rebuildFiles ignores currentPath
	 * and shows the root entries.
	 */
	private int level = 0;
	public AlertDialog dialog;
	/**
	 * Stays null until the getConfig response arrives, and sendFile rejects every file while it is
	 * null.
	 */
	public ArrayList<String> allowedExtensions;
	private ProgressDialog progressDialog;
	private int userId;

    private String getConfigMethod = "file_uploads/getConfig";

	private LanguagePages languagePages = LanguagePages.getInstance();

	public OpenFileDialog(final Context context, Activity activity, int id) {
		super(context);
		
		RequestParams requestParams = new RequestParams();
	    
	    // The request is asynchronous and the dialog is shown before it returns, so a file picked
	    // before the response arrives is rejected as a format that is not allowed.
	    ApiClient.getInstance().post(getConfigMethod, requestParams, new ApiResponseHandler() {
	      @Override
	      public void onSuccess(Map<String, Object> response) {
			  // Expects the response's data map to hold a file_formats list, and sendFile matches
			  // each entry exactly against the picked file's extension.
			  Map<String, Object> data = (Map<String, Object>) response.get("data");
			  allowedExtensions = (ArrayList<String>) data.get("file_formats");
	
			  Log.d("config response", "arraylist resp = " + allowedExtensions);
	      }
	      // Failure leaves allowedExtensions null, so every later upload attempt shows the
	      // not-allowed-format message.
	      @Override
	      public void onFailure(Map<String, Object> response) {}
	    });

		mActivity = activity;
		progressDialog = new ProgressDialog(context);
		userId = id;
		setTitle(languagePages.get("action_select_file", context.getString(R.string.action_select_file)));
		final ListView listView = createListView(context);

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		tvBack = new TextView(context);
		tvBack.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		tvBack.setPadding(30, 30, 30, 20);
		tvBack.setText(languagePages.get("action_back", context.getString(R.string.action_back)));

		linearLayout.addView(tvBack);
		linearLayout.addView(listView);

		// This must run after tvBack is created because getRoot hides it. The adapter below wraps
		// this same list, and rebuildFiles refills that list in place before calling
		// notifyDataSetChanged.
		files = getRoot();

		tvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				level--;
				// For example, going back from /storage/x/Music/Album sets currentPath to
				// /storage/x/Music and lowers level from 2 to 1, so Music is listed. At the root
				// the parent is null and only level changes.
				File parentFile = (new File(currentPath)).getParentFile();
				if(parentFile!=null){
					currentPath = parentFile.getPath();
					rebuildFiles((ArrayAdapter<File>)listView.getAdapter());
				}
			}
		});

		listView.setAdapter(new FileAdapter(context, files));
		setView(linearLayout).setNegativeButton(languagePages.get("action_cancel", context.getString(R.string.action_cancel)), null);
		// The dialog returned by show() is kept so that both upload callbacks can dismiss it.
		dialog = show();
	}

	private List<File> getRoot(){
		tvBack.setVisibility(View.GONE);
		files.clear();
		// This entry is not a real path; only its position matters, because a click on position 0
		// at the root opens the gallery.
		File gallery = new File("gallery", "Gallery");
		files.add(gallery);

		// When storage is neither mounted nor mounted read-only, the root list holds only the
		// gallery entry.
		if(isExternalStorageReadable()){
			File music = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_MUSIC);
			File pictures = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES);
			File download = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS);
			File movies = Environment.getExternalStoragePublicDirectory(
	    		Environment.DIRECTORY_MOVIES);
			File dcim = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM);
			files.add(music);
			files.add(pictures);
			files.add(download);
			files.add(movies);
			files.add(dcim);
		}

		return files;
	}

	private void rebuildFiles(ArrayAdapter<File> adapter){
		files.clear();
		if(level<=0){
			getRoot();
		}else{
			tvBack.setVisibility(View.VISIBLE);
			files.addAll(getFiles(currentPath));
		}
		// The adapter wraps this same list, so it only needs to be told the contents changed.
		adapter.notifyDataSetChanged();
	}
	
	private ListView createListView(Context context){
		ListView listView = new ListView(context);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 at the root is always the gallery entry added first by getRoot.
				if(level <= 0 && position == 0)
				{
					openGallery();
				}else{
					FileAdapter adapter = (FileAdapter) parent.getAdapter();
					File file = adapter.getItem(position);
					// An entry that is neither a directory nor a file, such as a public directory
					// that does not exist, does nothing when clicked.
					if(file.isDirectory()){
						level++;
						currentPath = file.getPath();
						rebuildFiles(adapter);
					}else if(file.isFile()){
						sendFile(file);
					}
				}
			}
		});
		
		return listView;
	}
	
	private void openGallery()
	{
        Intent intent = new Intent(Intent.ACTION_PICK, null);
	    intent.setType("image/*");
	    // The picked image is delivered to mActivity's onActivityResult, not to this dialog.
	    mActivity.startActivityForResult(intent, GALLERY_REQUEST);
	}
	private List<File> getFiles(String curpath){
		File file = new File(curpath);
		File[] files = file.listFiles();
		// listFiles() returns null for unreadable directories
		if (files == null) {
			return new ArrayList<File>();
		}
		
		// Arrays.asList is fixed-size and backed by the array. Sorting in place works, and
		// rebuildFiles copies the result with addAll.
		List<File> fileList = Arrays.asList(files);  
		
		// Directories come before files; otherwise entries are ordered by full path with
		// String.compareTo, which is case-sensitive. So /a/Zeta (a directory) precedes
		// /a/alpha.jpg, and among files /a/B.png precedes /a/a.png.
		Collections.sort(fileList, new Comparator<File>() {
		    @Override
		    public int compare(File object1, File object2) {
		        if ((object1.isDirectory()) && (object2.isFile())) {
		            return -1;
		        } else if ((object1.isFile()) && (object2.isDirectory())) {
		            return 1;
		        } else {
		            return (object1.getPath().compareTo(object2.getPath()));
		        }
		    }
		});
		
		return fileList;
	}

	private void sendFile(final File file){

		String fileExtension = UploadsAdapter.getFileExtension(file.getName());

		if(allowedExtensions != null)
		{
			// This is an exact string match, so the letter case of the extension must agree with
			// the configured format.
			if (allowedExtensions.contains(fileExtension)) {	
				RequestParams requestParams = new RequestParams();

				requestParams.put("user_id", userId);

				String mime = UploadsAdapter.getMimeType(file.getName());

				// If the file cannot be opened, the crash is reported and nothing is posted.
				try{
					requestParams.put("file", file, mime);
				}catch(FileNotFoundException exception){
					Base.reportCrash(exception);
					return;
				}

				// The progress dialog appears only after the file part has been attached, so a
				// file that cannot be opened never leaves it showing.
				showProgress(true);

				ApiClient.getInstance().post("file_uploads/upload", requestParams, new ApiResponseHandler() {
					@Override
					public void onSuccess(Map<String, Object> response) {
						showProgress(false);

						String message = "";

						// If the response has no data map, the error is reported and an empty
						// toast is shown; if the map has no message, the toast text is null.
						try{
							Map<String, Object> data = (Map<String, Object>) response.get("data");
							message = (String)data.get("message");
						}catch(Exception e){
							Base.reportCrash(e);
						}
						
						Notifications.getInstance().toast(message);
				
						// Success and failure both close the picker, so another upload means
						// opening a new dialog.
						dialog.dismiss();
					}
				
					@Override
					public void onFailure(Map<String, Object> response) {
						showProgress(false);
						
						String message = "";

						try{
							Map<String, Object> data = (Map<String, Object>) response.get("data");
							message = (String)data.get("message");
						}catch(Exception e){
							Base.reportCrash(e);
						}
				
						Notifications.getInstance().toast(message);
				
						dialog.dismiss();
					}
				});
			}else{
				String message = languagePages.get("error_not_allowed_format", getContext().getString(R.string.error_not_allowed_format));
			
				Notifications.getInstance().toast(message);
			}
		}else{
			// When the config never arrived, the same not-allowed message is shown as for a
			// rejected extension.
			String message = languagePages.get("error_not_allowed_format", getContext().getString(R.string.error_not_allowed_format));
			
			Notifications.getInstance().toast(message);
		}

	}

	
	public boolean isExternalStorageReadable() {
	    String state = Environment.getExternalStorageState();
	    // A read-only mount counts as readable, which is enough for listing and uploading.
	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    return false;
	}

	public void showProgress(final Boolean show) {
		if (show) {
			String message = languagePages.get("text_uploading", getContext().getString(R.string.text_uploading));

			progressDialog.setMessage(message);
			progressDialog.show();
		} else {
			progressDialog.dismiss();
		}
	}
}
