/*
 * Shows a list of best-bet items in a centered dialog that closes itself four seconds after it
 * appears, or sooner when the close icon is tapped. The list given at construction is handed to
 * the RecyclerView adapter in the data step, and setItems forwards later lists to that adapter
 * once it exists.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import qsbk.app.core.widget.BaseBottomDialog;
import qsbk.app.live.R;
import qsbk.app.live.adapter.BestBetAdapter;
import qsbk.app.live.model.BestBetItem;

public class BestBetDialog extends BaseBottomDialog {

    private RecyclerView mRecyclerView;
    private LinearLayoutManager linearLayoutManager;
    private BestBetAdapter mAdapter;
    /**
     * Kept so initData can build the adapter from the list given to the constructor or to an
     * earlier setItems call.
     */
    private List<BestBetItem> mItems;

    private ImageView iv_close;

    public BestBetDialog (Context context, List<BestBetItem> items) {
        super(context);
        mItems = items;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_dialog_bestbet;
    }

    @Override
    protected void initView() {
        setUp();
        mRecyclerView = (RecyclerView)findViewById(R.id.recyclerview);
        iv_close = (ImageView) findViewById(R.id.iv_close);
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    /**
     * Uses the views looked up in initView, so that step must have run first.
     */
    @Override
    protected void initData() {
        linearLayoutManager = new LinearLayoutManager(getContext());
        mAdapter = new BestBetAdapter(getContext(), mItems);

        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setItems(List<BestBetItem> items) {
        mItems = items;
        // Before initData has built the adapter only the field is updated, and initData picks it
        // up.
        if (mAdapter != null) {
            mAdapter.setItems(items);
        }
    }

    @Override
    public void show() {
        super.show();
        // Uses the handler inherited from the base dialog; 4 * 1000 ms gives the four-second
        // auto-close.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 4 * 1000);
    }
}
