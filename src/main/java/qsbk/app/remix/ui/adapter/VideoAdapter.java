/*
 * Backs the two-column grids with cell kinds chosen from each Video: section titles and a blank
 * filler picked out by marker ids, live streams and plain videos, plus an optional header row.
 * When a header is set, every adapter position is one higher, so each lookup subtracts
 * headerCount() before reading mItems. The header row is an empty FrameLayout, and the header view
 * is moved into it on bind, so the caller keeps the view and can swap it through addHeader. Only
 * video and live cells get a click listener, which reports the item index and the video's id.
 */
package qsbk.app.remix.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.util.AppUtils;

/**
 * The cells of the two-column grids: videos, lives, the section titles of the follow grid and its
 * blank filler tile, with an optional full-width header (a banner) before them. Clicks report the
 * index in the item list, never the header, and titles and fillers do not report clicks.
 */
public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types; the header type is used only while mHeader is set.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_VIDEO = 1;
    private static final int TYPE_LIVE = 2;
    private static final int TYPE_TAB = 3;
    private static final int TYPE_EMPTY = 4;

    /** Covers are shown at 4:3, like the grid's cover size. */
    private static final float COVER_RATIO = 4f / 3f;
    /**
     * Live covers get their own width-to-height ratio: a 300 px wide live cover comes out about
     * 333 px tall.
     */
    private static final float LIVE_COVER_RATIO = 0.9f;

    private final Context mContext;
    private final List<Video> mItems;
    /**
     * When true, no cell shows the recommend icon, whatever the video's flag.
     */
    private final boolean mHideRecommendIcon;
    /**
     * The caller's view; null means no header row.
     */
    private View mHeader;
    private AdapterView.OnItemClickListener mOnItemClickListener;

    public VideoAdapter(Context context, List<Video> items, boolean hideRecommendIcon) {
        mContext = context;
        mItems = items;
        mHideRecommendIcon = hideRecommendIcon;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Shows the view as a full-width first row; null removes it. A header replaces the one before.
     */
    public void addHeader(View header) {
        // Setting the same view again skips the full refresh.
        if (mHeader == header) {
            return;
        }
        mHeader = header;
        // Adding or removing the header shifts every position by one, so the whole list is
        // refreshed rather than a single row.
        notifyDataSetChanged();
    }

    public boolean hasHeader() {
        return mHeader != null;
    }

    private int headerCount() {
        return mHeader != null ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        // With a header and 10 items this is 11; positions 1 to 10 then show items 0 to 9.
        return mItems.size() + headerCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerCount()) {
            return TYPE_HEADER;
        }
        // Marker ids are checked before isLiveVideo, so a title or filler entry never becomes a
        // live tile.
        Video video = mItems.get(position - headerCount());
        if (video.id == Video.ID_TAB_LIVE || video.id == Video.ID_TAB_VIDEO) {
            return TYPE_TAB;
        } else if (video.id == Video.ID_EMPTY_ARTICLE) {
            return TYPE_EMPTY;
        } else if (video.isLiveVideo()) {
            return TYPE_LIVE;
        }
        return TYPE_VIDEO;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        switch (viewType) {
            case TYPE_HEADER: {
                // The holder gets an empty frame; HeaderViewHolder.bind puts the current header
                // view into it, so one holder can show whichever header is set.
                FrameLayout frame = new FrameLayout(mContext);
                frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new HeaderViewHolder(frame);
            }
            case TYPE_TAB:
                return new TabViewHolder(inflater.inflate(R.layout.item_grid_tab, parent, false));
            case TYPE_EMPTY:
                return new EmptyViewHolder(inflater.inflate(R.layout.item_grid_empty, parent, false));
            case TYPE_LIVE:
                return new LiveViewHolder(inflater.inflate(R.layout.item_grid_live, parent, false));
            default:
                return new VideoViewHolder(inflater.inflate(R.layout.item_grid_video, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind(mHeader);
            return;
        }
        // index and video are captured here for the click below, so a tap reports the item as it
        // was bound, not the adapter position.
        final int index = position - headerCount();
        final Video video = mItems.get(index);
        if (holder instanceof TabViewHolder) {
            ((TabViewHolder) holder).mTitle.setText(video.id == Video.ID_TAB_LIVE ? R.string.follow_tab_live : R.string.follow_tab_video);
            // setOnClickListener makes a view clickable even when given null, so clickable is
            // switched off after it, or the title would still react to presses.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
            return;
        }
        if (holder instanceof EmptyViewHolder) {
            // The filler gets the same treatment: no listener and not clickable.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
            return;
        }
        if (holder instanceof LiveViewHolder) {
            bindLive((LiveViewHolder) holder, video);
        } else {
            bindVideo((VideoViewHolder) holder, video);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the tap if the list has shrunk below this index since the row was bound.
                if (mOnItemClickListener != null && index < mItems.size()) {
                    // The position reported is the item index, already without the header, and the
                    // id is the video's own id.
                    mOnItemClickListener.onItemClick(null, v, index, video.id);
                }
            }
        });
    }

    private void bindVideo(VideoViewHolder holder, Video video) {
        holder.mCover.setAspectRatio(COVER_RATIO);
        AppUtils.loadVideoImage(holder.mCover, video, true);
        AppUtils.loadAvatar(holder.mAvatar, video.getAuthorAvatar());
        holder.mName.setText(video.getAuthorName());
        holder.mVote.setText(String.valueOf(video.vote_count));
        // Recommended means a nonzero flag; when mHideRecommendIcon is set the icon is hidden in
        // every cell.
        boolean recommend = !mHideRecommendIcon && (video.recommend_flag != 0);
        holder.mRecommend.setVisibility(recommend ? View.VISIBLE : View.GONE);
    }

    private void bindLive(LiveViewHolder holder, Video video) {
        holder.mCover.setAspectRatio(LIVE_COVER_RATIO);
        AppUtils.loadVideoImage(holder.mCover, video, true);
        holder.mName.setText(video.getAuthorName());
        holder.mNum.setText(mContext.getString(R.string.num_people, video.getVisitorsCount()));
        holder.mLocation.setText(video.location);
        // A null or empty location hides the line.
        holder.mLocation.setVisibility(video.location != null && video.location.length() > 0 ? View.VISIBLE : View.GONE);
        // One badge at most: a game beats a running mic connection.
        if (video.game_id == 1) {
            holder.mGaming.setVisibility(View.VISIBLE);
            holder.mGaming.setImageResource(R.drawable.ic_gaming_hlnb);
        } else if (video.game_id == 2) {
            holder.mGaming.setVisibility(View.VISIBLE);
            holder.mGaming.setImageResource(R.drawable.ic_gaming_ypdx);
        } else if (video.mic_status == 2 || video.mic_status == 3) {
            holder.mGaming.setVisibility(View.VISIBLE);
            holder.mGaming.setImageResource(R.drawable.ic_mic_connecting);
        } else {
            holder.mGaming.setVisibility(View.GONE);
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Puts the header into this frame; does nothing for null or when the header is already the
         * frame's only child.
         */
        void bind(View header) {
            ViewGroup frame = (ViewGroup) itemView;
            if (header == null || (frame.getChildCount() == 1 && frame.getChildAt(0) == header)) {
                return;
            }
            frame.removeAllViews();
            // A View can have only one parent, so the header is detached from wherever it sits,
            // such as an older header frame, before addView; otherwise addView throws.
            if (header.getParent() instanceof ViewGroup) {
                ((ViewGroup) header.getParent()).removeView(header);
            }
            // Full width and its own height, the same params the frame itself has.
            frame.addView(header, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    static class TabViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitle;

        TabViewHolder(View itemView) {
            super(itemView);
            mTitle = (TextView) itemView.findViewById(R.id.tv_tab_title);
        }
    }

    /**
     * Holds the filler layout as inflated; nothing is bound into it.
     */
    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class VideoViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView mCover;
        final SimpleDraweeView mAvatar;
        final TextView mName;
        final TextView mVote;
        final ImageView mRecommend;

        VideoViewHolder(View itemView) {
            super(itemView);
            mCover = (SimpleDraweeView) itemView.findViewById(R.id.iv_cover);
            mAvatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            mName = (TextView) itemView.findViewById(R.id.tv_name);
            mVote = (TextView) itemView.findViewById(R.id.tv_vote);
            mRecommend = (ImageView) itemView.findViewById(R.id.iv_recommend);
        }
    }

    static class LiveViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView mCover;
        final TextView mName;
        final TextView mNum;
        final TextView mLocation;
        final ImageView mGaming;

        LiveViewHolder(View itemView) {
            super(itemView);
            mCover = (SimpleDraweeView) itemView.findViewById(R.id.iv_cover);
            mName = (TextView) itemView.findViewById(R.id.tv_name);
            mNum = (TextView) itemView.findViewById(R.id.tv_num);
            mLocation = (TextView) itemView.findViewById(R.id.tv_location);
            mGaming = (ImageView) itemView.findViewById(R.id.iv_gaming);
        }
    }
}
