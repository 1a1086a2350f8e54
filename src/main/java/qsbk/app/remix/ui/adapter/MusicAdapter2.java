/*
 * Shows songs and drives the one MusicPlayerManager instance that every row shares. A row counts
 * as current only when its Music object is the very instance the player holds, so its spinner,
 * icon and highlight come from that identity plus the song's own playing and cache flags. toggle
 * and play change the player, then repaint all rows; play also hooks a progress listener that
 * marks the song cached and saves it once playback reaches the end. After a reload,
 * notifySelectedMusic has to swap the playing instance into the list before those identity checks
 * can match again.
 */
package qsbk.app.remix.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.util.AppUtils;
import qsbk.app.remix.util.MusicPlayerManager;

/**
 * Rows of songs in the music library, a song list and the music search. A tap on a row plays the
 * song (fetching it first, with a spinner) or pauses and resumes it; "use" opens the song's page
 * for request REQUEST_MUSIC_DETAIL with this list's "from", whose record button hands the song
 * back or starts recording with it.
 */
public class MusicAdapter2 extends RecyclerView.Adapter<MusicAdapter2.MusicViewHolder> {
    /**
     * Request code sent with every "use" tap; public so the screen holding this list can use the
     * same number.
     */
    public static final int REQUEST_MUSIC_DETAIL = 10001;

    private final Context mContext;
    /**
     * The caller's list itself: notifySelectedMusic writes playing instances into it, so the owner
     * sees them too.
     */
    private final List<Music> mItems;
    private final String mFrom;

    public MusicAdapter2(Context context, List<Music> items, String from) {
        mContext = context;
        mItems = items;
        mFrom = from;
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public MusicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MusicViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_music_list, parent, false));
    }

    @Override
    public void onBindViewHolder(MusicViewHolder holder, int position) {
        final Music music = mItems.get(position);
        AppUtils.loadMusic(holder.ivCover, music);
        holder.tvName.setText(music.name);
        holder.tvAuthor.setText(music.author);

        // Identity, not equals: a freshly loaded copy of the playing song is not current until
        // notifySelectedMusic puts the playing instance in its place.
        boolean current = MusicPlayerManager.getInstance().getMusic() == music;
        // Playing but not fully cached means the song is still being fetched, so the spinner
        // replaces the action icon; once the cache completes, the same row shows the pause icon.
        if (current && music.isPlaying() && !music.isCacheCompleted()) {
            holder.progressView.setVisibility(View.VISIBLE);
            holder.ivAction.setVisibility(View.GONE);
        } else {
            holder.progressView.setVisibility(View.GONE);
            holder.ivAction.setVisibility(View.VISIBLE);
            holder.ivAction.setImageResource(current && music.isPlaying()
                    ? R.drawable.music_detail_pause_ic : R.drawable.music_detail_play_ic);
        }
        // The row stays highlighted while its song is current, even when paused.
        holder.itemView.setSelected(current);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(music);
            }
        });
        holder.tvUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that AppUtils.isFastDoubleClick reports as too quick are ignored, so a
                // burst of taps opens one detail page.
                if (!AppUtils.isFastDoubleClick()) {
                    AppUtils.toMusicDetail(mContext, music, mFrom, REQUEST_MUSIC_DETAIL);
                }
            }
        });
    }

    /**
     * The current song pauses or goes on; a song still being fetched stops; any other song starts.
     */
    private void toggle(Music music) {
        MusicPlayerManager manager = MusicPlayerManager.getInstance();
        // Traced: another song tapped starts through play; the current song playing while still
        // fetching is stopped and reset; stopped and not cached, play starts it afresh; cached,
        // the player only pauses or resumes it.
        if (manager.getMusic() != music) {
            play(music);
        } else if (!music.isCacheCompleted()) {
            if (music.isPlaying()) {
                manager.stop();
                music.reset();
            } else {
                play(music);
            }
        } else if (music.isPlaying()) {
            manager.pause();
        } else {
            manager.play();
        }
        // Every row is repainted because the row that was current before also has to lose its icon
        // and highlight.
        notifyDataSetChanged();
    }

    private void play(final Music music) {
        // Each start resets the song first, as the stop paths do.
        music.reset();
        MusicPlayerManager manager = MusicPlayerManager.getInstance();
        manager.setMusic(music);
        // The listener closes over this song, so its callbacks act on the song started here.
        manager.setOnProgressUpdateListener(new MusicPlayerManager.PlayerListener() {
            @Override
            public void onProgressUpdate(int currentPosition, int totalDuration) {
                // Reaching the full duration while not yet cached, for example 30000 of 30000,
                // marks the song cached and saves it; the flag check stops later updates from
                // saving it again while the flag stays set.
                if (!music.isCacheCompleted() && currentPosition >= totalDuration) {
                    music.setCacheCompleted(true);
                    music.saveToLocal();
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onCompletion() {
            }

            @Override
            public void onNotifyItemChanged() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * After the list was (re)loaded: a row of the song now playing takes over the playing
     * instance, so it shows and controls that song's state.
     */
    public void notifySelectedMusic() {
        Music playing = MusicPlayerManager.getInstance().getMusic();
        if (playing == null || mItems == null) {
            return;
        }
        // Every row whose id matches is replaced, duplicates included; nothing is repainted here,
        // so the new instances show on the next bind or notify.
        for (int i = 0; i < mItems.size(); i++) {
            Music music = mItems.get(i);
            if (music != playing && music != null && TextUtils.equals(music.id, playing.id)) {
                mItems.set(i, playing);
            }
        }
    }

    /**
     * Stops the song of this list that is playing, if any.
     */
    public void stopMusic() {
        MusicPlayerManager manager = MusicPlayerManager.getInstance();
        Music playing = manager.getMusic();
        // Only a song this list holds, by List.contains, is stopped; a song from elsewhere keeps
        // playing.
        if (playing != null && mItems != null && mItems.contains(playing)) {
            manager.stop();
            playing.reset();
            notifyDataSetChanged();
        }
    }

    static class MusicViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView ivCover;
        ImageView ivAction;
        ProgressBar progressView;
        TextView tvName;
        TextView tvAuthor;
        TextView tvUse;

        MusicViewHolder(View itemView) {
            super(itemView);
            ivCover = (SimpleDraweeView) itemView.findViewById(R.id.iv_music_cover);
            ivAction = (ImageView) itemView.findViewById(R.id.iv_music_action);
            progressView = (ProgressBar) itemView.findViewById(R.id.progress_view);
            tvName = (TextView) itemView.findViewById(R.id.tv_music_name);
            tvAuthor = (TextView) itemView.findViewById(R.id.tv_music_author);
            tvUse = (TextView) itemView.findViewById(R.id.tv_music_use);
        }
    }
}
