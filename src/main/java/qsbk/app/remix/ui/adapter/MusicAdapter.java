/*
 * Lists the music choices for the video record screen, with one position marked as selected. The
 * selected row shows a checked overlay when its audio is ready: a local song file, an existing
 * draft file, or the empty choice. Otherwise it shows a loading overlay with progress at 0, and
 * the ring is hidden when there is no network. The selected row's progress view is kept so
 * setProgress can update it during a download, and notifyMusicCacheCompleted rebinds everything
 * once caching ends. Tapping a row selects it, hands it to VideoRecordActivity.chooseMusic and
 * rebinds all rows, while a long press opens the music detail screen.
 */
package qsbk.app.remix.ui.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.utils.NetworkMonitor;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.ui.video.VideoRecordActivity;
import qsbk.app.remix.ui.widget.CircleProgressView;
import qsbk.app.remix.util.AppUtils;
import qsbk.app.remix.util.MediaPaths;

public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.MusicViewHolder> {
    public static class MusicViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView mImage;
        public CircleProgressView mProgressView;
        public TextView mMusicName;
        public ImageView ivMusicAction;

        public MusicViewHolder(View itemView) {
            super(itemView);
            mImage = (SimpleDraweeView) itemView.findViewById(R.id.iv_image);
            mProgressView = (CircleProgressView) itemView.findViewById(R.id.progress_view);
            mMusicName = (TextView) itemView.findViewById(R.id.tv_music_name);
            ivMusicAction = (ImageView) itemView.findViewById(R.id.iv_music_action);
        }
    }

    private final Context mContext;
    private List<Music> mItems;
    /**
     * The progress view of the holder that is showing the selected position. It is updated
     * whenever that position is bound or tapped, so a reused holder is followed correctly.
     */
    private CircleProgressView mSelectedProgressView;
    /**
     * Selection starts at position 1, not 0.
     */
    private int mSelectedItem = 1;

    private Drawable checkedOvalOverlayDrawable;
    private Drawable loadingOvalOverlayDrawable;
    private Drawable transparentOverlayDrawable;

    public MusicAdapter(Context context, List<Music> items) {
        this.mContext = context;
        this.mItems = items;
        checkedOvalOverlayDrawable = context.getResources().getDrawable(R.drawable.video_record_music_checked);
        loadingOvalOverlayDrawable = context.getResources().getDrawable(R.drawable.video_record_music_checked_loading);
        transparentOverlayDrawable = new ColorDrawable(context.getResources().getColor(R.color.transparent));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public MusicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_music, parent, false);
        return new MusicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MusicViewHolder holder, final int position) {
        final Music music = mItems.get(position);

        if (mSelectedItem == position) {
            mSelectedProgressView = holder.mProgressView;

            if (!MediaPaths.isLocalMusicExist(music.song_url)) {
                boolean existDraft = music.hasDraft() && FileUtils.isFileExist(music.draft.path);
                // A draft file on disk or the empty choice needs no download, so the row is shown
                // as complete at 100.
                if (existDraft || music.isEmptyMusic()) {
                    AppUtils.loadMusic(holder.mImage, music, checkedOvalOverlayDrawable);
                    holder.mProgressView.setVisibility(View.VISIBLE);
                    holder.mProgressView.setProgress(100L);
                } else {
                    AppUtils.loadMusic(holder.mImage, music, loadingOvalOverlayDrawable);
                    // Offline, nothing will download, so the progress ring is hidden while the
                    // loading overlay stays.
                    if (!NetworkMonitor.getInstance().isNetworkAvailable()) {
                        holder.mProgressView.setVisibility(View.GONE);
                    } else {
                        holder.mProgressView.setVisibility(View.VISIBLE);
                    }
                    holder.mProgressView.setProgress(0L);
                }
            } else {
                AppUtils.loadMusic(holder.mImage, music, checkedOvalOverlayDrawable);
                holder.mProgressView.setVisibility(View.VISIBLE);
                holder.mProgressView.setProgress(100L);
            }

            // The playing indicator appears only on the selected row.
            if (music.isPlaying()) {
                holder.ivMusicAction.setVisibility(View.VISIBLE);
            } else {
                holder.ivMusicAction.setVisibility(View.GONE);
            }
        } else {
            AppUtils.loadMusic(holder.mImage, music, transparentOverlayDrawable);
            holder.mProgressView.setVisibility(View.GONE);
            holder.ivMusicAction.setVisibility(View.GONE);
        }
        // The selected flag on the name lets its layout style the selected row differently.
        holder.mMusicName.setSelected(mSelectedItem == position);

        holder.mMusicName.setText(music.name);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap on the selected row skips reset() but still sends the music to the
                // activity again.
                if (mSelectedItem != position) {
                    mSelectedItem = position;
                    mSelectedProgressView = holder.mProgressView;
                    mItems.get(position).reset();
                }

                // The cast on the next line requires mContext to be a VideoRecordActivity.
                Music music = mItems.get(position);
                ((VideoRecordActivity) mContext).chooseMusic(music);

                // Rebinds every row so the old selection loses its overlay and the new one gets
                // it.
                notifyDataSetChanged();
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AppUtils.toMusicDetail(mContext, music, "record", VideoRecordActivity.REQUEST_MUSIC_DETAIL);
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    public void setSelectedItem(int position) {
        // Does not refresh the list; the caller must notify for the change to show.
        mSelectedItem = position;
    }

    public void notifyMusicCacheCompleted() {
        notifyDataSetChanged();
    }

    public void setProgress(int progress) {
        // Calls are ignored until the selected position has been bound or tapped.
        if (mSelectedProgressView != null) {
            mSelectedProgressView.setProgress(progress);
        }
    }
}
