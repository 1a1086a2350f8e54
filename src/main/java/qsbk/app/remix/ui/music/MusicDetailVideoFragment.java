/*
 * Shows one paged, three-column grid of videos that use a music, either the "hot" or the "new"
 * feed as chosen by the tag argument. forceRefresh resets paging to page 1 and posts onLoad. A
 * downward scroll or a pull on the bottom refresher calls doLoadMore, which advances the page only
 * near the end of the list. Each response replaces the list on page 1 or appends to it, then
 * updates the mLast cursor and the empty placeholder. onFinished clears isLoading and stops the
 * spinners, including the one on the hosting MusicDetailActivity, which the casts require as host.
 * Tapping a video hands the whole list and the paging state to MusicVideoActivity.
 */
package qsbk.app.remix.ui.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBottom;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.adapter.VideoGridAdapter;
import qsbk.app.remix.ui.feed.MusicVideoActivity;
import qsbk.app.remix.util.AppUtils;

public class MusicDetailVideoFragment extends BaseFragment implements EmptyPlaceholderView.EmptyClickListener {
    private static final int COLUMN_NUM = 3;
    public static final int REQUEST_FEED = 101;

    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    private SwipeRefreshLayoutBottom mSwipeRefreshLayoutBottom;
    private EmptyPlaceholderView mEmpty;
    private VideoGridAdapter mAdapter;

    /**
     * mIndex is the 1-based page sent to the server. mLast is the cursor sent with it, taken from
     * the response or from the last item's id.
     */
    private int mIndex = 1;
    private long mLast = 0;
    private ArrayList<Video> mItems = new ArrayList<>();

    private String mTag;
    private Music mMusic;

    /**
     * isLoading stops overlapping requests. hasMore becomes false after an empty page or a
     * failure, which stops scroll-triggered loads until a later response brings items.
     */
    private boolean isLoading = false;
    private boolean hasMore = true;

    private Handler mHandler = new Handler();

    /**
     * The thumbnail size used to build the keys that deleteThumbnailCache releases.
     */
    private int COVER_HEIGHT = 320;
    private int COVER_WIDTH = 180;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_music_detail_video;
    }

    @Override
    protected void initData() {
        mLayoutManager = new GridLayoutManager(getActivity(), COLUMN_NUM);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new VideoGridAdapter(getActivity(), mItems);
        mAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!AppUtils.isFastDoubleClick()) {
                    // The list goes through an app-wide cache together with the page, cursor, song
                    // and tag, so the viewer can keep paging from where the grid stopped.
                    AppController.getInstance().setTempCachedFeeds(mItems);//cached items
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MusicVideoActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("page", mIndex);
                    intent.putExtra("last", mLast);
                    intent.putExtra("songId", mMusic.id);
                    intent.putExtra("tag", mTag);
                    AppUtils.startActivityWithScaleUpAnimation(getActivity(), intent, view, REQUEST_FEED);
                }
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can load more, and only while no load is running and the
                // last page was not empty.
                if (!isLoading && hasMore && dy > 0) {
                    doLoadMore();
                }
            }
        });
        // The first load starts as soon as the grid is set up.
        forceRefresh();
    }

    @Override
    protected void initView() {
        mSwipeRefreshLayoutBottom = (SwipeRefreshLayoutBottom) findViewById(R.id.refresher_bottom);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);
        mEmpty.setMultilineText(R.string.empty_music_detail);
        mSwipeRefreshLayoutBottom.setOnRefreshListener(new SwipeRefreshLayoutBottom.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The bottom pull ignores hasMore, so it can retry after a failure or an empty
                // page.
                if (!isLoading)
                    doLoadMore();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mMusic = (Music) bundle.getSerializable("music");
            mTag = bundle.getString("tag");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deleteThumbnailCache();
    }

    @Override
    public void onEmptyClick(View view) {
        // The placeholder is hidden before the retry. onSuccess or onFailed will show it again if
        // the list is still empty.
        mEmpty.setVisibility(View.GONE);
        forceRefresh();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            deleteThumbnailCache();
        }
    }

    public void forceRefresh() {
        mIndex = 1;
        mLast = 0;
        // The load is posted rather than run at once. It is skipped when the host activity is gone
        // or finishing.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    ((MusicDetailActivity) activity).setRefreshing();
                    onLoad();
                }
            }
        });
    }

    private void deleteThumbnailCache() {
        for (int i = 0; i < mItems.size(); i++) {
            AppUtils.releaseFrescoCache(AppUtils.getVideoThumbnail(mItems.get(i).getThumbUrl(), COVER_WIDTH, COVER_HEIGHT));
        }
    }

    private void doLoadMore() {
        int visibleItemCount = mLayoutManager.getChildCount();
        int totalItemCount = mLayoutManager.getItemCount();
        int pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

        // Loading starts when the visible range reaches three items from the end. E.g. 9 visible
        // from position 15 of 27 gives 24 >= 24, so page mIndex+1 is requested. From position 12
        // it gives 21 < 24, so only the bottom spinner stops.
        if (visibleItemCount + pastVisibleItems >= totalItemCount - 3) {
            mIndex++;
            onLoad();
        } else {
            mSwipeRefreshLayoutBottom.setRefreshing(false);
        }
    }

    /**
     * request for http
     * */
    private void onLoad() {
        isLoading = true;
        // A refresh can start while a load-more is in flight, so each answer goes by its own page.
        final int page = mIndex;
        // Any tag other than "hot" (ignoring case) uses the new-video endpoint.
        String url = mTag.equalsIgnoreCase("hot") ? ApiUrls.MUSIC_DETAIL_HOT_VIDEO : ApiUrls.MUSIC_DETAIL_NEW_VIDEO;
        HttpClient.getInstance().get(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("last", "" + mLast);
                params.put("page", "" + mIndex);
                params.put("song_id", mMusic.id);
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // The first page replaces the list, so a refresh drops the old items before adding
                // the new ones.
                if (page == 1) {
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                }
                List<Video> videos = response.getListResponse("feeds", new TypeToken<List<Video>>() {
                });
                // A null or empty list ends paging. The "no more content" toast appears only when
                // the user pulled the bottom refresher.
                hasMore = videos != null && videos.size() > 0;
                if (hasMore) {
                    final int count = mItems.size();
                    mItems.addAll(videos);
                    mAdapter.notifyItemRangeInserted(count, videos.size());
                } else {
                    if (mSwipeRefreshLayoutBottom.isRefreshing()) {
                        ToastUtils.Short(AppController.getAppContext().getString(R.string.no_more_content));
                    }
                }

                // A positive "last" from the server becomes the next cursor. Otherwise the cursor
                // is the id of the last item held, or 0.
                final long last = response.getSimpleDataLong("last");
                if (last > 0) {
                    mLast = last;
                } else {
                    mLast = getLastArticleId();
                }

                if (mItems == null || mItems.isEmpty()) {
                    mEmpty.setVisibility(View.VISIBLE);
                } else {
                    mEmpty.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailed(int error_code, String error) {
                if (mItems.isEmpty()) {
                    mEmpty.showError(getActivity(), error_code, MusicDetailVideoFragment.this);
                } else {
                    mEmpty.hide();
                }
                // Undoes the increment from doLoadMore, so a retry asks for the same page. Page 1
                // stays at 1.
                if (mIndex > 1) {
                    mIndex--;
                }
                hasMore = false;
            }

            @Override
            public void onFinished() {
                isLoading = false;
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    ((MusicDetailActivity) activity).stopRefreshing();
                    mSwipeRefreshLayoutBottom.setRefreshing(false);
                }
            }
        });
    }

    /*
    * 获取最后一个的id
    * */
    private long getLastArticleId() {
        // Returns 0 when the list is empty, the last item is null, or its id is not positive.
        if (mItems != null && mItems.size() > 0) {
            Video video = mItems.get(mItems.size() - 1);
            if (video != null && video.id > 0) {
                return video.id;
            }
        }
        return 0;
    }

    /**
     * The music and tag are stored as arguments and read back in onCreate. The tag picks the hot
     * or new endpoint in onLoad.
     */
    public static MusicDetailVideoFragment newInstance(Music music, String tag) {
        final Bundle args = new Bundle();
        args.putSerializable("music", music);
        args.putString("tag", tag);

        final MusicDetailVideoFragment fragment = new MusicDetailVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
