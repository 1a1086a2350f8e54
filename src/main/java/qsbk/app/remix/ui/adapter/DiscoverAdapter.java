/*
 * Builds the discover page as one list: a section title, a horizontal strip of recommended videos,
 * another section title, then one row per live broadcast. getItemViewType picks each row's kind
 * from its position and from whether the video and live lists have entries, and onBindViewHolder
 * dispatches on the holder's class. The video strip is a nested RecyclerView that shares one
 * VideoRecommendAdapter across binds. The swipe-refresh layout passed in through its setter
 * reaches that strip only when the strip is first attached.
 */
package qsbk.app.remix.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.core.location.LocationInfo;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.widget.VideoRecommendRecylerView;
import qsbk.app.remix.util.AppUtils;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;

public class DiscoverAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type values; the same three constants choose the layout in onCreateViewHolder and,
     * through the holder class, the binding.
     */
    private static final int TYPE_ITEM_VIDEO = 0;
    private static final int TYPE_TAB_BAR = 1;
    private static final int TYPE_ITEM_LIVE = 3;

    private Context mContext;
    private List<Video> mLives;
    private List<Video> mVideos;
    private LocationInfo mLocation;

    private VideoRecommendRecylerView mVideoRecyclerView;
    private VideoRecommendAdapter mVideoRecommendAdapter;
    private SwipeRefreshLayoutBoth mSwipeRefreshLayoutBoth;

    public DiscoverAdapter(Context context, List<Video> lives, List<Video> videos, LocationInfo location) {
        mContext = context;
        mLives = lives;
        mVideos = videos;
        mLocation = location;
    }

    public static class TabBarViewHolder extends RecyclerView.ViewHolder {
        public TextView mTabTitle;
        public TabBarViewHolder(View view) {
            super(view);
            mTabTitle = (TextView) view.findViewById(R.id.tab_title);
        }
    }

    public static class VideoRecommendViewHolder extends RecyclerView.ViewHolder {
        public VideoRecommendRecylerView mRecyclerView;
        public VideoRecommendViewHolder(View view) {
            super(view);
            mRecyclerView = (VideoRecommendRecylerView)view.findViewById(R.id.recyclerview);
        }
    }

    public static class LiveViewHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView mImage;
        public TextView mLocation;
        public TextView mContent;
        public TextView mUserName;
        public TextView mNumTv;
        public SimpleDraweeView mDecView;
        public ImageView ivGaming;

        public LiveViewHolder(View view) {
            super(view);
            mImage = (SimpleDraweeView) view.findViewById(R.id.iv_image);
            mLocation = (TextView) view.findViewById(R.id.tv_location);
            mContent = (TextView) view.findViewById(R.id.tv_content);
            mUserName = (TextView) view.findViewById(R.id.tv_username);
            mNumTv = (TextView) view.findViewById(R.id.tv_num);
            mDecView = (SimpleDraweeView) view.findViewById(R.id.dec_view);
            ivGaming = (ImageView) view.findViewById(R.id.iv_gaming);
        }
    }

    /**
     * Three fixed rows precede the lives, so 4 lives make 7 rows and row 5 shows the third live.
     */
    @Override
    public int getItemCount() {
        return mLives.size() + 3;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        switch (position){
            case 0:
                // The top title shows if either list has entries; with both empty the slot becomes
                // a video row, which only refreshes the shared adapter.
                viewType = ((mVideos != null && !mVideos.isEmpty()) || (mLives != null && !mLives.isEmpty())) ? TYPE_TAB_BAR : TYPE_ITEM_VIDEO;
                break;
            case 2:
                // The live title shows only when there are lives; otherwise the slot falls back to
                // a video row.
                viewType = (mLives!= null && !mLives.isEmpty()) ? TYPE_TAB_BAR : TYPE_ITEM_VIDEO;
                break;
            case 1:
                viewType = TYPE_ITEM_VIDEO;
                break;
            default:
                viewType = TYPE_ITEM_LIVE;
        }
        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TabBarViewHolder) {
            setTabBarTitle((TabBarViewHolder) holder, position);
        } else if (holder instanceof VideoRecommendViewHolder) {
            setTabVideo((VideoRecommendViewHolder) holder, position);
        } else if (holder instanceof LiveViewHolder) {
            // Subtracting the three leading rows turns the list position into an index in mLives.
            setTabLive((LiveViewHolder) holder, position - 3);
        }
    }

    /**
     * Title rows appear only at positions 0 and 2; the row kind already guarantees no other
     * position reaches here.
     */
    private void setTabBarTitle(TabBarViewHolder holder, int position) {
        if (position == 0) {
            holder.mTabTitle.setText(mContext.getText(R.string.recommend_video));
        } else if (position == 2) {
            holder.mTabTitle.setText(mContext.getText(R.string.recommend_live));
        }
    }

    private void setTabLive(final LiveViewHolder holder, final int position) {
        // Indexes outside mLives leave the row as last bound.
        if (position >= 0 && position < mLives.size()) {
            final Video video = mLives.get(position);
            // Fixes the cover's width-to-height ratio so rows keep their size while the image
            // loads.
            holder.mImage.setAspectRatio(0.9f);
            holder.mLocation.setText(video.location);
            holder.mNumTv.setText(mContext.getString(R.string.num_people, video.getVisitorsCount()));
            AppUtils.loadVideoImage(holder.mImage, video, false);
            if (video.author != null) {
                holder.mUserName.setText(video.author.name);
            }
            holder.mContent.setText(video.getContent());
            // Opens the live with its index among lives, not its list position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //goTo live
                    CoreManager.getInstance().getUserInfoProvider().toLive((Activity) mContext, video, v, "discoverlist", position, 1009);
                }
            });
            // The decoration overlay shows only when the author has a decoration URL; otherwise it
            // is hidden so a recycled row drops an old one.
            if (video.author != null && !TextUtils.isEmpty(video.author.list_dec_url)) {
                holder.mDecView.setVisibility(View.VISIBLE);
                holder.mDecView.setAspectRatio(0.72f);
                AppUtils.loadGift(holder.mDecView, video.author.list_dec_url, false);
            } else {
                holder.mDecView.setVisibility(View.GONE);
            }
            // Game badges take priority over the mic badge: a live with game 1 shows that game's
            // icon even while its mic is connecting.
            if (video.game_id == 1) {
                holder.ivGaming.setVisibility(View.VISIBLE);
                holder.ivGaming.setImageResource(R.drawable.ic_gaming_hlnb);
            }
            else if (video.game_id == 2) {
                holder.ivGaming.setVisibility(View.VISIBLE);
                holder.ivGaming.setImageResource(R.drawable.ic_gaming_ypdx);
            }
            else if (video.mic_status == 2 || video.mic_status == 3) {
                holder.ivGaming.setVisibility(View.VISIBLE);
                holder.ivGaming.setImageResource(R.drawable.ic_mic_connecting);
            }
            else {
                // INVISIBLE rather than GONE keeps the badge's space, so the row layout stays the
                // same.
                holder.ivGaming.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setTabVideo(VideoRecommendViewHolder holder, int position) {
        // The inner adapter is created on the first bind only, and later binds just refresh it. It
        // is handed mVideos itself, so that list's contents show after a refresh. Each holder that
        // row 1 gets is given it; a video row at 0 or 2 only stands for an empty section.
        if (mVideoRecommendAdapter == null) {
            mVideoRecommendAdapter = new VideoRecommendAdapter(mContext, mVideos, mLocation);
        }
        // Setting up only when no adapter is attached keeps a rebound holder from getting a new
        // layout manager each time.
        if (position == 1 && holder.mRecyclerView.getAdapter() == null) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            holder.mRecyclerView.setLayoutManager(linearLayoutManager);
            holder.mRecyclerView.setAdapter(mVideoRecommendAdapter);
            mVideoRecyclerView = holder.mRecyclerView;
            mVideoRecyclerView.setSwipeRefreshLayoutBoth(mSwipeRefreshLayoutBoth);
        }

        // Runs on every bind, including video rows at 0 or 2, so the shared strip redraws whenever
        // any of them binds.
        mVideoRecommendAdapter.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case TYPE_TAB_BAR:
                View view = LayoutInflater.from(mContext).inflate(R.layout.item_found_tab_bar, parent, false);
                viewHolder = new TabBarViewHolder(view);
                break;

            case TYPE_ITEM_VIDEO:
                View videoView = LayoutInflater.from(mContext).inflate(R.layout.item_video_recyclerview, parent, false);
                viewHolder = new VideoRecommendViewHolder(videoView);
                break;

            case TYPE_ITEM_LIVE:
                View liveView = LayoutInflater.from(mContext).inflate(R.layout.item_live_video, parent, false);
                viewHolder = new LiveViewHolder(liveView);
                break;
            default:
                // Any view type besides the three constants fails at once instead of returning a
                // null holder.
                throw new RuntimeException("there is no type that matches the type: " + viewType);
        }
        return viewHolder;
    }

    /**
     * Needs to be called before row 1 first binds, since the layout is handed to the strip only at
     * that time.
     */
    public void setSwipeRefreshLayoutBoth(SwipeRefreshLayoutBoth swipeRefreshLayoutBoth) {
        mSwipeRefreshLayoutBoth = swipeRefreshLayoutBoth;
    }
}
