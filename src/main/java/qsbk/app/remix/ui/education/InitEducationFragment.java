/*
 * Builds a three-page vertical pager of intro videos from fixed ids and labels. Each label gives a
 * video URL and a thumbnail URL under the app's domains. Each page is an InitEducationFeedFragment
 * held by the child fragment manager. The adapter also listens for page changes and swaps the
 * intro image and hint text per page. When the pager settles, it tells the host activity whether
 * the upward swipe-out is active, which is true only on the last page. Pages read getCurrentItem
 * to decide which one may play.
 */
package qsbk.app.remix.ui.education;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.widget.VerticalViewPager;

public class InitEducationFragment extends BaseFragment {

    private ImageView mVideoIntro;
    private TextView mUpSlideTips;
    private VerticalViewPager mViewPager;
    private VideoPagerAdapter mAdapter;
    private List<Video> mItems = new ArrayList<Video>();
    private String mVideoUrlPre = ApiUrls.VIDEO_DOMAIN;
    private String mThumbNailPre = ApiUrls.IMAGE_DOMAIN;
    /**
     * Parallel to videoLabels: index i of both arrays describes the same video, and the build loop
     * is bounded by this array's length.
     */
    private long[] videoIds = {14485650044002307L, 12363601288536591L, 16670541387174919L};
    private String[] videoLabels = {"O46DC2PDY1VOKWN0", "03I3PJOL2ZJF6MS6", "DI3IKDRZNW6TH3E5"};
    private String mFrom;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_initial_education;
    }

    @Override
    protected void initView() {
        mViewPager = (VerticalViewPager) findViewById(R.id.pager);
        mVideoIntro = (ImageView) findViewById(R.id.iv_video_intro);
        mUpSlideTips = (TextView) findViewById(R.id.tv_up_slide_tips);
    }

    @Override
    protected void initData() {

        for (int i = 0; i < videoIds.length; i++) {
            Video video = new Video();
            video.id = videoIds[i];
            // The label at index i gives both addresses: the video domain plus the label plus
            // ".mp4", and the image domain plus the label plus ".jpg".
            video.video_url = mVideoUrlPre + videoLabels[i] + ".mp4";
            video.pic_url = mThumbNailPre + videoLabels[i] + ".jpg";
            mItems.add(video);
        }
        mAdapter = new VideoPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        // A limit of 2 with three pages keeps every page alive, so each page must work out for
        // itself whether it is the one that should play.
        mViewPager.setOffscreenPageLimit(2);
        // The adapter is the listener, so page text and the swipe-out switch follow the pager's
        // own callbacks.
        mViewPager.setOnPageChangeListener(mAdapter);

        Intent intent = getActivity().getIntent();
        if (intent != null) {
            mFrom = intent.getStringExtra("from");
        }
    }

    /**
     * Read by each InitEducationFeedFragment in isVisibleToUser; this requires initView to have
     * found the pager.
     */
    public int getCurrentItem() {
        return mViewPager.getCurrentItem();
    }

    private class VideoPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        public VideoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mItems != null ? mItems.size() : 0;
        }

        @Override
        public Fragment getItem(int position) {
            return InitEducationFeedFragment.newInstance(mItems.get(position), position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Only positions 0 to 2 exist. The last page's hint depends on whether the screen was
            // opened from settings, matching the activity's finish-only exit in that case.
            switch (position) {
                case 0:
                    mVideoIntro.setImageResource(R.drawable.init_edu_intro_1);
                    mUpSlideTips.setText(getResources().getString(R.string.initial_education_slide_continue));
                    break;
                case 1:
                    mVideoIntro.setImageResource(R.drawable.init_edu_intro_2);
                    mUpSlideTips.setText(getResources().getString(R.string.initial_education_slide_continue));
                    break;
                case 2:
                    mVideoIntro.setImageResource(R.drawable.init_edu_intro_3);
                    if (!TextUtils.isEmpty(mFrom) && mFrom.equals("setting")) {
                        mUpSlideTips.setText(getResources().getString(R.string.initial_education_slide_close));
                    } else {
                        mUpSlideTips.setText(getResources().getString(R.string.initial_education_slide_entry_app));
                    }
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // The swipe-out is enabled only once the pager has settled on page 2. The cast requires
            // the host to be InitEducationActivity.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // The idle state carries no position, so the settled page is read back from the
                // pager.
                switch (getCurrentItem()) {
                    case 0:
                    case 1:
                        ((InitEducationActivity) getActivity()).setGestureDetector(false);
                        break;
                    case 2:
                        ((InitEducationActivity) getActivity()).setGestureDetector(true);
                        break;
                }
            }
        }
    }
}
