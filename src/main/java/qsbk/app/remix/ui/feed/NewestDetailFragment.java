/*
 * Shows a paged detail view of the newest or followed video feed. It starts from the list the
 * caller left in AppController's temporary feed cache, then fetches further pages from the URL in
 * the arguments. loadData reads the arguments and the handed-over feeds. The refresh and load-more
 * hooks set mIndex and mLast before a request, and onRequestSuccess appends the results and moves
 * the cursor. The cursor is also written to AppController's params map under "follow" or "newest",
 * and NewestFragment reads and writes the "newest" entry too, so both screens page from the same
 * point.
 */
package qsbk.app.remix.ui.feed;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.remix.AppController;
import qsbk.app.remix.model.Video;

public class NewestDetailFragment extends BaseArticleFragment {

    /**
     * Last page fetched. A value of 1 makes the next response replace the list instead of
     * extending it.
     */
    private int mIndex = 1;

    /**
     * Paging cursor sent as "last". A value of 0 asks for the start of the feed.
     */
    private long mLast = 0;

    private String mUrl;

    @Override
    protected Map<String,String> getRequestParams(){
        Map<String,String> params = new HashMap<String,String>();
        params.put("last", "" + mLast);
        params.put("page", "" + mIndex);
        return params;
    }

    @Override
    protected String getRequestUrl(){
        return mUrl;
    }

    @Override
    protected void loadData(){
        Bundle args = getArguments();
        if(args!= null){
            mUrl = args.getString("url");
            mPosition = args.getInt("position", 0);
            // The lists hand over the next page to fetch; mIndex names the last page fetched.
            mIndex = args.getInt("page", 2) - 1;
            mLast = args.getLong("last", 0);
        }

        // When the list screen handed over its items, they are shown without a network call.
        // Otherwise page 1 is fetched.
        ArrayList<Video> items = AppController.getInstance().getTempCachedFeeds();
        if(items != null){
            mItems.addAll(items);
            notifyDataSetChanged();
            // The follow feed keeps the cursor passed in the arguments. Other feeds derive it from
            // the id of the last handed-over video.
            if(!mUrl.equals(ApiUrls.FOLLOWVIDEO)){
                mLast = getLastArticleId();
            }
            if(mPosition >= 0){
                mViewPager.setCurrentItem(mPosition);
                // Pull-down refresh works only on the first video and pull-up only on the last.
                // With 10 items, position 9 enables the bottom layout and position 8 disables it.
                mSwipeRefreshLayout.setEnabled(mPosition == 0);
                mSwipeRefreshLayoutBottom.setEnabled(mPosition < mViewPager.getAdapter().getCount() - 1 ? false : true);
                checkLoadMore(mPosition);
            }
        }else{
            forceRefresh();
        }
    }

    @Override
    protected void onRequestSuccess(ApiResponse response){
        // mIndex is 1 here after a refresh reset it, so the response replaces the shown list.
        if(mIndex == 1){
            mItems.clear();
            notifyDataSetChanged();
        }

        String title = response.getSimpleDataStr("title");
        if(!TextUtils.isEmpty(title)){
            // The title is remembered so that NewestFragment.getTitle can show it.
            SharedPrefs.instance().putString("newest_title", title);
        }
        List<Video> list = response.getListResponse("feeds", new TypeToken<List<Video>>() {});

        // A missing or empty feeds list ends paging.
        hasMore = list != null && list.size() > 0;
        if(hasMore){
            mItems.addAll(list);
            notifyDataSetChanged();
        }

        long last = response.getSimpleDataLong("last");
        // The follow feed takes the server cursor as given, even 0. Other feeds fall back to the
        // last item's id when the server sends no positive cursor.
        if(mUrl.equals(ApiUrls.FOLLOWVIDEO)){
            mLast = last;
            AppController.getInstance().getParamsMap().put("follow", mLast);
        }else{
            if(last > 0){
                mLast = last;
            }else{
                mLast = getLastArticleId();
            }
            AppController.getInstance().getParamsMap().put("newest", mLast);
        }
    }

    @Override
    protected void setLoadMoreRequestParams(){
        // Example: a list that handed over page 3 leaves mIndex at 2, so the first load-more
        // requests page 3.
        mIndex++;
        // The cursor comes from the shared map, which both this fragment and the list screen write
        // after their successes.
        if(mUrl.equals(ApiUrls.FOLLOWVIDEO)){
            mLast = AppController.getInstance().getLongValueParam("follow");
        }else{
            mLast = AppController.getInstance().getLongValueParam("newest");
        }
    }

    @Override
    protected void setRefreshRequestParams(){
        // Refresh restarts at page 1 with no cursor.
        mIndex = 1;
        mLast = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Returns the id of the last shown video, or 0 when the list is empty or that id is not
     * positive.
     */
    private long getLastArticleId(){
        if(mItems != null && mItems.size() > 0){
            Video lastVideo = mItems.get(mItems.size() - 1);
            if(lastVideo != null && lastVideo.id > 0){
                return lastVideo.id;
            }
        }
        return 0;
    }

    /**
     * Packs the list screen's state into the arguments that loadData reads. page is the next page
     * to fetch, not the last one fetched.
     */
    public static NewestDetailFragment newInstance(final String url ,final int position, final int page, final long last){
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("position", position);
        args.putInt("page", page);
        args.putLong("last", last);

        NewestDetailFragment fragment = new NewestDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
