/*
 * Shows the comment thread of the video passed in the launching intent and lets the user post,
 * reply to, delete and report comments. Comments load page by page from the server through
 * doLoadMore and onLoad, which share the paging state mLast, onLoading and hasMore. showInputBox,
 * hideInputBox, comment and deleteDraft share the reply target (mReplyTo, mRefComment) and a map
 * of unsent drafts. initData uses views that initView looks up, so initView must run first.
 * onCreate attaches slide-to-close and posts the first load. Every exit goes through
 * onBackPressed, which returns the latest comment and vote counts as the activity result.
 */
package qsbk.app.remix.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.reflect.TypeToken;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrListener;
import com.r0adkll.slidr.model.SlidrPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseBlurActivity;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.KeyboardUtils;
import qsbk.app.core.utils.StringUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.BaseBottomDialog;
import qsbk.app.core.widget.CommonEditText;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBottom;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Comment;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.adapter.CommentAdapter;
import qsbk.app.remix.ui.widget.CommentOperationDialog;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppUtils;

public class CommentActivity extends BaseBlurActivity implements EmptyPlaceholderView.EmptyClickListener, CommentAdapter.OnCommentItemClickListener {
    /**
     * The video whose comments are shown. Its comment_count and vote_count are updated from server
     * responses and local removals, then handed back in onBackPressed.
     */
    private Video mVideo;
    private SwipeRefreshLayoutBottom mSwipeRefreshLayout;
    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView mCommentList;
    private CommentAdapter mCommentAdapter;
    /**
     * Backing list handed to CommentAdapter in initData, so each change here is followed by a
     * notify call on the adapter. It starts filled with blank placeholders.
     */
    private ArrayList<Comment> mComments = new ArrayList<>();
    /**
     * True while an onLoad request is in flight and reset in onFinished. It keeps scroll and pull
     * triggers from starting overlapping page requests.
     */
    private boolean onLoading = false;
    private CommonEditText mCommentET;
    private Button mBtnSend;
    private GestureDetector mGestureDetector;
    /**
     * Set false when a page comes back empty or a request fails, which stops scroll-triggered
     * paging. Pull-to-refresh still calls doLoadMore regardless.
     */
    private boolean hasMore = true;
    private CommentOperationDialog mCommentOperationDialog;
    /**
     * Whether the current user wrote the video. It decides between the operation sheet and a
     * direct reply on tap, and how the keyboard is shown.
     */
    private boolean mIsAuthor = false;
    /**
     * Recipient and referenced comment of the next post. Both are null for a top-level comment.
     * They are sent as reply_to and ref_id and cleared by deleteDraft after a successful post.
     */
    private User mReplyTo = null;
    private Comment mRefComment = null;
    /**
     * Draft key used for top-level comments.
     */
    private final String DRAFT = "draft";
    /**
     * Unsent text keyed by the recipient's name, or by DRAFT for a top-level comment. Recipients
     * sharing a name share one draft.
     */
    private Map<String, String> mDrafts = new HashMap<>();
    /**
     * Id sent as last_id. A value of 0 requests the first page, which replaces the list and
     * refreshes the totals.
     */
    private long mLast = 0;

    private EmptyPlaceholderView mEmpty;
    private RelativeLayout llComment;

    private SlidrInterface slidrInterface;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_comment;
    }

    @Override
    protected boolean isNeedImmersiveStatusBar() {
        return true;
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mVideo = (Video) intent.getSerializableExtra("article");
        }
        // Without a video and its author the adapter and the report parameters cannot be built, so
        // the screen closes at once.
        if (mVideo == null || mVideo.author == null) {
            finish();
            return;
        }
        mIsAuthor = mVideo.author.isMe();

        // A pull at the bottom of the list asks doLoadMore for the next page, unless a load is
        // already running.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBottom.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!onLoading) {
                    doLoadMore();
                }
            }
        });

        // Adds up to ten blank Comment entries so the list has rows before the first response. For
        // example, comment_count 25 gives 10 entries and 3 gives 3. The first page clears them
        // because mLast is then 0.
        int total = mVideo.comment_count < 10 ? mVideo.comment_count : 10;
        for (int i = 0; i < total; i++) {
            mComments.add(new Comment());
        }
        mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mCommentAdapter = new CommentAdapter(this, mVideo.author.id, mComments);
        mCommentAdapter.setOnItemClickListener(this);
        mCommentList.setAdapter(mCommentAdapter);
        mCommentList.setHasFixedSize(true);
        mCommentList.setItemAnimator(new DefaultItemAnimator());
        mCommentList.setLayoutManager(mLinearLayoutManager);
        mCommentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 滚动结束后再设置sildr,防止正在滑动时误操作
                    setSlidrConfig();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolling (dy > 0) pages, and only when nothing is loading and
                // more is expected. doLoadMore then checks how close the end is.
                if (!onLoading && hasMore && dy > 0) {
                    doLoadMore();
                }
            }
        });
        mCommentET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button appears only while the box holds text.
                mBtnSend.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        mCommentET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the input hides the empty or error placeholder so it does not cover the
                // list.
                if (hasFocus) {
                    mEmpty.setVisibility(View.GONE);
                }
            }
        });
    }

    private void addDraft() {
        // Saves the current text under the recipient's name, or under DRAFT for a top-level
        // comment. hideInputBox calls this so that switching reply targets keeps what was typed.
        String key = mReplyTo == null ? DRAFT : mReplyTo.name;
        mDrafts.put(key, mCommentET.getText().toString());
    }

    @NonNull
    private long getLastCommentId() {
        // Gives 0 for an empty list, and onLoad reads 0 as a request for the first page.
        return mComments.size() > 0 ? mComments.get(mComments.size() - 1).id : 0;
    }

    private void onLoad() {
        if (mVideo == null) return;
        // Set before the request so that scroll events fired while waiting do not queue another
        // page.
        onLoading = true;
        String url = String.format(ApiUrls.COMMENTS, mVideo.id);
        HttpClient.getInstance().get(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                // Paging cursor. The server is asked for comments after this id.
                map.put("last_id", mLast + "");
                return map;
            }

            @Override
            public void onSuccess(ApiResponse res) {
                // A first-page response replaces everything, including the placeholders, and takes
                // the authoritative total and vote counts.
                if (0 == mLast) {
                    mComments.clear();
                    mVideo.comment_count = Integer.parseInt(res.getSimpleDataStr("total"));
                    mVideo.vote_count = res.getSimpleDataInt("vote_count");
                }
                List<Comment> comments = res.getListResponse("comments", new TypeToken<List<Comment>>() {
                });
                // An empty or missing page marks the end of the thread.
                hasMore = (comments != null && comments.size() > 0);
                if (hasMore) {
                    mComments.addAll(comments);
                } else if (mSwipeRefreshLayout.isRefreshing()) {
                    ToastUtils.Short(getString(R.string.no_more_content));
                }

                if (mCommentAdapter != null) {
                    mCommentAdapter.notifyDataSetChanged();
                }

                // 判断是否显示空布局
                if (mComments == null || mComments.isEmpty()) {
                    mEmpty.setTextOnly(AppController.getAppContext().getString(R.string.no_comment));
                } else {
                    mEmpty.hide();
                    mSwipeRefreshLayout.setEnabled(true);
                } 
            }

            @Override
            public void onFailed(int err, String errMsg) {
                // When the first load fails, the placeholders are cleared so the error view is
                // shown instead of blank rows.
                if (0 == mLast) {
                    mComments.clear();
                    if (mCommentAdapter != null) {
                        mCommentAdapter.notifyDataSetChanged();
                    }
                }
                if (mComments.isEmpty()) {
                    mEmpty.showError(CommentActivity.this, err, CommentActivity.this);
                    // 空布局则禁用刷新
                    mSwipeRefreshLayout.setEnabled(false);
                } else {
                    mEmpty.hide();
                    mSwipeRefreshLayout.setEnabled(true);
                }
                // Any failure stops scroll paging until a pull or a retry resets hasMore.
                hasMore = false;
            }

            @Override
            public void onFinished() {
                // Clears the in-flight flag so that the next scroll, pull or retry can load again.
                onLoading = false;
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    protected void initView() {
        setTitle(getString(R.string.comment));
        findViewById(R.id.iv_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayoutBottom) findViewById(R.id.refresher);
        mCommentList = (RecyclerView) findViewById(R.id.recyclerview);
        mCommentET = (CommonEditText) findViewById(R.id.comment);
        // Input is filtered through StringUtils with a limit of 120 and the comment_too_long
        // message.
        mCommentET.setFilters(new InputFilter[]{new StringUtils(120, R.string.comment_too_long)});
        mBtnSend = (Button) findViewById(R.id.send);
        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comment();
            }
        });

        // 解决沉浸式TopBar被状态栏遮盖的问题:动态设置topMargin
        if (CoreManager.isSupportForTransparentStatusBar()) {
            ((ViewGroup.MarginLayoutParams) mBtnSend.getLayoutParams())
                    .topMargin += DisplayUtils.getStatusBarHeight();
        }

        mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);

        llComment = (RelativeLayout) findViewById(R.id.ll_comment);

        CoreManager.addSupportForTransparentStatusBar(findViewById(R.id.container));
        // 根据弹出键盘的高度调整评论框位置
        KeyboardUtils.build().setOnKeyboadHiddenChangedListener(this, new KeyboardUtils.OnSoftKeyboardHiddenChangedListener() {
            @Override
            public void onNavigationBarChanged(int navigationBarHeight) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llComment.getLayoutParams();
                // Adds the difference between the hidden navigation height and the previous
                // keyboard height to the current margin, so each call shifts it further.
                params.bottomMargin += getNavigationHideHeight() - getPreviousKeyboardHeight();
                llComment.setLayoutParams(params);
            }

            @Override
            public void onSoftKeyboardHiddenChanged(int previousKeyboardHeight, boolean isKeyboardShown) {
                DisplayUtils.setTransparentNavigationBar(getActivity(), isKeyboardShown);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llComment.getLayoutParams();
                // Replaces the margin outright with the reported keyboard height, unlike the
                // cumulative adjustment above.
                params.bottomMargin = previousKeyboardHeight;
                llComment.setLayoutParams(params);
            }
        });
    }

    private void doLoadMore() {
        int visibleItemCount = mLinearLayoutManager.getChildCount();
        int totalItemCount = mLinearLayoutManager.getItemCount();
        int firstVisibleItemPosition = mLinearLayoutManager.findFirstVisibleItemPosition();
        // Loads only when the last visible row is within three of the end. With 10 items and 6
        // visible, a first visible position of 1 gives 7 ≥ 7 and loads, while position 0 gives 6 <
        // 7 and only stops the refresh spinner.
        if ((visibleItemCount + firstVisibleItemPosition) >= (totalItemCount - 3)) {
            // The cursor is taken from the last loaded comment just before each request.
            mLast = getLastCommentId();
            onLoad();
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void deleteComment(int idx) {
        // An out-of-range index, for example from a list that has shrunk since the dialog opened,
        // is ignored.
        if (idx >= mComments.size() || idx < 0) {
            return;
        }
        // The URL is built before removeComment, because removal shifts the indices. The local
        // removal stays in place whatever the server answers.
        String url = String.format(ApiUrls.DELETE_MY_COMMENT, mVideo.id, mComments.get(idx).id);
        removeComment(idx);
        HttpClient.getInstance().post(url, new RequestCallback() {
            @Override
            public void onSuccess(ApiResponse res) {
                int err = res.getSimpleDataInt("err");
                if (err == 0) {
                    ToastUtils.Short(getString(R.string.comment_delete_success));
                } else {
                    // The error code is shown directly in front of the server's message.
                    ToastUtils.Short(err + res.getSimpleDataStr("err_msg"));
                }
            }

            @Override
            public void onFailed(int errcode, String errmsg) {
                // delete fail, do nothing
            }
        });
    }

    private void comment() {
        // Guests are sent to login instead of posting.
        if (!AccountManager.getInstance().isLogin()) {
            AppUtils.toLogin(getActivity());
        } else {
            final String content = mCommentET.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                showSnackbar(getString(R.string.comment_empty), getString(R.string.comment_ok));
            } else {
                // Send stays disabled until onFinished, so repeated taps cannot post the same text
                // twice.
                mBtnSend.setClickable(false);
                String url = String.format(ApiUrls.COMMENT, mVideo.id);
                HttpClient.getInstance().post(url, new RequestCallback() {
                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> map = new HashMap<>();
                        map.put("content", content);
                        // "0" in ref_id and reply_to marks a top-level comment.
                        map.put("ref_id", mRefComment != null ? mRefComment.id + "" : "0");
                        map.put("reply_to", mReplyTo == null ? "0" : mReplyTo.id + "");
                        return map;
                    }

                    @Override
                    public void onSuccess(ApiResponse res) {
                        // Clearing the text before hideInputBox makes addDraft store an empty
                        // string under the current key, which deleteDraft then removes together
                        // with the reply target.
                        mCommentET.setText("");
                        hideInputBox();
                        Comment comment = new Comment();
                        // The new comment is built locally from the returned id and the sent text
                        // instead of reloading the page.
                        comment.id = res.parent.optLong("id");
                        comment.content = content;
                        comment.created_at = System.currentTimeMillis();
                        comment.author = AccountManager.getInstance().getUser();
                        comment.reply_to = mReplyTo;
                        if (mComments == null) {
                            mComments = new ArrayList<>();
                        }
                        // The comment is inserted at the top. The range notify rebinds the rows
                        // below, whose positions have all shifted by one.
                        mComments.add(0, comment);
                        mCommentAdapter.notifyItemInserted(0);
                        mCommentAdapter.notifyItemRangeChanged(0, mCommentAdapter.getItemCount());
                        mCommentList.scrollToPosition(0);
                        mVideo.vote_count = res.getSimpleDataInt("vote_count");
                        // Counts come from the server response rather than being incremented
                        // locally.
                        mVideo.comment_count = res.getSimpleDataInt("comment_count");
                        deleteDraft();
                        mCommentET.setHint(getString(R.string.comment_hint));
                    }

                    @Override
                    public void onFailed(int errcode, String errmsg) {
                        showSnackbar(getString(R.string.comment_fail) + ": " + errmsg, getString(R.string.comment_fail_confirm));
                    }

                    @Override
                    public void onFinished() {
                        mBtnSend.setClickable(true);
                    }
                }, "comment", true);
            }
            // Runs for the empty-content case too, and right after a request is queued. It saves
            // the typed text as a draft and hides the keyboard before any reply arrives.
            hideInputBox();
        }
    }

    private void deleteDraft() {
        // The key is computed before mReplyTo is cleared. Reversing the order would remove the
        // top-level draft instead of the reply draft.
        String key = mReplyTo == null ? DRAFT : mReplyTo.name;
        mDrafts.remove(key);
        mReplyTo = null;
        mRefComment = null;
    }

    private void hideInputBox() {
        addDraft();
        KeyboardUtils.hideSoftInput(this);
    }

    /**
     * The up button, the downward fling and the slide-close all end here, so the caller always
     * receives the current counts.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("commentCount", mVideo.comment_count);
        intent.putExtra("voteCount", mVideo.vote_count);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // config is a field initializer, so it already exists when onCreate attaches Slidr.
        slidrInterface = Slidr.attach(getActivity(), config);

        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || e2 == null) return false;
                boolean handled = false;
                // A fling that travels more than 200 raw pixels downward closes the screen. For
                // example, from y 300 to y 550 is 250 and closes.
                if (e2.getRawY() - e1.getRawY() > 200) {
                    onBackPressed();
                    handled = true;
                } else {
                    handled = super.onFling(e1, e2, velocityX, velocityY);
                }
                return handled;
            }
        });

        // 加载数据
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onLoad();
            }
        });
    }

    /**
     * 设置滑动关闭界面
     */
    private SlidrConfig config = AppUtils.getSlidrConfigBuilder().position(SlidrPosition.TOP).sensitivity(1f)
            .scrimColor(Color.TRANSPARENT).listener(new SlidrListener() {
                @Override
                public void onSlideStateChanged(int state) {

                }

                @Override
                public void onSlideChange(float percent) {

                }

                @Override
                public void onSlideOpened() {

                }

                @Override
                public void onSlideClosed() {
                    // 关闭界面
                    onBackPressed();
                }
            }).build();

    private void setSlidrConfig() {
        if (mCommentList.canScrollVertically(-1)) {
            // 当列表还能向上滑动时，设置lock模式，使列表滑动生效
            slidrInterface.lock();
        } else {
            // At the top of the list, unlocking lets a downward drag slide the screen closed.
            slidrInterface.unlock();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is fed to the fling detector, and the result returned is super's regardless
        // of the fling outcome.
        mGestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void onEmptyClick(View v) {
        // Retries with the current mLast, which is still 0 after a failed first load, so the first
        // page is requested again.
        mEmpty.setVisibility(View.GONE);
        onLoad();
    }

    /**
     * 点击评论--弹窗操作选项
     *
     * @param position
     */
    private void showBottomSheet(final int position) {
        // A new sheet is built for each tap, bound to the tapped position.
        mCommentOperationDialog = new CommentOperationDialog(this);
        // 回复评论
        mCommentOperationDialog.setReplyListener(new BaseBottomDialog.ClickAction() {
            @Override
            public void click() {
                // Replying from the sheet sets the same reply state as a non-author tap.
                mRefComment = mComments.get(position);
                mReplyTo = mRefComment.author;
                showInputBox(mReplyTo.name);
            }
        });

        // 删除评论
        mCommentOperationDialog.setDeleteListener(new BaseBottomDialog.ClickAction() {
            @Override
            public void click() {
                // Deletion goes through a confirmation dialog first.
                showDeleteCommentDialog(position);
            }
        });

        mCommentOperationDialog.show();
    }

    /**
     * 删除评论提示
     *
     * @param position
     */
    private void showDeleteCommentDialog(final int position) {
        DialogBuilder.Builder dialogBuilder = new DialogBuilder.Builder(R.style.SimpleDialog) {
            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                deleteComment(position);
                super.onPositiveActionClicked(fragment);
            }
        };
        dialogBuilder.message(getString(R.string.comment_delete_warning))
                .positiveAction(getString(R.string.comment_confirm))
                .negativeAction(getString(R.string.comment_cancel));
        CoreManager.showDialogFragment(this, dialogBuilder);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Taps past the end of the list are ignored.
        if (position >= mComments.size()) {
            return;
        }
        // Authors get the reply/delete sheet. Everyone else replies directly.
        if (mIsAuthor) {
            showBottomSheet(position);
        } else {
            mRefComment = mComments.get(position);
            mReplyTo = mRefComment.author;
            showInputBox(mReplyTo.name);
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        if (mComments == null || mComments.size() == 0 || position >= mComments.size()) {
            return;
        }
        // Report reasons in the order whose indices map to the server's type values.
        List<String> reportTypeList = new ArrayList<>();
        reportTypeList.add(getString(R.string.comment_report_sex_violence));
        reportTypeList.add(getString(R.string.comment_report_fake_ad));
        reportTypeList.add(getString(R.string.comment_report_abuse));
        String[] arr = new String[reportTypeList.size()];
        reportTypeList.toArray(arr);

        DialogBuilder.Builder dialogBuilder = new DialogBuilder.Builder(R.style.SimpleDialog) {
            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                if (!AccountManager.getInstance().isLogin()) {
                    AppUtils.toLogin(CommentActivity.this);
                } else {
                    // The type sent is the selected index plus one, so the first reason is sent as
                    // 1 and the third as 3. Guests are sent to login instead.
                    reportComment(position, getSelectedIndex() + 1);
                }
                super.onPositiveActionClicked(fragment);
            }
        };
        dialogBuilder.items(arr, 0)
                .message(getString(R.string.comment) + ": " + mComments.get(position).content)
                .positiveAction(getString(R.string.comment_report))
                .negativeAction(getString(R.string.comment_cancel));
        CoreManager.showDialogFragment(this, dialogBuilder);
    }

    /**
     * Reports a comment with the video's tag, its author, the informer and the reason. On success
     * the comment is removed locally and the count decremented.
     */
    private void reportComment(int position, int type) {
        Comment comment = mComments.get(position);
        // The URL uses the comment's own pic_id together with its id.
        String url = String.format(ApiUrls.REPORT_COMMENT, comment.pic_id, comment.id);
        HttpClient.getInstance().post(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("tag_id", Long.toString(mVideo.tag_id));
                map.put("creator_id", Long.toString(mVideo.author.id));
                map.put("informer_id", Long.toString(AccountManager.getInstance().getUserId()));
                map.put("type", Integer.toString(type));
                return map;
            }

            @Override
            public void onSuccess(ApiResponse res) {
                showSnackbar(getString(R.string.share_report_success));
                removeComment(position);
            }
        });
    }

    /**
     * Fills the input for a recipient. An empty name means a top-level comment.
     */
    private void showInputBox(String name) {
        if (TextUtils.isEmpty(name)) {
            name = DRAFT;
        }

        mCommentET.setText("");
        // With DRAFT and no saved text, the generic hint is shown. A name with no saved entry gets
        // a "reply name:" hint. Otherwise the saved text is restored and the hint is left
        // unchanged.
        if (name.equals(DRAFT) && TextUtils.isEmpty(mDrafts.get(DRAFT))) {
            mCommentET.setHint(getString(R.string.comment_hint));
        } else if (!mDrafts.containsKey(name)) {
            mCommentET.setHint(getString(R.string.comment_detail_reply) + " " + name + ": ");
        } else {
            mCommentET.setText(mDrafts.get(name));
        }
        mCommentET.setFocusable(true);
        mCommentET.setFocusableInTouchMode(true);
        mCommentET.requestFocus();

        // Authors arrive here from the operation sheet, and the keyboard is shown after 500 ms.
        // Others toggle the keyboard immediately.
        if (mIsAuthor) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.showSoftInput(CommentActivity.this);
                }

            }, 500);
        } else {
            KeyboardUtils.toggleSoftInput(this);
        }
    }

    private void removeComment(int position) {
        // Shared by delete and report. It removes the entry, rebinds the rows after it, and keeps
        // comment_count in step.
        mComments.remove(position);
        mCommentAdapter.notifyItemRemoved(position);
        mCommentAdapter.notifyItemRangeChanged(position, mCommentAdapter.getItemCount());
        mVideo.comment_count--;
    }
}
