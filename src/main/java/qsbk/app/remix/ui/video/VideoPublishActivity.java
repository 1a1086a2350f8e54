/*
 * Takes the description for one draft's clips, shows a cover built from them, and writes them back
 * into the shared draft cache before leaving. Both buttons go through saveDraft, which puts the
 * trimmed text on every clip and splices the clips in where the draft's old entries stood.
 * Publishing first checks for a login and then hands only the draft id and the text to
 * UploadService.
 */
package qsbk.app.remix.ui.video;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.response.CachedVideoList;
import qsbk.app.remix.net.upload.UploadService;
import qsbk.app.remix.util.AppUtils;
import qsbk.app.remix.util.DraftCoverWorker;

/**
 * Publishing a recorded video: its clips come in the "videos" extra (the clips of one draft, sharing
 * its id). The text is written here; publishing queues the upload, saving keeps it as a draft. Either
 * way the draft cache holds the clips with the text, and the screen finishes with RESULT_OK.
 */
public class VideoPublishActivity extends BaseActivity {
    public static final String EXTRA_VIDEOS = "videos";
    /**
     * Used only when publishing without a login. publish returns after starting the login screen.
     */
    private static final int REQUEST_LOGIN = 101;

    private EditText mContentEdit;
    private ImageView mCoverView;
    private ArrayList<Video> mVideos;
    private DraftCoverWorker mCoverWorker;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_publish;
    }

    @Override
    protected void initView() {
        mContentEdit = $(R.id.et_content);
        mCoverView = $(R.id.iv_cover);
        setUp();
        setTitle(getString(R.string.publish_title));
        $(R.id.btn_publish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish();
            }
        });
        $(R.id.btn_save_draft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDraft();
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void initData() {
        mVideos = (ArrayList<Video>) getIntent().getSerializableExtra(EXTRA_VIDEOS);
        if (mVideos == null || mVideos.isEmpty()) {
            finish();
            return;
        }
        Video first = mVideos.get(0);
        // The first clip's text stands for all of them, since saveDraft gives every clip the same
        // content. The cursor is placed at the end of it.
        mContentEdit.setText(first.getContent());
        mContentEdit.setSelection(mContentEdit.length());
        mCoverWorker = new DraftCoverWorker(this, 1, DisplayUtils.dp2Px(180));
        mCoverWorker.loadImage(mVideos, mCoverView);
    }

    private void publish() {
        if (!AppUtils.isLogin()) {
            AppUtils.toLogin(this, REQUEST_LOGIN);
            return;
        }
        // The draft cache is written before the upload starts. The service receives only the draft
        // id and the text.
        String content = saveDraft();
        UploadService.startActionUploadVideo(this, mVideos.get(0).id, content);
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Puts the clips with the text into the draft cache, in place of what it held for this draft.
     */
    private String saveDraft() {
        String content = mContentEdit.getText().toString().trim();
        // Every clip carries the first clip's id, and that id is how the cache entries of this
        // draft are recognised.
        long id = mVideos.get(0).id;
        for (Video clip : mVideos) {
            clip.content = content;
        }
        CachedVideoList list = AppController.getInstance().getCachedDraftVideos();
        if (list == null) {
            list = new CachedVideoList();
        }
        List<Video> feeds = new ArrayList<>();
        boolean placed = false;
        if (list.feeds != null) {
            // The first cached entry with this id is replaced by all the current clips. Later
            // entries with the id are dropped, null entries are dropped, and everything else keeps
            // its order. For example, [A, D1, D2, B] with new clips d1' and d2' becomes [A, d1',
            // d2', B].
            for (Video video : list.feeds) {
                if (video != null && video.id == id) {
                    if (!placed) {
                        feeds.addAll(mVideos);
                        placed = true;
                    }
                } else if (video != null) {
                    feeds.add(video);
                }
            }
        }
        // A draft not yet in the cache is appended at the end.
        if (!placed) {
            feeds.addAll(mVideos);
        }
        list.feeds = feeds;
        AppController.getInstance().saveVideosToDraftCache(list);
        return content;
    }

    @Override
    protected void onDestroy() {
        if (mCoverWorker != null) {
            mCoverWorker.clearCache();
        }
        super.onDestroy();
    }
}
