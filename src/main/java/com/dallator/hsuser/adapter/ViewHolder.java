package com.dallator.hsuser.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Row holder kept in the row's tag; caches the views looked up by id.
 */
public class ViewHolder {
    /**
     * Views by id, filled on first lookup.
     */
    private final SparseArray<View> views = new SparseArray<>();
    private final View convertView;
    private final int layoutId;
    private int position;

    private ViewHolder(Context context, ViewGroup parent, int layoutId) {
        this.layoutId = layoutId;
        // With attachToRoot false, parent only supplies layout params; the adapter returns the
        // row.
        convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // The tag lets get find this holder again from a recycled row.
        convertView.setTag(this);
    }

    /**
     * Reuses convertView's holder when the row was made from the same layout.
     */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        ViewHolder holder;
        // The layout check stops a row inflated from another layout being reused in a multi-type
        // adapter.
        if (convertView != null && convertView.getTag() instanceof ViewHolder
                && ((ViewHolder) convertView.getTag()).layoutId == layoutId) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder(context, parent, layoutId);
        }
        // Reset on every get, since a reused holder moves between positions.
        holder.position = position;
        return holder;
    }

    /**
     * The adapter position of the row this holder shows now.
     */
    public int getPosition() {
        return position;
    }

    public View getConvertView() {
        return convertView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        // An id that isn't in the row yields null, and the lookup is repeated on each call.
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }
        // Unchecked cast: a wrong type fails with ClassCastException where the caller assigns it.
        return (T) view;
    }
}
