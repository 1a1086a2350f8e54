/*
 * Shows the newest-videos list, fetching pages from the newest endpoint with a page number and a
 * "last" cursor. Each success appends the videos, stores the cursor in AppController's params map
 * under "newest" and advances mIndex to the next page. The first page's raw response is also saved
 * under "newest_cache". Tapping a video hands the current list, page and cursor to the detail
 * screen. A deletion reported back from that screen removes the video here.
 */
package qsbk.app.remix.ui.feed;

import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.util.AppUtils;

public class NewestFragment extends BaseDiscoverFragment implements EmptyPlaceholderView.EmptyClickListener {

    /**
     * Next page to request. A value of 1 makes the next response replace the list.
     */
    private int mIndex = 1;

    /**
     * Cursor sent as "last". It is reset to 0 on refresh.
     */
    private long mLast = 0;

    @Override
    protected String getTitle(){
        final Resources resources = getResources();
        // The title the server last sent is preferred over the built-in string.
        return SharedPrefs.instance().getString("newest_title", resources.getString(R.string.newest_find));
    }

    @Override
    protected String getDataCacheKey(){
        return "newest_cache";
    }

    @Override
    protected Map<String,String> getRequestParams(){
        Map<String,String> params = new HashMap<String,String>();
        params.put("last", "" + mLast);
        params.put("page", "" + mIndex);
        return params;
    }

    @Override
    protected String getRequestUrl(){
        return ApiUrls.NEWEST;
    }

    @Override
    protected void onRequestSuccess(ApiResponse response){
        // Only a first-page response clears the list and becomes the cached copy, so later pages
        // do not overwrite the cache.
        if(mIndex == 1){
            mItems.clear();
            mAdapter.notifyDataSetChanged();
            AppController.getInstance().saveToACache(getDataCacheKey(), response.response);
        }

        String title = response.getSimpleDataStr("title");
        if(!TextUtils.isEmpty(title)){
            SharedPrefs.instance().putString("newest_title", title);
            tvTitle.setText(title);
        }


        List<Video> list = response.getListResponse("feeds", new TypeToken<List<Video>>() {});
        hasMore = list != null && list.size() > 0;
        if(hasMore){
            // Only the new range is announced to the adapter. With 20 items shown and 14 received,
            // positions 20 to 33 are inserted.
            final int lastSize = mItems.size();
            mItems.addAll(list);
            mAdapter.notifyItemRangeInserted(lastSize, list.size());
        }else if(mSwipeRefreshLayout.isRefreshing() && mSwipeRefreshLayout.getDirection() == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
            //上拉加载更多 但没更多
            ToastUtils.Short(R.string.no_more_content);
        }

        long last = response.getSimpleDataLong("last");
        // A positive server cursor is used as is. Otherwise the id of the last shown video keeps
        // paging going.
        if(last > 0){
            mLast = last;
        }else{
            mLast = getLastArticleId();
        }
        // Published so the detail screen's load-more continues from the same cursor.
        AppController.getInstance().getParamsMap().put("newest", mLast);
        // After a success mIndex names the next page, which is the value onItemClick passes as
        // "page".
        ++mIndex;
    }

    private long getLastArticleId(){
        if(mItems != null && mItems.size() > 0){
            Video lastVideo = mItems.get(mItems.size() - 1);
            if(lastVideo != null && lastVideo.id > 0){
                return lastVideo.id;
            }
        }
        return 0;
    }

    @Override
    protected void setLoadMoreRequestParams(){
        // Keeps load-more from asking for page 1 again, for example when no page has succeeded
        // since a refresh.
        if(mIndex == 1){
            mIndex++;
        }

        // The cursor is reread from the shared map, which the detail screen also updates after its
        // own requests.
        mLast = AppController.getInstance().getLongValueParam("newest");
    }

    @Override
    protected void setRefreshRequestParams(){
        mIndex = 1;
        mLast = 0;
    }

    @Override
    protected void initData(){
        super.initData();

        // The cast expects the refresh layout to sit in a FrameLayout. Its bottom margin is
        // cleared.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mSwipeRefreshLayout.getLayoutParams();
        params.bottomMargin = 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1004 is the detail screen started in onItemClick. Result 1005 carries the video
        // deleted there.
        if(requestCode == 1004 && resultCode == 1005 && data != null){
            Video video = (Video) data.getSerializableExtra("deleteArticle");
            if(video != null){
                // The lookup goes through Video's equals. A video no longer in the list is
                // ignored.
                int index = mItems.indexOf(video);
                if(index != -1){
                    mItems.remove(index);
                    mAdapter.notifyItemRemoved(index);
                    // Items from the removed position onward are rebound because their positions
                    // shifted.
                    mAdapter.notifyItemRangeChanged(index, mAdapter.getItemCount());
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){

        // Rapid repeated taps are ignored so only one detail screen opens.
        if(AppUtils.isFastDoubleClick()) {
            return;
        }
        // The detail fragment reads this list in loadData instead of refetching it.
        AppController.getInstance().setTempCachedFeeds(mItems);
        Intent intent = new Intent();
        intent.setClass(getActivity(), NewestDetailActivity.class);
        intent.putExtra("url", ApiUrls.NEWEST);
        intent.putExtra("position", position);
        // Passes the next page to fetch. The detail fragment subtracts one to get the last page
        // fetched.
        intent.putExtra("page", mIndex);
        intent.putExtra("last", mLast);
        getActivity().startActivityForResult(intent, 1004);
    }
}
