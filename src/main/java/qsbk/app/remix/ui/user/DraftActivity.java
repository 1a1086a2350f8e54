package qsbk.app.remix.ui.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.r0adkll.slidr.Slidr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.response.CachedVideoList;
import qsbk.app.remix.ui.adapter.DraftAdapter;
import qsbk.app.remix.util.AppUtils;

/**
 * The drafts kept on this phone, one row per draft with its cover; a draft of several clips is
 * kept as several videos with the draft's id. From a row a draft goes back to editing, is uploaded
 * or deleted with its files; rows follow the upload queue as it goes.
 */
public class DraftActivity extends BaseActivity {
    public static final int REQUEST_EDIT = 103;
    public static final int REQUEST_LOGIN = 101;

    private RecyclerView mRecyclerView;
    private EmptyPlaceholderView mEmpty;
    private DraftAdapter mAdapter;
    /** Every clip of every draft, in the order of the draft cache. */
    private final ArrayList<Video> mDraftVideos = new ArrayList<>();
    /** One item per draft: its first clip. */
    private final List<Video> mItems = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_draft;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppUtils.getSlidrConfig());
    }

    @Override
    protected void initView() {
        mRecyclerView = $(R.id.recyclerview);
        mEmpty = $(R.id.empty);
        setUp();
        setTitle(getString(R.string.draft_title));
    }

    @Override
    protected void initData() {
        mAdapter = new DraftAdapter(this, mItems);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
        loadDrafts();
    }

    private void loadDrafts() {
        mDraftVideos.clear();
        mItems.clear();
        CachedVideoList list = AppController.getInstance().getCachedDraftVideos();
        if (list != null && list.feeds != null) {
            for (Video video : list.feeds) {
                if (video == null || !video.hasDraft()) {
                    continue;
                }
                mDraftVideos.add(video);
                if (indexOfDraft(video.id) < 0) {
                    mItems.add(video);
                }
            }
        }
        mAdapter.notifyDataSetChanged();
        showEmptyIfNeeded();
    }

    private int indexOfDraft(long id) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    private void showEmptyIfNeeded() {
        if (mItems.isEmpty()) {
            mEmpty.setTextOnly(R.string.draft_empty);
        } else {
            mEmpty.hide();
        }
    }

    /**
     * The clips of the draft that video belongs to, in recording order.
     */
    public ArrayList<Video> findSameVideos(Video video) {
        ArrayList<Video> clips = new ArrayList<>();
        if (video != null) {
            for (Video clip : mDraftVideos) {
                if (clip.id == video.id) {
                    clips.add(clip);
                }
            }
        }
        return clips;
    }

    /**
     * The clips of the draft at a row; empty when there is no such row.
     */
    public ArrayList<Video> findSameVideos(int position) {
        if (position < 0 || position >= mItems.size()) {
            return new ArrayList<>();
        }
        return findSameVideos(mItems.get(position));
    }

    public void showDeleteVideoDialog(final Video video) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.draft_delete_confirm)
                .setPositiveButton(R.string.draft_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doDeleteVideo(video);
                    }
                })
                .setNegativeButton(R.string.draft_cancel, null)
                .show();
    }

    /**
     * Removes the draft of video (all its clips, matched by id) from the list and the draft cache,
     * and deletes its clip files.
     */
    public void doDeleteVideo(Video video) {
        if (video == null) {
            return;
        }
        Iterator<Video> it = mDraftVideos.iterator();
        while (it.hasNext()) {
            Video clip = it.next();
            if (clip.id == video.id) {
                FileUtils.deleteFileIfExist(clip.draft.path);
                it.remove();
            }
        }
        int index = indexOfDraft(video.id);
        if (index >= 0) {
            mItems.remove(index);
        }
        AppController.getInstance().saveVideosToDraftCache(new CachedVideoList(mDraftVideos));
        mAdapter.notifyDataSetChanged();
        showEmptyIfNeeded();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // back from editing, the draft may be published, changed or gone; after a login rows show
        // the upload queue
        if (requestCode == REQUEST_EDIT || (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK)) {
            loadDrafts();
        }
    }

    @Override
    protected void onDestroy() {
        if (mAdapter != null) {
            mAdapter.clearCache();
            mAdapter.removeUploadVideoProgressListener();
        }
        super.onDestroy();
    }
}
