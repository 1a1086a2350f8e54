/*
 * Binds a list that mixes real videos with cover-only entries, which isCoverOnly tells apart;
 * cover-only entries show a "more" label instead of an author. A tap is ignored if it comes too
 * fast after another or if the context is not an Activity. A real video puts the list of real
 * videos into AppController's temporary feed cache. It then starts the detail screen by class name
 * with the video's index in that list, page 1 and, when known, the location. A cover-only entry
 * opens AllVideoActivity.
 */
package qsbk.app.remix.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.location.LocationInfo;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.feed.AllVideoActivity;
import qsbk.app.remix.util.AppUtils;

/**
 * The sideways row of featured videos on the discover page. A video opens the recommended video
 * pager at it, near the given location; the cover-only items after the videos open all
 * recommended videos.
 */
public class VideoRecommendAdapter extends RecyclerView.Adapter<VideoRecommendAdapter.ViewHolder> {
    /**
     * The detail screen is started through setClassName with this string, not with a class
     * reference.
     */
    public static final String RECOMMEND_DETAIL_ACTIVITY = "qsbk.app.remix.ui.feed.RecommendDetailActivity";
    /**
     * Request code for the detail screen; its result comes back to the starting Activity.
     */
    public static final int REQUEST_DETAIL = 1004;

    private final Context mContext;
    private final List<Video> mVideos;
    /**
     * May be null; then no coordinates are sent.
     */
    private final LocationInfo mLocation;

    public VideoRecommendAdapter(Context context, List<Video> videos, LocationInfo location) {
        mContext = context;
        mVideos = videos;
        mLocation = location;
    }

    @Override
    public int getItemCount() {
        return mVideos != null ? mVideos.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_video_recommend, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Video video = mVideos.get(position);
        final boolean coverOnly = isCoverOnly(video);
        AppUtils.loadVideoImage(holder.mCover, video.getThumbUrl());
        holder.mName.setText(coverOnly ? mContext.getString(R.string.recommend_video_more) : video.getAuthorName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast in toDetail needs an Activity, so with any other context every tap does
                // nothing, cover-only ones included.
                if (AppUtils.isFastDoubleClick() || !(mContext instanceof Activity)) {
                    return;
                }
                if (coverOnly) {
                    mContext.startActivity(new Intent(mContext, AllVideoActivity.class));
                } else {
                    toDetail((Activity) mContext, video, v);
                }
            }
        });
    }

    /**
     * Items made from the response's "cover" list carry only a picture.
     */
    private static boolean isCoverOnly(Video video) {
        // All three must hold: no id, no author and a thumbnail; an item with id 0 but an author
        // still counts as a video.
        return video.id == 0 && video.author == null && !TextUtils.isEmpty(video.thumbnail_url);
    }

    private void toDetail(Activity activity, Video video, View view) {
        // Cover-only entries are dropped, so the detail pager holds only real videos.
        ArrayList<Video> videos = new ArrayList<>();
        for (Video item : mVideos) {
            if (!isCoverOnly(item)) {
                videos.add(item);
            }
        }
        // The list is handed over through AppController rather than as an intent extra.
        AppController.getInstance().setTempCachedFeeds(videos);
        Intent intent = new Intent();
        intent.setClassName(activity, RECOMMEND_DETAIL_ACTIVITY);
        intent.putExtra("url", ApiUrls.VIDEO_RECOMMEND);
        // The index is taken in the filtered list: for items A, a cover entry, B, tapping B sends
        // 1, not 2.
        intent.putExtra("position", videos.indexOf(video));
        intent.putExtra("page", 1);
        // Coordinates are sent only for a known location, as strings made by Double.toString.
        if (mLocation != null && mLocation.latitude != LocationInfo.NON_LOCATION) {
            intent.putExtra("lat", Double.toString(mLocation.latitude));
            intent.putExtra("lon", Double.toString(mLocation.longitude));
        }
        AppUtils.startActivityWithScaleUpAnimation(activity, intent, view, REQUEST_DETAIL);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView mCover;
        final TextView mName;

        ViewHolder(View itemView) {
            super(itemView);
            mCover = (SimpleDraweeView) itemView.findViewById(R.id.iv_cover);
            mName = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }
}
