/*
 * Generic list adapter. It keeps its own copy of the rows, answers count, item and id from that
 * copy, and leaves building the row views to getExView.
 */
package cn.valrano.shop.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseAdapter over a list; subclasses build the rows in getExView.
 */
public abstract class RootAdapter<T> extends BaseAdapter {

    protected Context context;
    protected List<T> mList = new ArrayList<>();

    public RootAdapter(Context context) {
        this.context = context;
    }

    /**
     * Returns the live list; a change made to it shows only after notifyDataSetChanged.
     */
    public List<T> getList() {
        return mList;
    }

    /**
     * Shows a copy of the given list and redraws the rows.
     */
    public void setList(List<T> list) {
        // A copy, so later changes to the caller's list do not reach the adapter; a null list
        // throws.
        mList = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so the ids change when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getExView(position, convertView, parent);
    }

    protected abstract View getExView(int position, View convertView, ViewGroup parent);
}
