/*
 * A bottom sheet with three buttons: capture a photo, pick one from content, or cancel. Each
 * button dismisses the sheet first, and the first two then hand the request to the HeaderHelper
 * given at construction. The base class inflates the layout and calls initView before initData, so
 * the buttons are found before listeners are attached.
 */
package qsbk.app.core.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import qsbk.app.core.R;
import qsbk.app.core.utils.HeaderHelper;

public class AvatarEditDialog extends BaseBottomDialog{

	private HeaderHelper headerHelper;
	private Button btTakePhoto;
	private Button btalbum;
	private Button btCancel;
	public AvatarEditDialog(Context context, HeaderHelper headerHelper) {
		super(context);
		this.headerHelper = headerHelper;
	}
	@Override
	protected int getLayoutId() {
		return R.layout.view_avatar_edit_bottomsheet;
	}

	@Override
	protected void initView() {
		btTakePhoto = $(R.id.takephoto);
		btalbum = $(R.id.album);
		btCancel = $(R.id.sheet_bt_cancel);
		
	}

	@Override
	protected void initData() {
		btTakePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
				headerHelper.getPicFromCapture();
			}});
		
		btalbum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
				headerHelper.getPicFromContent();
			}});
		
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

	}
	/**
	 * Returning false means touches outside the sheet do not close it, so only a button or the
	 * back key does.
	 */
	protected boolean cancelOutside() {
		return false;
	}
	/**
	 * This dim takes effect because the inherited width factor of 1 takes the sizing branch that
	 * applies dimming.
	 */
	protected float getDimAmount() {
		return 0.5f;
	}
	
	@Override
	protected int getGravity() {
		return Gravity.BOTTOM;
	}
}
