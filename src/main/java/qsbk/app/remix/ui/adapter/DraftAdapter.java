/*
 * Lists draft videos in a RecyclerView; each row shows a cover and either edit, upload and delete
 * actions or the state of an upload task for that video's id (waiting, uploading with a
 * percentage, succeeded, failed). The constructor registers an upload listener with the
 * UploadManager singleton, and removeUploadVideoProgressListener must be called later to
 * unregister it. Listener callbacks are posted to the activity's handler. For the row being
 * uploaded, progress is written straight into views cached in the mSelect fields; any other task
 * triggers a refresh of its row, found by id. A successful upload deletes the draft through the
 * activity, and a failed one redraws its row.
 */
package qsbk.app.remix.ui.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.net.upload.UploadTask;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.upload.UploadManager;
import qsbk.app.remix.net.upload.UploadService;
import qsbk.app.remix.ui.feed.AllVideoActivity;
import qsbk.app.remix.ui.user.DraftActivity;
import qsbk.app.remix.ui.video.VideoPublishActivity;
import qsbk.app.remix.util.AppUtils;
import qsbk.app.remix.util.DraftCoverWorker;
import qsbk.app.remix.util.DraftStorage;

public class DraftAdapter extends RecyclerView.Adapter<DraftAdapter.DraftViewHolder> {

	private final static String TAG = DraftAdapter.class.getSimpleName();
	private DraftActivity mActivity;
	private List<Video> mItems;

	private DraftCoverWorker mImageWorker;
	/**
	 * Cover thumbnail width: 70dp converted to pixels, handed to the cover worker.
	 */
	private final int mItemWidth;

	public static class DraftViewHolder extends RecyclerView.ViewHolder {
		public ImageView ivImage;

		public LinearLayout llAction;
		public TextView tvEdit;
		public TextView tvUpload;
		public TextView tvDelete;
		public TextView tvUploadFailed;
		public TextView btnReupload;
		public TextView tvWait;
		public TextView tvSuccess;

		public FrameLayout llUploadProgress;
		public ProgressBar mProgressView;
		public TextView tvProgress;

		public DraftViewHolder(View v) {
			super(v);
			ivImage = (ImageView) v.findViewById(R.id.iv_image);
			llAction = (LinearLayout) v.findViewById(R.id.ll_action);
			tvEdit = (TextView) v.findViewById(R.id.tv_edit);
			tvUpload = (TextView) v.findViewById(R.id.tv_upload);
			tvDelete = (TextView) v.findViewById(R.id.tv_delete);
			tvUploadFailed = (TextView) v.findViewById(R.id.tv_upload_failed);
			btnReupload = (TextView) v.findViewById(R.id.btn_reupload);
			tvWait = (TextView) v.findViewById(R.id.tv_wait);
			tvSuccess = (TextView) v.findViewById(R.id.tv_success);
			llUploadProgress = (FrameLayout) v.findViewById(R.id.ll_upload_progress);
			mProgressView = (ProgressBar) v.findViewById(R.id.progress_view);
			tvProgress = (TextView) v.findViewById(R.id.tv_progress);
		}
	}

	public DraftAdapter(DraftActivity activity, List<Video> videos) {
		mActivity = activity;
		mItems = videos;
		mItemWidth = DisplayUtils.dp2Px(70);

		// From here UploadManager holds a reference to this adapter's listener until it is
		// removed.
		UploadManager.getInstance().addListener(mUploadVideoProgressListener);
	}

	@Override
	public DraftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(mActivity).inflate(R.layout.item_draft, parent, false);
		return new DraftViewHolder(v);
	}

	/**
	 * Asks the activity for the videos grouped with this draft and passes that list to the cover
	 * worker, which draws into the row's image view.
	 */
	private void loadDraftCover(DraftViewHolder holder, Video video) {
		Logger.d(TAG, "uploading item load cover  " + video.id);
		ArrayList<Video> videos = mActivity.findSameVideos(video);
		mImageWorker.loadImage(videos, holder.ivImage);
	}

	@Override
	public void onBindViewHolder(final DraftViewHolder holder, final int position) {
		final Video video = mItems.get(position);
		// The worker is created lazily on the first bind, using the item count at that moment; a
		// later change in list size does not recreate it.
		if (mImageWorker == null) {
			mImageWorker = new DraftCoverWorker(mActivity, mItems.size(), mItemWidth);
		}
		loadDraftCover(holder, video);
		// A holder rebound here may no longer show the tracked row, so its views are let go; the
		// uploading row takes them again below.
		if (holder.mProgressView == mSelectProgressView) {
			mSelectProgressLl = null;
			mSelectWaitTv = null;
			mSelectProgressView = null;
			mSelectProgressTv = null;
		}

		// Upload tasks are only looked up when logged in, so a logged-out user sees every row as a
		// plain draft with all actions.
		UploadTask uploadTask = null;
		if (AppUtils.isLogin()) {
			uploadTask = UploadManager.getInstance().getTaskById(video.id);
		}
		if (uploadTask != null) {
			Logger.d(TAG, "uploading item refreshing and task state  " + uploadTask.getState());
			// An uploading row seeds its bar from the manager's current progress and records this
			// holder's views, so progress callbacks can update them without rebinding.
			if (uploadTask.isUploading()) {
				holder.llAction.setVisibility(View.GONE);
				holder.tvWait.setVisibility(View.GONE);
				holder.tvSuccess.setVisibility(View.GONE);
				holder.llUploadProgress.setVisibility(View.VISIBLE);

				mUploadingVideoId = video.id;
                int progress = UploadManager.getInstance().getProgress();
                holder.mProgressView.setProgress(progress);
                holder.tvProgress.setText(mActivity.getString(R.string.video_play_uploading_percent, progress));

                mSelectProgressLl = holder.llUploadProgress;
                mSelectWaitTv = holder.tvWait;
                mSelectProgressView = holder.mProgressView;
                mSelectProgressTv = holder.tvProgress;
			} else if (uploadTask.isWaiting()) {
				holder.llAction.setVisibility(View.GONE);
				holder.tvWait.setVisibility(View.VISIBLE);
				holder.tvSuccess.setVisibility(View.GONE);
				holder.llUploadProgress.setVisibility(View.GONE);
			} else if (uploadTask.isSuccessed()) {
				holder.llAction.setVisibility(View.GONE);
				holder.tvWait.setVisibility(View.GONE);
				holder.tvSuccess.setVisibility(View.VISIBLE);
				holder.llUploadProgress.setVisibility(View.GONE);
			} else if (uploadTask.isFailed()) {
				holder.llAction.setVisibility(View.VISIBLE);
				holder.tvUpload.setVisibility(View.GONE);
				holder.tvDelete.setVisibility(View.GONE);
				holder.tvUploadFailed.setVisibility(View.VISIBLE);
				holder.btnReupload.setVisibility(View.VISIBLE);
				holder.tvWait.setVisibility(View.GONE);
				holder.tvSuccess.setVisibility(View.GONE);
				holder.llUploadProgress.setVisibility(View.GONE);
			}
			// Rows with a task get no whole-row click; the edit button's listener below is still
			// attached.
			holder.itemView.setOnClickListener(null);
		} else {
			holder.llAction.setVisibility(View.VISIBLE);
			holder.tvEdit.setVisibility(View.VISIBLE);
			holder.tvUpload.setVisibility(View.VISIBLE);
			holder.tvDelete.setVisibility(View.VISIBLE);
			holder.tvUploadFailed.setVisibility(View.GONE);
			holder.btnReupload.setVisibility(View.GONE);
			holder.tvWait.setVisibility(View.GONE);
			holder.tvSuccess.setVisibility(View.GONE);
			holder.llUploadProgress.setVisibility(View.GONE);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toVideoEdit(video, position);
				}
			});
		}

		// Button listeners are reset on every bind so that a recycled holder acts on its current
		// video and on the position it was bound at.
		holder.tvEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toVideoEdit(video, position);
			}
		});
		holder.tvUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toUploadVideo(video, holder);
			}
		});
		holder.btnReupload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toUploadVideo(video, holder);
			}
		});
		holder.tvDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.showDeleteVideoDialog(video);
			}
		});
	}

	/**
	 * When logged in, starts the upload service and shows the row as waiting right away. If the
	 * manager reports no waiting or uploading task, this row becomes the tracked one, so its first
	 * progress callback switches it to the progress bar. It then opens the all-videos screen with
	 * from=publish; when logged out, it opens login with REQUEST_LOGIN instead.
	 */
	private void toUploadVideo(Video video, DraftViewHolder holder) {
		if (AppUtils.isLogin()) {
			UploadService.startActionUploadVideo(mActivity, video.id, video.getContent());
			holder.llAction.setVisibility(View.GONE);
			holder.llUploadProgress.setVisibility(View.GONE);
			holder.tvSuccess.setVisibility(View.GONE);
			holder.tvWait.setVisibility(View.VISIBLE);
			if (UploadManager.getInstance().isNoWaitingOrUploadingTask()) {
                mUploadingVideoId = video.id;
				mSelectProgressLl = holder.llUploadProgress;
				mSelectWaitTv = holder.tvWait;
				mSelectProgressView = holder.mProgressView;
				mSelectProgressTv = holder.tvProgress;
			}

			if (mActivity != null) {
				Intent it = new Intent();
				it.setClass(mActivity, AllVideoActivity.class);
				it.putExtra("from", "publish");
				mActivity.startActivity(it);
			}
		} else {
			AppUtils.toLogin(mActivity, DraftActivity.REQUEST_LOGIN);
		}
	}

	/**
	 * Acts only on a draft whose group lookup by position returns a non-empty list; otherwise a
	 * tap does nothing. Before opening the publish screen for a result, it clears the tracked id,
	 * stops an upload in progress and deletes the recorded files.
	 */
	private void toVideoEdit(Video video, int position) {
		if (video.hasDraft()) {
			ArrayList<Video> dvlist = mActivity.findSameVideos(position);
			if (dvlist != null && dvlist.size() > 0) {
                mUploadingVideoId = 0;
				AppUtils.stopUploadServiceIfHasVideoUploading(mActivity);
				DraftStorage.deleteRecordFiles();
				Intent it = new Intent();
				it.setClass(mActivity, VideoPublishActivity.class);
				it.putExtra("videos", dvlist);
				mActivity.startActivityForResult(it, DraftActivity.REQUEST_EDIT);
			}
		}
	}

	@Override
	public int getItemCount() {
		return mItems != null ? mItems.size() : 0;
	}

	/**
	 * Id of the video whose row views are cached below; 0 means no row is tracked.
	 */
	private long mUploadingVideoId;
	private FrameLayout mSelectProgressLl;
    private TextView mSelectWaitTv;
    private ProgressBar mSelectProgressView;
    private TextView mSelectProgressTv;

    private UploadManager.UploadListener mUploadVideoProgressListener = new UploadManager.UploadListener() {

		@Override
		public synchronized void onUpdateProgress(final long taskId, final int progress) {
			if (mActivity != null && !mActivity.isFinishing()) {
				mActivity.mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mActivity == null || mActivity.isFinishing()) {
							return;
						}

						if (mUploadingVideoId == taskId) {
							// Switches the tracked row from waiting to the progress frame only
							// when it is not already in that state.
							if (mSelectProgressLl != null && mSelectWaitTv != null && (mSelectProgressLl.getVisibility() != View.VISIBLE || mSelectWaitTv.getVisibility() != View.GONE)) {
								mSelectProgressLl.setVisibility(View.VISIBLE);
								mSelectWaitTv.setVisibility(View.GONE);
							}
							if (mSelectProgressView != null && mSelectProgressTv != null) {
								// Progress only moves forward, except 0, which resets it: with 40
								// shown, a callback of 35 is ignored, while 0 is applied.
								if (progress > mSelectProgressView.getProgress() || progress == 0) {
									mSelectProgressView.setProgress(progress);
									mSelectProgressTv.setText(mActivity.getString(R.string.video_play_uploading_percent, progress));
								}
							} else {
								// The tracked id matches but its views are not cached, for example
								// after a rebind released them; refreshing the row lets the
								// uploading branch cache them again.
								notifyDataSetChanged(taskId);
							}
						} else {
							// A callback for an untracked task refreshes that task's row, so its
							// waiting or uploading state is redrawn.
							notifyDataSetChanged(taskId);
						}
					}
				});
			}
		}

		@Override
		public void onResult(final boolean isSuccess, final long taskId, final Video video, ArrayList<Video> draftVideos) {
			if (mActivity != null && !mActivity.isFinishing()) {
				mActivity.mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mActivity == null || mActivity.isFinishing()) {
							return;
						}

						// The cached views are released only when the finished task is the tracked
						// one, but the tracked id is reset to 0 in every case.
						if (mUploadingVideoId == taskId) {
							mSelectProgressLl = null;
							mSelectWaitTv = null;
							mSelectProgressView = null;
							mSelectProgressTv = null;
						}
                        mUploadingVideoId = 0;
						if (isSuccess) {//上传成功
							if (video != null && video.share != null && video.id <= 0) {
							}
							// A finished upload removes the draft: the activity deletes a Video
							// built from the task id.
							mActivity.doDeleteVideo(Video.newInstance(taskId));
						} else {//上传失败
							// A failed task refreshes its row, or the whole list if no row matches
							// the id.
							notifyDataSetChanged(taskId, true);
						}
					}
				});
			}
		}
	};

	/**
	 * Progress refreshes skip the whole-list fallback when no row matches.
	 */
	private void notifyDataSetChanged(long taskId) {
		notifyDataSetChanged(taskId, false);
	}

	/**
	 * Finds the row with indexOf on a Video built from the task id and refreshes that one item.
	 * Any exception is printed and ignored, so a refresh failure never escapes the handler
	 * callback.
	 */
	private void notifyDataSetChanged(long taskId, boolean refreshAllIfAbsent) {
		try {
			int index = mItems.indexOf(Video.newInstance(taskId));
			if (index != -1 && index < getItemCount()) {
				notifyItemChanged(index);
			} else if (refreshAllIfAbsent) {
				notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing if no row has been bound yet, since the worker is only created on the first
	 * bind.
	 */
	public void clearCache() {
		if (mImageWorker != null) {
			mImageWorker.clearCache();
		}
	}

	/**
	 * Pairs with the registration in the constructor; without it the manager keeps the listener
	 * and this adapter after the activity is gone.
	 */
	public void removeUploadVideoProgressListener() {
		UploadManager.getInstance().removeListener(mUploadVideoProgressListener);
	}

}
