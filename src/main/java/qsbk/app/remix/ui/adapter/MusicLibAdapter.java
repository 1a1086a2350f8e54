/*
 * Fills the library grid from two lists: the libraries given at construction and the banners set
 * later. A non-empty banner list adds one row in front, so every library position shifts by one,
 * and getItemCount, getItemViewType and onBindViewHolder all have to agree on that shift.
 * bindBanner keeps on the holder a copy of the banners it built pages for and rebuilds the pager
 * only when the banners differ.
 */
package qsbk.app.remix.ui.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.remix.R;
import qsbk.app.remix.model.MusicBanner;
import qsbk.app.remix.model.MusicLib;
import qsbk.app.remix.util.AppUtils;

/**
 * The music library grid: while there are banners, position 0 is a full-width banner pager
 * (BannerAdapter); the other cells are the libraries. A tap on a library opens its songs with the
 * library's "from".
 */
public class MusicLibAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_BANNER = 0;
    private static final int TYPE_LIB = 1;

    private final Context mContext;
    private final List<MusicLib> mItems;
    private final String mFrom;
    /**
     * Never null and empty at first, so hasBanner works before any setBannerItems call.
     */
    private List<MusicBanner> mBannerItems = new ArrayList<>();

    public MusicLibAdapter(Context context, ArrayList<MusicLib> items, String from) {
        mContext = context;
        mItems = items;
        mFrom = from;
    }

    public void setBannerItems(ArrayList<MusicBanner> bannerItems) {
        // Null clears the banners, which removes the banner row; a non-null list is kept as given,
        // not copied.
        mBannerItems = bannerItems != null ? bannerItems : new ArrayList<MusicBanner>();
        notifyDataSetChanged();
    }

    private boolean hasBanner() {
        return !mBannerItems.isEmpty();
    }

    @Override
    public int getItemCount() {
        // For example 5 libraries give 6 rows with banners and 5 without.
        return (mItems != null ? mItems.size() : 0) + (hasBanner() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 && hasBanner() ? TYPE_BANNER : TYPE_LIB;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (viewType == TYPE_BANNER) {
            return new BannerViewHolder(inflater.inflate(R.layout.item_music_lib_banner, parent, false));
        }
        return new LibViewHolder(inflater.inflate(R.layout.item_music_lib, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BannerViewHolder) {
            bindBanner((BannerViewHolder) holder);
            return;
        }
        // With the banner row present, position 3 reads library 2.
        final MusicLib lib = mItems.get(hasBanner() ? position - 1 : position);
        LibViewHolder libHolder = (LibViewHolder) holder;
        libHolder.tvName.setText(lib.name);
        libHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isFastDoubleClick()) {
                    AppUtils.toMusicList(mContext, lib, mFrom);
                }
            }
        });
    }

    /**
     * One page per banner, rebuilt when the banners are not the ones the pager shows.
     */
    private void bindBanner(BannerViewHolder holder) {
        // A copy, so a later change to the caller's list still shows up as a difference on the
        // next bind.
        List<MusicBanner> banners = new ArrayList<>(mBannerItems);
        // ArrayList.equals compares element by element; a new holder has no banners yet, so its
        // first bind always builds pages.
        if (banners.equals(holder.banners)) {
            return;
        }
        holder.banners = banners;
        List<View> views = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        for (int i = 0; i < banners.size(); i++) {
            // One page view per banner, inflated with the pager's layout params but not attached;
            // the BannerAdapter receives them.
            views.add(inflater.inflate(R.layout.item_music_banner_page, holder.pager, false));
        }
        holder.pager.setAdapter(new BannerAdapter(mContext, banners, views, mFrom));
    }

    static class BannerViewHolder extends RecyclerView.ViewHolder {
        ViewPager pager;
        /**
         * The banners this holder's pager was last built for.
         */
        List<MusicBanner> banners;

        BannerViewHolder(View itemView) {
            super(itemView);
            pager = (ViewPager) itemView.findViewById(R.id.pager);
        }
    }

    static class LibViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;

        LibViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }
}
