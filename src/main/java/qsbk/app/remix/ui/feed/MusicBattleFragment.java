/*
 * Loads one music's hot videos page by page and pairs them into battles shown in a vertical pager.
 * onLoad asks for a page using the page number and the "last" cursor, then appends new pairs to
 * mBattles, and the adapter turns each pair into a MusicBattlePagerFragment. The page-change
 * listener calls loadMore as the user nears the end of the list. The empty placeholder covers the
 * pager until the first pair exists, shows an error when the first load fails, and retries through
 * onEmptyClick. isLoading and hasMore allow one request at a time and stop paging once a page
 * comes back empty.
 */
package qsbk.app.remix.ui.feed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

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
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.widget.VerticalViewPager;

/**
 * The battles of one music: its hot videos two by two, each pair a MusicBattlePagerFragment page
 * of a vertical pager. Sliding up shows the next pair (and, once done, ends the slide-up hint);
 * pages load as the user nears the last one.
 */
public class MusicBattleFragment extends BaseFragment implements EmptyPlaceholderView.EmptyClickListener {
    public static final String TAG = "music_battle";
    private static final String MUSIC = "music";

    private VerticalViewPager mViewPager;
    private EmptyPlaceholderView mEmpty;
    private BattlePagerAdapter mAdapter;

    private Music mMusic;
    /**
     * Each entry is a two-video array holding the two sides of one page, and the pager's page
     * count is the size of this list.
     */
    private final ArrayList<Video[]> mBattles = new ArrayList<>();
    /** The last video of a page with an odd count: it waits for its rival on the next page. */
    private Video mWaiting;

    /**
     * Page number sent as "page". It starts at 1 and goes up by one only after a page that had
     * videos.
     */
    private int mIndex = 1;
    /**
     * Cursor sent as "last". It is the server's "last" value when that is positive, else the id of
     * the last video received, and 0 for the first page.
     */
    private long mLast = 0;
    private boolean isLoading = false;
    private boolean hasMore = true;

    public static MusicBattleFragment newInstance(Music music) {
        Bundle args = new Bundle();
        args.putSerializable(MUSIC, music);
        MusicBattleFragment fragment = new MusicBattleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMusic = (Music) getArguments().getSerializable(MUSIC);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_music_battle_pager;
    }

    @Override
    protected void initView() {
        mViewPager = (VerticalViewPager) findViewById(R.id.pager);
        mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);
    }

    @Override
    protected void initData() {
        mAdapter = new BattlePagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position > 0) {
                    // the user has found the slide up: the pages stop hinting at it
                    SharedPrefs.instance().putBoolean(getTag() + "_show_up_slide_tips", false);
                }
                // Fetching starts two pages before the end. With 10 pairs, moving to page 8 asks
                // for the next page, so new pairs are usually ready before the user gets there.
                if (position >= mBattles.size() - 2) {
                    loadMore();
                }
            }
        });
        mEmpty.showProgressBar();
        onLoad();
    }

    /**
     * The page on screen; a battle page plays only while it is this one.
     */
    public int getCurrentItem() {
        // Returns -1 before initView has found the pager.
        return mViewPager != null ? mViewPager.getCurrentItem() : -1;
    }

    private void loadMore() {
        // Page turns come through here. A request still running, or an empty last page, keeps a
        // second request from starting.
        if (!isLoading && hasMore) {
            onLoad();
        }
    }

    private void onLoad() {
        // Without a music there is no song id to ask for, so the screen shows the empty text and
        // sends nothing.
        if (mMusic == null) {
            mEmpty.setTextOnly(getString(R.string.music_battle_empty));
            return;
        }
        isLoading = true;
        HttpClient.getInstance().get(ApiUrls.MUSIC_DETAIL_HOT_VIDEO, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("song_id", mMusic.id);
                params.put("page", "" + mIndex);
                params.put("last", "" + mLast);
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                List<Video> videos = response.getListResponse("feeds", new TypeToken<List<Video>>() {
                });
                hasMore = videos != null && !videos.isEmpty();
                if (hasMore) {
                    for (Video video : videos) {
                        // Pairing runs across page boundaries. With 5 videos, two pairs form and
                        // the fifth waits. If the next page has 3, the fifth pairs with the sixth,
                        // the seventh pairs with the eighth, and none is left waiting.
                        if (mWaiting == null) {
                            mWaiting = video;
                        } else {
                            mBattles.add(new Video[]{mWaiting, video});
                            mWaiting = null;
                        }
                    }
                    mIndex++;
                    long last = response.getSimpleDataLong("last");
                    mLast = last > 0 ? last : videos.get(videos.size() - 1).id;
                    mAdapter.notifyDataSetChanged();
                }
                // A lone waiting video never gets a page, so a music with a single video still
                // ends on the empty text.
                if (mBattles.isEmpty() && !hasMore) {
                    mEmpty.setTextOnly(getString(R.string.music_battle_empty));
                }
            }

            @Override
            public void onFailed(int code, String message) {
                // Once pairs exist, a failure is silent and hasMore keeps its value, so the next
                // page turn near the end tries again.
                if (mBattles.isEmpty()) {
                    hasMore = false;
                    mEmpty.showError(getActivity(), code, MusicBattleFragment.this);
                }
            }

            @Override
            public void onFinished() {
                // Cleared here so that both loadMore and the follow-up load below can start a new
                // request.
                isLoading = false;
                if (!mBattles.isEmpty()) {
                    mEmpty.hide();
                } else if (hasMore && isAdded()) {
                    // a single video so far: its rival may be on the next page
                    onLoad();
                }
            }
        }, "music_battle");
    }

    @Override
    public void onEmptyClick(View v) {
        mEmpty.showProgressBar();
        // onFailed set hasMore to false, which would otherwise block both later page loads and the
        // follow-up load in onFinished.
        hasMore = true;
        onLoad();
    }

    private class BattlePagerAdapter extends FragmentStatePagerAdapter {

        BattlePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Video[] battle = mBattles.get(position);
            // Each page is a new fragment built with both videos and its own index in the pager.
            return MusicBattlePagerFragment.newInstance(battle[0], battle[1], position);
        }

        @Override
        public int getCount() {
            return mBattles.size();
        }
    }
}
