package qsbk.app.remix.ui.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.feed.FeedFragment;

/**
 * One FeedFragment per video of the list it is given (the list is shared, not copied). A page's
 * position argument is its index, which is how the page knows it is the one on screen.
 */
public class FeedPagerAdapter extends FragmentStatePagerAdapter {
    private final List<Video> mItems;

    public FeedPagerAdapter(FragmentManager fm, List<Video> items) {
        super(fm);
        mItems = items;
    }

    @Override
    public Fragment getItem(int position) {
        return FeedFragment.newInstance(mItems.get(position), position);
    }

    @Override
    public int getCount() {
        return mItems != null ? mItems.size() : 0;
    }

    /**
     * A page stays while its index still holds its video; after a refresh that moved or removed
     * it, it is made again, so positions and videos keep matching.
     */
    @Override
    public int getItemPosition(Object object) {
        if (object instanceof Fragment) {
            Bundle args = ((Fragment) object).getArguments();
            if (args != null) {
                int position = args.getInt(FeedFragment.POSITION, -1);
                Object video = args.getSerializable(FeedFragment.ARTICLE);
                if (position >= 0 && position < getCount() && mItems.get(position).equals(video)) {
                    return position;
                }
            }
        }
        return POSITION_NONE;
    }
}
