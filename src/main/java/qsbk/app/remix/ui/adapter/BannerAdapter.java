/*
 * Shows a list of prepared banner views as pager pages and pairs each view with the MusicBanner at
 * the same index. When the pager asks for a page, the adapter adds that view to the container,
 * loads the banner picture into its first child and sets a click handler. A click calls
 * dispatchForward, which opens either a music list or an in-app web page, depending on the
 * banner's redirect type.
 */
package qsbk.app.remix.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.remix.model.MusicBanner;
import qsbk.app.remix.model.MusicLib;
import qsbk.app.remix.util.AppUtils;

public class BannerAdapter extends PagerAdapter {
    private Context context;
    private List<MusicBanner> mItems;
    /**
     * Parallel to mItems by index; each view must be a LinearLayout whose first child is a
     * SimpleDraweeView, because instantiateItem casts both.
     */
    private List<View> mViews;
    /**
     * Passed unchanged to the music list screen.
     */
    private String  mFrom;

    public BannerAdapter(Context context, List<MusicBanner> items, List<View> views,String from) {
        this.context = context;
        this.mItems = items;
        this.mViews = views;
        this.mFrom = from;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object obj) {
        container.removeView(mViews.get(position));
    }

    @Override
    public int getCount() {
        // The page count follows the views, so mItems must hold at least as many entries.
        return mViews.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        container.addView(view,0);

        SimpleDraweeView   draweeView = (SimpleDraweeView)((LinearLayout)view).getChildAt(0);
        final MusicBanner banner = mItems.get(position);
        AppUtils.loadMusicLib(draweeView,banner.pic_url);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchForward(banner);
            }
        });

        return view;
    }

    /**
     * Only "music_list" and "web" are handled, and they are matched case-insensitively; any other
     * value, including null, does nothing.
     */
    protected void dispatchForward(final MusicBanner banner) {
        if("music_list".equalsIgnoreCase(banner.redirect_type)){
            MusicLib musicLib = new MusicLib();
            musicLib.id=banner.redirect_id;
            musicLib.name=banner.title;
            AppUtils.toMusicList(context, musicLib, mFrom);
        }else if("web".equalsIgnoreCase(banner.redirect_type)){
            AppUtils.toOpenLocalWeb(context,banner.redirect_id,banner.title);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so identity is the match.
        return view == object;
    }

}
