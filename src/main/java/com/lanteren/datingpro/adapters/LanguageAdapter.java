/*
 * Lists languages as plain text rows, each showing the map's "name" entry. setData swaps in a new
 * list and clearData empties the held one; each then redraws every row. A tap hands that row's
 * whole map to Language and only then runs Base's init with a new MobileResponseHandler, so init
 * starts after the language is set.
 */
package com.lanteren.datingpro.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanteren.application.Base;
import com.lanteren.application.handlers.MobileResponseHandler;
import com.lanteren.application.models.Language;
import com.lanteren.datingpro.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * A row per language; tapping one makes it the current language and reloads the site's texts in
 * it, which re-titles the open screens.
 */
public class LanguageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty, so getItemCount is 0 before setData. setData keeps the caller's list object
     * itself, so clearData empties that same list.
     */
    private ArrayList<Map<String, String>> languages = new ArrayList<>();

    public void setData(ArrayList<Map<String, String>> languages) {
        this.languages = languages;
        notifyDataSetChanged();
    }

    public void clearData() {
        languages.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // onBindViewHolder casts the inflated root to TextView, so the root of item_language must
        // be a TextView.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_language, parent, false)) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Final so the click listener captures this row's map. The listener is set again on every
        // bind, so a recycled row always answers for the language it now shows.
        final Map<String, String> language = languages.get(position);
        ((TextView) holder.itemView).setText(language.get("name"));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Language.getInstance().set(language);
                Base.getInstance().init(new MobileResponseHandler());
            }
        });
    }
}
