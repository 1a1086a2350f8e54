/*
 * Binds a flat list of videos to grid cells, one cell per item with no header, so adapter position
 * and list index are the same. Each bind loads a thumbnail resized to COVER_WIDTH x COVER_HEIGHT,
 * sets the vote count, and sets a click listener. The listener reports the holder's current
 * position together with the id of the video bound to it.
 */
package qsbk.app.remix.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.util.AppUtils;

/**
 * Grid cells of videos: the cover (the thumbnail scaled to COVER_WIDTH x COVER_HEIGHT) and the
 * like count. A tap is reported with the video's index in the list.
 */
public class VideoGridAdapter extends RecyclerView.Adapter<VideoGridAdapter.VideoViewHolder> {
    /**
     * Same values as UserPageAdapter's cover size, kept separately here and passed to
     * getVideoThumbnail on every bind.
     */
    public static final int COVER_WIDTH = 180;
    public static final int COVER_HEIGHT = 320;

    private final Context mContext;
    private final List<Video> mItems;
    private AdapterView.OnItemClickListener mOnItemClickListener;

    public VideoGridAdapter(Context context, List<Video> items) {
        mContext = context;
        mItems = items;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list shows an empty grid instead of failing.
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_video_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(final VideoViewHolder holder, int position) {
        final Video video = mItems.get(position);
        AppUtils.loadVideoImage(holder.ivCover, AppUtils.getVideoThumbnail(video.getThumbUrl(), COVER_WIDTH, COVER_HEIGHT));
        holder.tvCount.setText(String.valueOf(video.vote_count));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time, so inserts or removals since the bind are taken into account;
                // taps at NO_POSITION are dropped.
                int index = holder.getAdapterPosition();
                if (mOnItemClickListener != null && index != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemClick(null, v, index, video.id);
                }
            }
        });
    }

    static class VideoViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView ivCover;
        TextView tvCount;

        VideoViewHolder(View itemView) {
            super(itemView);
            ivCover = (SimpleDraweeView) itemView.findViewById(R.id.iv_cover);
            tvCount = (TextView) itemView.findViewById(R.id.tv_count);
        }
    }
}
