/*
 * Shows a list of File objects in the platform's one-line list row, setting each row's text to the
 * bare file name instead of the full path that File's toString gives ArrayAdapter by default.
 */
package com.lanteren.datingpro.modules.users;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * The rows of OpenFileDialog: each file or folder by its name.
 */
class FileAdapter extends ArrayAdapter<File> {

    FileAdapter(Context context, List<File> files) {
        super(context, android.R.layout.simple_list_item_1, files);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getName());
        return view;
    }
}
