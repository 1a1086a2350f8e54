/*
 * Shows one family's detail page: its header with crest, blurred backdrop, name, badge and notice,
 * its creator, and lists of weekly member ranks, anchors and gather records. initData copies the
 * intent extras into fields, binds the three lists to activity-owned ArrayLists, fills them with
 * placeholders, and calls forceRefresh. forceRefresh draws the cached fields at once, then sends
 * four independent requests. The basic-info reply overwrites the fields and calls updateUI again.
 * The fields identity and button_type, set from that reply, choose the settings popup (creator or
 * member) and the state of the apply bar, and screens returning results trigger fresh requests.
 */
package qsbk.app.live.ui.family;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.reflect.TypeToken;
import com.r0adkll.slidr.Slidr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.BrowseLargeImageActivity;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.utils.blur.FastBlur;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.live.R;
import qsbk.app.live.adapter.FamilySeatAdapter;
import qsbk.app.live.adapter.FamilyMemberAdapter2;
import qsbk.app.live.adapter.FamilyGatherAdapter;
import qsbk.app.live.model.FamilyMemberData;
import qsbk.app.live.model.FamilyAnchorData;
import qsbk.app.live.model.FamilyGatherRecord;

/**
 * 家族详情
 */
public class FamilyDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; editing uses
     * the first code and the full member list uses the second.
     */
    private static int REQUEST_MODIFY = 1001;//请求修改
    private static int REQUEST_MEMBER = 1002;//请求更新成员


    /**
     * Current notice state, 3 when collapsed and 10 when expanded; onClick toggles on this value
     * and initNoticeText puts it back to 3 on every render.
     */
    int noticeMaxlines = 3;//通知最大行数
    /**
     * Stays 0 when the extra is missing; requestBasicFamilyInfo then skips its call, but the
     * member, anchor and gather requests still send "0".
     */
    private long familyId;
    private String familyAvatar;
    private String familyName;
    private String familyBadge;//家族徽章
    private String familyNotice;//家族公告
    private User familyHead;//家族创建者
    /**
     * Shown as "n/20"; when it is exactly 1 the creator's quit dialog shows the dismiss text
     * instead of the assign text.
     */
    private int familyMembers;//家族成员数量
    private int familyRank;//家族排名

    private ImageView ivBack;//返回按钮
    private ImageView ivSetting;//设置按钮
    private SimpleDraweeView ivAvatar;//家族头像
    private SimpleDraweeView ivAvatarBg;//家族背景
    private TextView tvName;//家族名
    private TextView tvBadge;//家族徽章
    private TextView tvNotice;//公告消息
    private SimpleDraweeView ivHeadAvatar;//家族创建者头像
    private TextView tvHeadName;//名字
    private TextView tvRankNum;//家族综合排名
    private TextView tvMemberNum;//家族人数
    private RecyclerView rvMembers;//家族成员
    private RecyclerView rvAnchors;//家族主播
    private RecyclerView rvGatherRecord;//集结记录
    private TextView tvAllMembers;//全部成员
    private TextView tvAllAnchors;//全部主播
    private TextView tvApply;//申请加入
    private LinearLayout llApply;//申请加入的
    private ImageView ivArrowDown;//公告展开箭头
    private RelativeLayout rlAvatar;
    private SwipeRefreshLayoutBoth refresher;
    private ImageView ivArrow;
    private ImageView ivArrow2;

    private boolean isstate = true;
    private int identity = 0;//身份 0：其他，1：创建者；2：成员；
    /**
     * Set only from the detail reply. 0 hides the apply bar, 1 shows a disabled "applying" label,
     * 2 shows a clickable apply button and 3 shows a disabled "full" label.
     */
    private int button_type = 0;

    private FamilyMemberAdapter2 mEliteAdapter;
    /**
     * The adapter gets this same list instance, so the request callbacks clear and refill it in
     * place instead of replacing it, and then notify the adapter.
     */
    private List<FamilyMemberData> familyElites = new ArrayList<>();//成员周排行

    private FamilySeatAdapter mAnchorAdapter;
    private List<FamilyAnchorData> familyAnchors = new ArrayList<>();//家族主播

    private FamilyGatherAdapter mGatherAdapter;
    private List<FamilyGatherRecord> familyRecords = new ArrayList<>();//集结记录

    private TextView tvQuit;

    private boolean isLoading = false;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_family_detail;
    }

    @Override
    protected void initData() {
        // Uses the views bound in initView (the RecyclerViews and click targets), so initView must
        // already have run when this executes.
        Intent intent = getIntent();
        if (null != intent) {
            familyId = intent.getLongExtra("familyId", 0);
            familyAvatar = intent.getStringExtra("familyAvatar");
            familyName = intent.getStringExtra("familyName");
            familyBadge = intent.getStringExtra("familyBadge");
            familyNotice = intent.getStringExtra("familyNotice");
            if (TextUtils.isEmpty(familyNotice))
                familyNotice = getString(R.string.family_notice_empty);
            familyHead = (User) intent.getSerializableExtra("familyHead");
            //拿到了familyHead，便可以知道身份是否是创始人
            identity = (familyHead != null && familyHead.isMe()) ? 1 : 0;
            // Seeds the count before the server answers, so a creator first sees "1/20" and
            // everyone else "0/20".
            familyMembers = (familyHead != null && familyHead.isMe()) ? 1 : 0;
        }

        //2.显示成员列表
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mEliteAdapter = new FamilyMemberAdapter2(this, familyElites);
        rvMembers.setLayoutManager(mLayoutManager);
        rvMembers.setAdapter(mEliteAdapter);

        //3.显示坐席列表
        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mAnchorAdapter = new FamilySeatAdapter(this, familyAnchors);
        rvAnchors.setLayoutManager(mLayoutManager);
        rvAnchors.setAdapter(mAnchorAdapter);

        //4.显示集结记录
        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mGatherAdapter = new FamilyGatherAdapter(this, familyRecords);
        rvGatherRecord.setLayoutManager(mLayoutManager);
        rvGatherRecord.setAdapter(mGatherAdapter);

        ivAvatar.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        ivSetting.setOnClickListener(this);
        ivHeadAvatar.setOnClickListener(this);
        tvAllMembers.setOnClickListener(this);
        tvAllAnchors.setOnClickListener(this);
        ivArrowDown.setOnClickListener(this);
        ivArrow.setOnClickListener(this);
        ivArrow2.setOnClickListener(this);

        // Must run after the adapters exist, because it notifies them; each list then shows four
        // empty slots until its request returns.
        initMemberAndAnchor();

        refresher.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener() {
            @Override
            public void onRefresh(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection direction) {
                // Only a pull from the top reloads; a pull from the bottom just stops the spinner,
                // because nothing here pages further.
                if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.TOP) {
                    forceRefresh();
                } else {
                    refresher.setRefreshing(false);
                }
            }
        });
        forceRefresh();
    }

    /**
     * The four requests return in any order and each touches only its own fields and list. Only
     * the basic-info request stops the refresh spinner.
     */
    private void forceRefresh() {
        updateUI();//1.显示头像名称消息
        requestBasicFamilyInfo();
        requestFamilyMembers();
        requestFamilyAnchors();
        requestGatherRecord();
    }

    private void initMemberAndAnchor() {
        //先用空占位项填充
        FamilyAnchorData anchorData = new FamilyAnchorData();
        // The same empty instance fills all four slots; the request callbacks later clear the
        // list, so it is never edited in place.
        familyAnchors.add(anchorData);
        familyAnchors.add(anchorData);
        familyAnchors.add(anchorData);
        familyAnchors.add(anchorData);
        mAnchorAdapter.notifyDataSetChanged();

        FamilyMemberData memberData = new FamilyMemberData();
        familyElites.add(memberData);
        familyElites.add(memberData);
        familyElites.add(memberData);
        familyElites.add(memberData);
        mEliteAdapter.notifyDataSetChanged();
    }

    //展示基本信息
    private void updateUI() {
        //1.显示头像名称消息
        if (familyHead != null) {
            // updateUI runs once with the intent values and again after the detail reply. These
            // listeners replace the one initData put on ivHeadAvatar, so a head tap opens the user
            // page rather than reaching onClick.
            CoreManager.getInstance().getImageProvider().loadAvatar(ivHeadAvatar, familyHead.headurl);
            tvHeadName.setText(familyHead.name);
            ivHeadAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CoreManager.getInstance().getUserInfoProvider().toUserPage(FamilyDetailActivity.this, familyHead);
                }
            });
            tvHeadName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CoreManager.getInstance().getUserInfoProvider().toUserPage(FamilyDetailActivity.this, familyHead);
                }
            });
        }

        // Creators and members get the same icon; onClick picks the creator or the member popup
        // from identity when the button is tapped.
        if (identity == 1) {
            //显示的是操作，用户是家族创建者
            ivSetting.setVisibility(View.VISIBLE);
            ivSetting.setImageResource(R.drawable.family_more);

        } else if (identity == 2) {
            //用户是家族成员，显示更多按钮
            ivSetting.setVisibility(View.VISIBLE);
            ivSetting.setImageResource(R.drawable.family_more);
        } else {
            //其他用户不显示设置按钮
            ivSetting.setVisibility(View.GONE);
        }

        CoreManager.getInstance().getImageProvider().loadAvatar(ivAvatar, familyAvatar, 5);
        // Runs on every updateUI, so each refresh that gets a detail reply fetches and blurs the
        // crest again.
        loadBlurAvatarBackground(familyAvatar);

        tvName.setText(familyName);
        // Unlimited while initNoticeText counts the lines, which an earlier 3-line limit would cap.
        tvNotice.setMaxLines(Integer.MAX_VALUE);
        tvNotice.setText(familyNotice);
        initNoticeText();
        // The count is shown against a fixed 20; for example, 7 members display as "7/20".
        tvMemberNum.setText(familyMembers + "/20");//最大家族成员
        // A rank of 0 or below shows the no-rank text; a rank of 12 fills the family_rank format
        // with "12".
        if (familyRank > 0) {
            tvRankNum.setText(getString(R.string.family_rank, familyRank + ""));
        } else {
            tvRankNum.setText(R.string.family_no_rank);
        }
        tvBadge.setText(familyBadge);//展示徽章

        // Hiding the bar first means any button_type outside 0 to 3 leaves it hidden.
        llApply.setVisibility(View.GONE);
        switch (button_type) {
            case 0:
                llApply.setVisibility(View.GONE);
                break;
            case 1:
                llApply.setVisibility(View.VISIBLE);
                tvApply.setText(R.string.family_applying);
                tvApply.setTextColor(getResources().getColor(R.color.color_ADADAD));
                tvApply.setClickable(false);
                tvApply.setEnabled(false);
                break;
            case 2:
                llApply.setVisibility(View.VISIBLE);
                tvApply.setText(R.string.family_apply);
                tvApply.setTextColor(getResources().getColor(R.color.color_793D00));
                tvApply.setEnabled(true);
                // Android's setOnClickListener makes the view clickable again, which undoes
                // setClickable(false) from a case 1 or case 3 render.
                tvApply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        applyFamily();
                    }
                });
                break;
            case 3:
                llApply.setVisibility(View.VISIBLE);
                tvApply.setText(R.string.family_apply_full);
                tvApply.setTextColor(getResources().getColor(R.color.color_ADADAD));
                tvApply.setClickable(false);
                tvApply.setEnabled(false);
                break;
        }
    }

    private void initNoticeText() {
        // Posting defers the count until a layout pass has measured the notice with unlimited
        // lines. The view is then capped at 3. For example, a 5-line notice shows the down arrow
        // and the header is sized for 3 lines.
        tvNotice.post(new Runnable() {
            @Override
            public void run() {
                int textLines = tvNotice.getLineCount();

                tvNotice.setMaxLines(3);
                tvNotice.setText(familyNotice);
                noticeMaxlines = 3;
                if (textLines > 3) {
                    ivArrowDown.setVisibility(View.VISIBLE);
                    ivArrowDown.setImageResource(R.drawable.ic_arrow_down);
                    adjustHeadAvatar(3);
                } else {
                    // INVISIBLE rather than GONE keeps the arrow's space in the layout. The header
                    // fits the short notice, also after a longer one.
                    ivArrowDown.setVisibility(View.INVISIBLE);
                    adjustHeadAvatar(3);
                }
            }
        });

    }

    private void adjustHeadAvatar(int max) {
        // Posted a second time so the line count is read after the new maxLines has been laid out.
        // The code uses whichever is smaller, the line count or max. Example: with 2 lines, max 3
        // and a line height of 40px, use is 2, the header becomes dp2Px(209)+80 px and the notice
        // 80 px.
        tvNotice.post(new Runnable() {
            @Override
            public void run() {
                int use = max;
                if (tvNotice.getLineCount() < max) {
                    use = tvNotice.getLineCount();
                }
                // These casts require the layout to place rlAvatar inside a LinearLayout and
                // tvNotice inside a RelativeLayout.
                LinearLayout.LayoutParams hParams = (LinearLayout.LayoutParams) rlAvatar.getLayoutParams();
                hParams.height = DisplayUtils.dp2Px(209) + tvNotice.getLineHeight() * use;
                rlAvatar.setLayoutParams(hParams);

                RelativeLayout.LayoutParams noticeParams = (RelativeLayout.LayoutParams) tvNotice.getLayoutParams();
                // The notice gets a fixed height of whole lines, so the next expand or collapse
                // only looks right because this method runs again afterwards.
                noticeParams.height = use * tvNotice.getLineHeight();
                tvNotice.setLayoutParams(noticeParams);

                tvNotice.invalidate();
            }
        });
    }

    PopupWindow mPopupWindow;

    //显示更多的内容 到 popupWindow
    private void showMemberMenu(View v) {
        View popupView = View.inflate(this, R.layout.popup_window_family_detail, null);
        // Focusable, with a transparent background and outside touches enabled, so a tap outside
        // closes the menu and the content view can receive key events.
        PopupWindow mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        mPopupWindow.getContentView().setFocusableInTouchMode(true);
        mPopupWindow.getContentView().setFocusable(true);
        mPopupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes only the first ACTION_DOWN of the menu key, which closes the popup;
                // repeats and every other key go on unhandled.
                if (keyCode == KeyEvent.KEYCODE_MENU
                        && event.getRepeatCount() == 0
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mPopupWindow != null && mPopupWindow.isShowing()) {
                        mPopupWindow.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });

        // The member menu offers only quitting, and that goes through a confirm dialog before any
        // request.
        TextView tvQuit = (TextView) popupView.findViewById(R.id.tv_quit);
        tvQuit.setText(R.string.family_quit);
        tvQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopupWindow.dismiss();
                showQuitConfirmDialog();
            }
        });

        showPopupWindow(mPopupWindow, v);
    }

    private void showPopupWindow(PopupWindow popupWindow, View anchorView) {
        // Skips a popup that is already showing; otherwise it drops it directly below the anchor
        // with no offset.
        if (popupWindow != null && !popupWindow.isShowing()) {
            popupWindow.showAsDropDown(anchorView, 0, 0);
        }
    }


    //显示更多操作的内容
    private void showCreatorMenu(View v) {
        // Same popup setup as the member menu, using a layout that adds an edit entry next to
        // quit.
        View popupView = View.inflate(this, R.layout.popup_window_family_detail_creator, null);
        PopupWindow mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        mPopupWindow.getContentView().setFocusableInTouchMode(true);
        mPopupWindow.getContentView().setFocusable(true);
        mPopupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_MENU
                        && event.getRepeatCount() == 0
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mPopupWindow != null && mPopupWindow.isShowing()) {
                        mPopupWindow.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });

        TextView tvQuit = (TextView) popupView.findViewById(R.id.tv_quit);
        tvQuit.setText(R.string.family_quit);
        tvQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu closes before the dialog opens, so only the dialog stays on screen.
                mPopupWindow.dismiss();
                showCreatorQuitDialog();
            }
        });

        TextView tvEdit = (TextView) popupView.findViewById(R.id.tv_edit);
        tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopupWindow.dismiss();
                editFamily();
            }
        });

        showPopupWindow(mPopupWindow, v);
    }

    //修改家族信息
    private void editFamily() {
        // Passes the current field values so the edit screen opens prefilled; a RESULT_OK return
        // reloads the details through onActivityResult.
        Intent intent = new Intent(this, FamilyCreateActivity.class);
        intent.putExtra("familyId", familyId);
        intent.putExtra("familyAvatar", familyAvatar);
        intent.putExtra("familyName", familyName);
        intent.putExtra("familyBadge", familyBadge);
        intent.putExtra("familyNotice", familyNotice);
        startActivityForResult(intent, REQUEST_MODIFY);
    }


    //退出或者解散
    private void showCreatorQuitDialog() {
        DialogBuilder.Builder dialog = new DialogBuilder.Builder(R.style.SimpleDialog) {
            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                //退出
                quit();
                super.onPositiveActionClicked(fragment);
            }
        };
        // Example: with familyMembers at 1 the message is family_quit_dismiss, with any other
        // count family_quit_assign. Both confirmations call the same quit().
        String message = familyMembers == 1 ? getString(R.string.family_quit_dismiss) : getString(R.string.family_quit_assign);
        dialog.message(message)
                .positiveAction(getString(R.string.setting_confirm))
                .negativeAction(getString(R.string.setting_cancel));
        CoreManager.showDialogFragment(this, dialog);
    }

    //退出确认对话框
    private void showQuitConfirmDialog() {
        DialogBuilder.Builder dialog = new DialogBuilder.Builder(R.style.SimpleDialog) {
            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                //退出
                quit();
                super.onPositiveActionClicked(fragment);
            }
        };
        dialog.message(getString(R.string.family_quit_confirm))
                .positiveAction(getString(R.string.setting_confirm))
                .negativeAction(getString(R.string.setting_cancel));
        CoreManager.showDialogFragment(this, dialog);
    }

    //退出家族
    private void quit() {
        // Posts the family id and the current user's origin and id. On err 0 it clears family_info
        // on the stored user and closes the page; a nonzero err or a transport failure shows the
        // failure toast and the page stays.
        HttpClient.getInstance().post(ApiUrls.FAMILY_EXIT, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("family_id", familyId + "");
                params.put("source", CoreManager.getInstance().getUserInfoProvider().getUserOrigin() + "");
                params.put("source_id", CoreManager.getInstance().getUserInfoProvider().getUserId() + "");
                return params;
            }

            @Override
            public void onSuccess(JSONObject object) {
                int err = object.optInt("err");
                if (err == 0) {
                    ToastUtils.Long(R.string.family_quit_success);
                    User user = CoreManager.getInstance().getUserInfoProvider().getUser();
                    if (user != null) {
                        user.family_info = null;
                        CoreManager.getInstance().getUserInfoProvider().setUser(user);
                    }
                    // Skips finish when the activity is already finishing, for example if the user
                    // left before the reply arrived.
                    if (!isFinishing())
                        finish();
                } else {
                    ToastUtils.Long(R.string.family_quit_fail);
                }
            }

            @Override
            public void onFailed(int errCode, String errInfo) {
                ToastUtils.Long(R.string.family_quit_fail);
            }
        });
    }

    //后台加载模糊的背景
    private void loadBlurAvatarBackground(String hurl) {
        // With a null or empty crest URL no fetch happens and the backdrop keeps its previous
        // image.
        if (!TextUtils.isEmpty(hurl)) {
            Uri uri = Uri.parse(hurl);
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .setProgressiveRenderingEnabled(true)
                    .build();
            DataSource<CloseableReference<CloseableImage>>
                    dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this);
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                protected void onNewResultImpl(@Nullable final Bitmap bitmap) {
                    // Fresco keeps the bitmap valid only during this callback, so the blur (radius
                    // 10) runs here on the delivering thread, and only the resulting bitmap is
                    // handed to mHandler to set on the view.
                    final Bitmap blurBitmap = FastBlur.fastblur(FamilyDetailActivity.this, bitmap, 10);

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ivAvatarBg.setImageBitmap(blurBitmap);
                        }
                    });
                }

                @Override
                protected void onFailureImpl(DataSource dataSource) {

                }
            }, CallerThreadExecutor.getInstance());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Edit results count only with RESULT_OK. A return from the member screen reloads the
        // ranking whatever the result code, but only when the stored creator's origin and id match
        // the logged-in user.
        if (requestCode == REQUEST_MODIFY && resultCode == RESULT_OK) {
            //修改信息
            requestBasicFamilyInfo();
        } else if (requestCode == REQUEST_MEMBER && familyHead != null && familyHead.getOrigin() == CoreManager.getInstance().getUserInfoProvider().getUserOrigin() && familyHead.getOriginId() == CoreManager.getInstance().getUserInfoProvider().getUserId()) {
            //家族创建者刷新成员列表
            requestFamilyMembers();
        }
    }

    @Override
    protected void initView() {
        // Binds every view used later; initData depends on these fields being set.
        ivBack = $(R.id.iv_back);
        ivSetting = $(R.id.iv_setting);
        ivAvatar = $(R.id.iv_family_avatar);
        ivAvatarBg = $(R.id.iv_family_avatar_bg);
        tvName = $(R.id.tv_family_name);
        tvBadge = $(R.id.tv_badge);
        tvNotice = $(R.id.tv_notice);
        ivHeadAvatar = $(R.id.iv_head_avatar);
        tvHeadName = $(R.id.tv_head_name);
        tvRankNum = $(R.id.tv_rank);
        tvMemberNum = $(R.id.tv_member_num);

        rvGatherRecord = $(R.id.rv_gather_record);
        rvMembers = $(R.id.rv_members);
        rvAnchors = $(R.id.rv_anchors);

        tvAllMembers = $(R.id.tv_all_members);
        tvAllAnchors = $(R.id.tv_all_anchors);
        ivArrowDown = $(R.id.iv_arrow_down);
        rlAvatar = $(R.id.rl_avatar);
        tvApply = $(R.id.tv_apply);
        llApply = $(R.id.ll_apply);

        refresher = $(R.id.refresher);

        ivArrow = $(R.id.iv_arrow);
        ivArrow2 = $(R.id.iv_arrow2);

        // Adds edge swipe-to-close to this screen, using the shared config from CoreManager.
        Slidr.attach(this, CoreManager.getEdgeSlidrConfig());
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_family_avatar) {
            //浏览大图
            Intent intent = new Intent(this, BrowseLargeImageActivity.class);
            intent.putExtra("url", familyAvatar);
            startActivity(intent);
        } else if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.iv_setting) {
            // Identity 0 does nothing; updateUI already hides the button for that case.
            if (identity == 1) {
                //创始人有修改信息的权限
                showCreatorMenu(v);
            } else if (identity == 2) {
                //成员只显示退出
                showMemberMenu(v);
            }
        } else if (id == R.id.tv_all_members || id == R.id.iv_arrow) {
            //查看全部成员
            Intent intent = new Intent(this, FamilyMemberActivity.class);
            intent.putExtra("familyId", familyId);
            // The member screen receives the viewer's identity, and its return is handled under
            // REQUEST_MEMBER.
            intent.putExtra("identity", identity);
            startActivityForResult(intent, REQUEST_MEMBER);
        } else if (id == R.id.tv_all_anchors || id == R.id.iv_arrow2) {
            //查看全部主播信息
            Intent intent = new Intent(this, FamilyAnchorActivity.class);
            intent.putExtra("familyId", familyId);
            startActivity(intent);
        } else if (id == R.id.iv_arrow_down) {
            // Toggles between 3 and 10 lines and swaps the arrow. Example: a 12-line notice
            // expands to 10 visible lines, and adjustHeadAvatar then sizes the header for min(12,
            // 10) = 10 lines.
            if (noticeMaxlines == 3) {
                tvNotice.setMaxLines(10);
                noticeMaxlines = 10;
                tvNotice.setText(familyNotice);
                ivArrowDown.setImageResource(R.drawable.ic_arrow_up);
            } else {
                tvNotice.setMaxLines(3);
                noticeMaxlines = 3;
                tvNotice.setText(familyNotice);
                ivArrowDown.setImageResource(R.drawable.ic_arrow_down);
            }
            adjustHeadAvatar(noticeMaxlines);
        }
    }

    //申请加入
    private void applyFamily() {
        // On err 0 it switches the button to the same disabled "applying" look that button_type 1
        // gives, locally and without fetching details again. Other replies only show the failure
        // toast.
        HttpClient.getInstance().post(ApiUrls.FAMILY_APPLY, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("family_id", familyId + "");
                params.put("source", CoreManager.getInstance().getUserInfoProvider().getUserOrigin() + "");
                params.put("source_id", CoreManager.getInstance().getUserInfoProvider().getUserId() + "");
                return params;
            }

            @Override
            public void onSuccess(JSONObject object) {
                int err = object.optInt("err");
                if (err == 0) {
                    //申请成功
                    ToastUtils.Long(R.string.family_apply_success);
                    tvApply.setText(R.string.family_applying);
                    tvApply.setTextColor(getResources().getColor(R.color.color_ADADAD));
                    tvApply.setClickable(false);
                    tvApply.setEnabled(false);
                } else {
                    //申请失败
                    ToastUtils.Long(R.string.family_apply_fail);
                }


            }

            @Override
            public void onFailed(int errCode, String errInfo) {
                ToastUtils.Long(R.string.family_apply_fail);
            }
        });
    }

    /**
     * 请求基本信息
     */
    private void requestBasicFamilyInfo() {
        // With familyId 0 (no extra) or no logged-in user, no request is sent, the fields keep
        // their intent values and a pull's spinner stops.
        if ((familyId != 0) && CoreManager.getInstance().getUserInfoProvider().isLogin()) {
            HttpClient.getInstance().get(ApiUrls.FAMILY_DETAIL, new RequestCallback() {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("source", CoreManager.getInstance().getUserInfoProvider().getUserOrigin() + "");
                    params.put("source_id", CoreManager.getInstance().getUserInfoProvider().getUserId() + "");
                    params.put("family_id", familyId + "");
                    return params;
                }

                @Override
                public void onFailed(int errCode, String errInfo) {
                    // Only error code -1913 closes the page; any other failure keeps the page
                    // showing its current values.
                    if (errCode == -1913) {
                        finish();
                    }
                }

                @Override
                public void onFinished() {
                    super.onFinished();
                    refresher.setRefreshing(false);
                }

                @Override
                public void onSuccess(ApiResponse response) {
                    // Every field is replaced by the reply; an empty notice falls back to the same
                    // placeholder string initData uses.
                    familyName = response.getSimpleDataStr("family_name");
                    familyBadge = response.getSimpleDataStr("family_badge");
                    familyNotice = response.getSimpleDataStr("family_notice");
                    if (TextUtils.isEmpty(familyNotice)) familyNotice = getString(R.string.family_notice_empty);
                    familyAvatar = response.getSimpleDataStr("family_crest_url");

                    // The server's creator, identity and button_type replace the intent-derived
                    // values, so the settings button and apply bar follow the server from here on.
                    familyHead = response.getResponse("creator", new TypeToken<User>() {
                    });
                    identity = response.getSimpleDataInt("identity");
                    button_type = response.getSimpleDataInt("button_type");
                    familyMembers = response.getSimpleDataInt("member_count");
                    familyRank = response.getSimpleDataInt("rank");
                    updateUI();
                }
            });
        } else {
            refresher.setRefreshing(false);
        }
    }

    //家族成员周排行
    private void requestFamilyMembers() {
        // Asks for the first page of at most 5 weekly ranks; the adapter always ends up with at
        // least 4 entries.
        HttpClient.getInstance().get(ApiUrls.FAMILY_MEMBER_WEEK_RANK, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("familyid", familyId + "");
                params.put("page", "1");
                params.put("count", "5");

                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // Clears before refilling, so a reply with no list leaves only padding. Example: 2
                // members give 2 plus 2 empty entries, while 5 members give 5 with none added.
                familyElites.clear();
                List<FamilyMemberData> list = response.getListResponse("m", new TypeToken<List<FamilyMemberData>>() {
                });
                if (null != list) {
                    familyElites.addAll(list);
                    for (FamilyMemberData data : list) {
                        // The list holds these same objects, so this rewrite shows up in the
                        // adapter too. Each field a becomes the string stored in the reply's
                        // top-level "t" object under the key data.t, with every "$" replaced by
                        // the old a; a key missing there gives an empty string.
                        data.a = response.parent.optJSONObject("t").optString(data.t).replace("$", data.a);
                    }
                }
                //补足到4个，不足的用空成员填充
                int count = familyElites.size();
                for (int i = count; i < 4; i++) {
                    familyElites.add(new FamilyMemberData());
                }

                mEliteAdapter.notifyDataSetChanged();
            }
        });
    }

    //家族主播
    private void requestFamilyAnchors() {
        // Same paging and padding rules as the member request, reading its list from "msg".
        HttpClient.getInstance().get(ApiUrls.FAMILY_ANCHOR_SUPPORT, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("familyid", familyId + "");
                params.put("page", "1");
                params.put("count", "5");
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                familyAnchors.clear();
                List<FamilyAnchorData> list = response.getListResponse("msg", new TypeToken<List<FamilyAnchorData>>() {
                });
                if (null != list) {
                    for (FamilyAnchorData data : list) {
                        // Rewrites a from the same top-level "t" lookup before adding the entries;
                        // the result matches the member request, which adds them first.
                        data.a = response.parent.optJSONObject("t").optString(data.t).replace("$", data.a);
                    }
                    familyAnchors.addAll(list);
                }
                //补足到4个，不足的用空项填充
                int count = familyAnchors.size();
                for (int i = count; i < 4; i++) {
                    familyAnchors.add(new FamilyAnchorData());
                }

                mAnchorAdapter.notifyDataSetChanged();
            }
        });
    }

    //集结记录
    private void requestGatherRecord() {
        // Sends only the family id, with no paging, and reads the list from "g".
        HttpClient.getInstance().get(ApiUrls.FAMILY_GATHER_RECORD, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("familyid", familyId + "");
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // No padding here: a reply without a list leaves the gather list empty. With no
                // onFailed override, a failed request leaves the list unchanged.
                familyRecords.clear();
                List<FamilyGatherRecord> list = response.getListResponse("g", new TypeToken<List<FamilyGatherRecord>>() {
                });
                if (null != list)
                    familyRecords.addAll(list);

                mGatherAdapter.notifyDataSetChanged();
            }
        });
    }
}
