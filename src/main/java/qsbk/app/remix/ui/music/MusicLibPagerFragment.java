/*
 * Shows the songs of one music library as a vertical list inside a pager page, fetching numbered
 * pages from the song-list endpoint by library id. The list is filled the first time the page
 * becomes visible while empty: the cached first page is shown, then a network refresh runs. A pull
 * from the top resets to page 1, while downward scrolls and pulls from the bottom go through
 * doLoadMore, which only advances the page near the list's end. The flags isLoading and hasMore
 * and the page counter mIndex are shared between the scroll and refresh handlers and the request
 * callbacks. Album cover images are released from the image cache as rows scroll away and for
 * every item when the fragment is destroyed.
 */
package qsbk.app.remix.ui.music;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.ui.adapter.MusicAdapter2;
import qsbk.app.remix.util.AppUtils;

public class MusicLibPagerFragment extends BaseFragment implements EmptyPlaceholderView.EmptyClickListener{
    private static final String TAG = MusicLibPagerFragment.class.getSimpleName();
    /**
     * Argument key that newInstance writes the library id under and onCreate reads it back from.
     */
    private static final String MUSIC_LIB_ID = "music_lib_id";

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_music_lib_pager;
    }

    private SwipeRefreshLayoutBoth mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private EmptyPlaceholderView mEmpty;
    private String mMusicLibId;
    /**
     * Source tag handed to the adapter; nothing here changes it.
     */
    private String mFrom = "record";

    private MusicAdapter2 mAdapter;
    private ArrayList<Music> mItems = new ArrayList<>();
    private LinearLayoutManager mLinearLayoutManager;
    private Handler mHandler = new Handler();

    /**
     * Set at the start of onLoad and cleared only in onFinished, so scroll-triggered loads are
     * skipped while a request is out.
     */
    private boolean isLoading = false;
    /**
     * Turns false when a page returns no songs, which stops scroll-triggered loads until a later
     * successful page has songs; a top refresh ignores it.
     */
    private boolean hasMore = true;

    /**
     * One-based page number sent with each request; reset to 1 by a top refresh and rolled back by
     * one on a failed later page.
     */
    private int mIndex = 1;

    /**
     * Library id travels in the arguments bundle so onCreate can read it back.
     */
    public static MusicLibPagerFragment newInstance(String libId) {
        MusicLibPagerFragment musicLibPagerFragment = new MusicLibPagerFragment();

        Bundle args = new Bundle();
        args.putString(MUSIC_LIB_ID, libId);

        musicLibPagerFragment.setArguments(args);

        return musicLibPagerFragment;
    }

    @Override
    protected void initView() {
        mSwipeRefreshLayout = (SwipeRefreshLayoutBoth) findViewById(R.id.refresher);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);
    }

    @Override
    protected void initData() {
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mAdapter = new MusicAdapter2(getActivity(), mItems, mFrom);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls (dy > 0) can trigger the next page.
                if (!isLoading && hasMore && dy > 0) {
                    doLoadMore();
                }
                deleteMusicCoverCache(dy);
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener() {
            @Override
            public void onRefresh(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection direction) {
                if(direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.TOP){
                    mIndex = 1;
                    onLoad();
                } else if(direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM){
                    // A bottom pull during a running load does nothing; that load's onFinished
                    // stops the spinner.
                    if(!isLoading){
                        doLoadMore();
                    }
                }
            }
        });
    }

    // Releases the cached cover of the item that has just scrolled out of view
    private void deleteMusicCoverCache(int dy) {
        // Scrolling down releases the row just above the first visible one, scrolling up (or dy of
        // 0) the row just below the last; e.g. first visible 5 releases item 4, last visible 12
        // releases item 13 if the list has 14 or more items.
        if(dy > 0){
            int firstPos = mLinearLayoutManager.findFirstVisibleItemPosition();
            if(firstPos - 1 >= 0){
                AppUtils.releaseFrescoCache(mItems.get(firstPos - 1).album_pic);
            }
        }else{
            int lastPos = mLinearLayoutManager.findLastVisibleItemPosition();
            if(lastPos + 1 < mItems.size()){
                AppUtils.releaseFrescoCache(mItems.get(lastPos + 1).album_pic);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMusicLibId = getArguments().getString(MUSIC_LIB_ID);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearMusicCoverCache();
    }

    /**
     * Releases the cover of every loaded item, not only those on screen.
     */
    public void clearMusicCoverCache(){
        for(int i = 0;i<mItems.size();i ++){
            AppUtils.releaseFrescoCache(mItems.get(i).album_pic);
        }
    }

    private void doLoadMore() {
        int visibleCount = mLinearLayoutManager.getChildCount();
        int totalCount = mLinearLayoutManager.getItemCount();
        int firstVisibleItems = mLinearLayoutManager.findFirstVisibleItemPosition();
        // Loads the next page once the visible rows reach within three of the end: with 8 visible,
        // first at 30 and 40 items, 38 >= 37 so page mIndex+1 is requested; otherwise only the
        // refresh spinner is stopped.
        if (visibleCount + firstVisibleItems >= totalCount - 3) {
            mIndex++;
            onLoad();
        }else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void forceRefresh() {
        // Posting to the layout runs the spinner and request on the UI thread after the current
        // work, once the view can show the spinner.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                onLoad();
            }
        });
    }

    @Override
    public void onEmptyClick(View v) {
        // Re-enables the swipe refresh that onFailed disabled when it showed the error view.
        mSwipeRefreshLayout.setEnabled(true);
        mEmpty.setVisibility(View.GONE);
        forceRefresh();
    }

    private void onLoad(){
        isLoading = true;
        // A refresh can start while a load-more is in flight, so each answer goes by its own page.
        final int page = mIndex;
        final String url = ApiUrls.SONG_LIST;
        // Each callback runs for the request started here; the parameters are built from the
        // fields when the client asks for them.
        HttpClient.getInstance().get(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("lib_id", mMusicLibId);
                params.put("page", mIndex + "");
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // Page 1 clears the list; its songs are then cached under "music_list_<lib id>".
                if (page == 1) {
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                }
                List<Music> items = response.getListResponse("songs", new TypeToken<List<Music>>() {
                });
                // A null or empty page ends paging; the list is only extended and redrawn when
                // songs came back.
                hasMore = items != null && items.size() > 0;
                if(hasMore) {
                    mItems.addAll(items);
                    if (page == 1) {
                        AppController.getInstance().saveToACache("music_list_" + mMusicLibId, mItems);
                    }
                    mAdapter.notifySelectedMusic();
                    mAdapter.notifyDataSetChanged();
                }else{
                    // The no-more-content toast is shown only for a pull from the bottom, not for
                    // scroll-triggered loads.
                    if(mSwipeRefreshLayout.isRefreshing() && mSwipeRefreshLayout.getDirection() == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM)
                        ToastUtils.Short(R.string.no_more_content);
                }
                if (mItems != null && !mItems.isEmpty()) {
                    mEmpty.hide();
                } else {
                    mEmpty.setTextOnly(getString(R.string.nothing_here));
                }
            }

            @Override
            public void onFailed(int errorCode, String message) {
                // The failed page is given back so the next load asks for it again; page 1 never
                // drops below 1.
                if (mIndex > 1) {
                    mIndex--;
                }
                // With nothing to show, the error view takes over with this fragment as its retry
                // listener and swipe refresh is turned off until onEmptyClick.
                if (mItems.isEmpty()) {
                    mEmpty.showError(getActivity(), errorCode, MusicLibPagerFragment.this);
                    mSwipeRefreshLayout.setEnabled(false);
                } else {
                    mEmpty.hide();
                }
            }

            @Override
            public void onFinished() {
                mSwipeRefreshLayout.setRefreshing(false);
                isLoading = false;
            }
        }, "music_lib");

    }

    public void scrollToTop(){
        if (mRecyclerView != null) {
            // When far down (first fully visible row past 20, e.g. 150) the list first jumps to
            // row 20 so the smooth scroll to the top stays short.
            if (mLinearLayoutManager.findFirstCompletelyVisibleItemPosition() > 20) {
                mRecyclerView.scrollToPosition(20);
            }
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.d(TAG, "setUserVisibleHint " + isVisibleToUser + ", " + this);
        // Before the fragment is attached the visibility check is retried once, 100 ms later; the
        // list is only loaded when visible and still empty.
        if(getActivity() != null){
            if(isVisibleToUser() && mItems.isEmpty()){
                loadCacheAndAysncNetwork();
            }
        }else{
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(isVisibleToUser() && mItems.isEmpty()){
                        loadCacheAndAysncNetwork();
                    }
                }
            }, 100);
        }
    }

    /**
     * True only while the fragment is shown, marked visible to the user and attached to an
     * activity.
     */
    protected boolean isVisibleToUser(){
        return isVisible() && getUserVisibleHint() && getActivity() != null;
    }

    private void loadCacheAndAysncNetwork() {
        // The cached list for this library is shown first, then forceRefresh requests the network
        // copy. A bad cache entry parses to null and is skipped.
        List<Music> cached = AppController.fromJson(AppController.getInstance().getACache().getAsString("music_list_" + mMusicLibId), new TypeToken<List<Music>>() {
        });
        if (cached != null) {
            mItems.addAll(cached);
            mAdapter.notifyDataSetChanged();
        }

        forceRefresh();
    }
}
