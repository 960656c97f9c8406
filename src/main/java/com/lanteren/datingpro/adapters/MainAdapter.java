package com.lanteren.datingpro.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanteren.datingpro.MainActivity;
import com.lanteren.datingpro.R;
import com.lanteren.datingpro.modules.users.models.User;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The users of the home list, a cell each, and a footer row while the site holds more of them;
 * showing the footer asks the activity for the next page.
 */
public class MainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_USER = 0, TYPE_FOOTER = 1;

    private MainActivity activity;

    private ArrayList<User> users = new ArrayList<>();

    private int total = 0;

    /**
     * Whether the next page was asked for and has not come yet
     */
    private boolean loading = false;

    public MainAdapter(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Appends a page of users; total is how many the site holds in all.
     */
    public void updateData(User[] page, int total) {
        this.users.addAll(Arrays.asList(page));
        this.total = total;
        this.loading = false;
        notifyDataSetChanged();
    }

    public void clearData() {
        users.clear();
        total = 0;
        loading = false;
        notifyDataSetChanged();
    }

    public boolean isFooter(int position) {
        return position == users.size();
    }

    @Override
    public int getItemCount() {
        return users.size() + (users.size() < total ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return isFooter(position) ? TYPE_FOOTER : TYPE_USER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_FOOTER ? R.layout.item_footer : R.layout.item_user;
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isFooter(position)) {
            if (!loading) {
                loading = true;
                activity.nextPage();
            }
            return;
        }
        User user = users.get(position);
        View view = holder.itemView;
        ((TextView) view.findViewById(R.id.nickname)).setText(user.getNickname());
        ((TextView) view.findViewById(R.id.age)).setText(String.valueOf(user.getAge()));
    }
}
