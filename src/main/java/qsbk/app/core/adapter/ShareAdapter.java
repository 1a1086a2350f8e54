/*
 * Binds a list of ShareItem entries to rows inflated from item_share, showing each item's icon and
 * selected state and, if enabled, its title. Taps are reported back by position through
 * OnShareItemClickListener. The list is kept by reference, so getCount and getView always read its
 * current contents.
 */
package qsbk.app.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import qsbk.app.core.R;
import qsbk.app.core.model.ShareItem;

public class ShareAdapter extends BaseAdapter {

    private Context mContext;

    private List<ShareItem> mShareItems;

    private boolean showText;

    private final OnShareItemClickListener mListener;

    public ShareAdapter(Context ctx, List<ShareItem> items, boolean showText, OnShareItemClickListener listener) {
        mContext = ctx;
        mShareItems = items;
        this.showText = showText;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mShareItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mShareItems.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The position doubles as the id, so an id follows the row slot rather than the item if
        // the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as-is; every field below is reset on each bind so the row
        // never shows a previous item's title, icon or selection.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_share, null);
        }
        final ShareItem shareItem = mShareItems.get(position);

        TextView tvTitle = convertView.findViewById(R.id.title);
        tvTitle.setText(shareItem.title);
        tvTitle.setVisibility(showText ? View.VISIBLE : View.GONE);
        
        ImageView iv = convertView.findViewById(R.id.icon);
        iv.setImageResource(shareItem.iconResId);
        iv.setSelected(shareItem.selected);
        // A fresh listener is attached on every bind so the captured position matches the item now
        // shown; with a null listener, taps do nothing.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onShareItemClicked(position);
                }
            }
        });
        return convertView;
    }

    public interface OnShareItemClickListener{
        void onShareItemClicked(int position);
    }
}
