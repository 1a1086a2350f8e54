/*
 * Shows the songs of one music library passed in the intent as a full-screen list, with the
 * intent's from value as the adapter's source tag; the screen closes at once when no library was
 * passed. Pages come from the song-list endpoint, starting with a forced refresh when the data is
 * set up; pull-to-refresh resets to page 1, and a downward scroll or an upward finger drag near
 * the end fetches the next page. Swipe refresh is only enabled while the first row is fully
 * visible. Music playback is paused when the screen pauses and released when it is destroyed, and
 * a successful music detail result is handed back to the caller.
 */
package qsbk.app.remix.ui.music;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.gson.reflect.TypeToken;
import com.r0adkll.slidr.Slidr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.MusicLib;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.adapter.MusicAdapter2;
import qsbk.app.remix.util.AppUtils;
import qsbk.app.remix.util.MusicPlayerManager;

public class MusicListActivity extends BaseActivity implements EmptyPlaceholderView.EmptyClickListener, MainActivity.TabClickListener {

    private static final int COLUMN_NUM = 2;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private EmptyPlaceholderView mEmpty;
    private MusicLib mMusicLib;
    private String mFrom;
    private MusicAdapter2 mAdapter;
    private ArrayList<Music> mItems = new ArrayList<>();
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Set at the start of onLoad and cleared only in onFinished; blocks scroll and touch triggered
     * loads meanwhile.
     */
    private boolean isLoading = false;
    /**
     * False after a page with no songs, and set back to true by the next page that has songs.
     */
    private boolean hasMore = true;

    /**
     * One-based page number for the next request; reset by pull-to-refresh and stepped back on a
     * failed later page.
     */
    private int mIndex = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_music_list;
    }

    @Override
    protected void initView() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresher);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mMusicLib = (MusicLib) intent.getSerializableExtra("musicLib");
            mFrom = intent.getStringExtra("from");
        }
        // Without a library there is no id to request, so the screen finishes and setup stops
        // here.
        if (mMusicLib == null) {
            finish();
            return;
        }

        setTitle(mMusicLib.name);
        findViewById(R.id.tv_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title only scrolls the list back to the top when AppUtils.isFastDoubleClick
                // returns true.
                if (AppUtils.isFastDoubleClick())
                    mRecyclerView.scrollToPosition(0);
            }
        });

        findViewById(R.id.iv_up).setVisibility(View.VISIBLE);

        setUp();
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mIndex = 1;
                onLoad();
            }
        });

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
                if (!isLoading && hasMore && dy > 0) {
                    doLoadMore();
                }
                // Pull-to-refresh is enabled only while the first row is fully visible, which also
                // re-enables it after onFailed turned it off.
                mSwipeRefreshLayout.setEnabled((mLinearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0));
            }
        });

        // An upward finger drag asks for more even when no scroll happens: starting at y 600 and
        // moving to 550 with a touch slop of 16 gives 50 >= 16, so doLoadMore runs. Returning
        // false leaves every event to the list's own scrolling.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            public int mStartY;
            public int mLastY;
            private int mTouchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mStartY = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mLastY = (int) event.getY();
                        // falls through to the load-more check
                    case MotionEvent.ACTION_UP:
                        // Also passes while mStartY is still 0, as before any ACTION_DOWN has been
                        // recorded.
                        if ((mStartY - mLastY >= mTouchSlop || mStartY == 0) && !isLoading && hasMore) {
                            doLoadMore();
                        }
                        break;
                }
                return false;
            }
        });

        // Returning false declines every drag event for the list.
        mRecyclerView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                return false;
            }
        });

        forceRefresh();
    }

    private void doLoadMore() {
        int visibleCount = mLinearLayoutManager.getChildCount();
        int totalCount = mLinearLayoutManager.getItemCount();
        int firstVisibleItems = mLinearLayoutManager.findFirstVisibleItemPosition();
        // Requests the next page once the visible rows reach within two of the end: 6 visible with
        // the first at 12 out of 20 gives 18 >= 18; unlike the pull case there is nothing to stop
        // otherwise.
        if (visibleCount + firstVisibleItems >= totalCount - 2) {
            mIndex++;
            onLoad();
        }
    }

    private void forceRefresh() {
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
        mEmpty.setVisibility(View.GONE);
        forceRefresh();
    }

    @Override
    public void onTabClick() {
        // The first tab click while at the top refreshes, otherwise the list only jumps to the top
        // and a second click refreshes.
        mSwipeRefreshLayout.setEnabled(true);
        if (mLinearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
            forceRefresh();
        } else {
            mRecyclerView.scrollToPosition(0);
        }
    }

    private void onLoad() {
        isLoading = true;
        // A refresh can start while a load-more is in flight, so each answer goes by its own page.
        final int page = mIndex;
        final String url = ApiUrls.SONG_LIST;
        HttpClient.getInstance().get(url, new RequestCallback() {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The library id comes from the MusicLib read in initData, which is never null
                // past that check.
                params.put("lib_id", mMusicLib.id);
                params.put("page", mIndex + "");
                return params;
            }

            @Override
            public void onFailed(int errorCode, String message) {
                // The failed page is given back so the next load retries it; page 1 never drops
                // below 1.
                if (mIndex > 1) {
                    mIndex--;
                }
                // An empty list shows the error view with this activity as its retry listener and
                // turns off pull-to-refresh.
                if (mItems.isEmpty()) {
                    mEmpty.showError(getActivity(), errorCode, MusicListActivity.this);
                    mSwipeRefreshLayout.setEnabled(false);
                } else {
                    mEmpty.hide();
                }

            }

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // A first-page answer replaces the whole list; later pages are appended.
                if (page == 1) {
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                }
                List<Music> items = response.getListResponse("songs", new TypeToken<List<Music>>() {
                });
                if (items != null && items.size() > 0) {
                    MusicListActivity.this.hasMore = true;
                    mItems.addAll(items);
                    mAdapter.notifySelectedMusic();
                    mAdapter.notifyDataSetChanged();
                } else {
                    hasMore = false;
                }
                if (mItems != null && !mItems.isEmpty()) {
                    mEmpty.hide();
                } else {
                    mEmpty.setTextOnly(getString(R.string.nothing_here));
                }
            }

            @Override
            public void onFinished() {
                // Runs after success or failure, so the spinner always stops and loading can start
                // again.
                mSwipeRefreshLayout.setRefreshing(false);
                isLoading = false;
            }
        }, "music_lib");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slidr lets the screen be swiped away, and the transparent window background lets the
        // screen beneath show while it slides.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppUtils.getSlidrConfig());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for the music detail request is forwarded unchanged to this screen's caller, and
        // this screen closes.
        if(requestCode == MusicAdapter2.REQUEST_MUSIC_DETAIL && resultCode == RESULT_OK){
            // The result is forwarded unchanged to this screen's caller before closing.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops whenever the screen leaves the foreground, and the player is released on
        // destroy.
        MusicPlayerManager.getInstance().pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MusicPlayerManager.getInstance().release();
    }
}
