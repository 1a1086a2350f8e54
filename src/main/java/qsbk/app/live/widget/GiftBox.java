/*
 * Builds its whole view tree in code when initGiftView is called. Call setGiftType and
 * setGiftBoxListener before initGiftView: the gift request reads the type, and the clicks forward
 * to the listener. Loaded gifts live in mGifts. bindGifts turns them into one item view each in
 * mGiftViews, at the same index. The picked gift is kept only in each GiftData's selected flag,
 * which refreshChecks paints as a background. Each time the box goes from hidden to visible, it
 * reloads the balance, and it reloads the gifts if it holds none.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.model.GiftData;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.UrlConstants;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.live.R;

/**
 * The gift picker under a video or a live room: a row of gifts to pick one from, the user's
 * balance with a way to recharge, and the send button. What happens on a pick, a send or a
 * recharge is up to the GiftBoxListener. The gifts of the box's type come from the server; the
 * balance is loaded again each time the box opens.
 */
public class GiftBox extends LinearLayout {

    /**
     * Receives the three user actions; the box only forwards them, passing the picked GiftData on
     * an item click.
     */
    public interface GiftBoxListener {
        void onGiftItemClick(GiftData gift);

        void doSendGift();

        void toPayActivity();
    }

    /**
     * Holds the gifts from the last non-null load. Index i here must match index i in mGiftViews,
     * because refreshChecks pairs them by position.
     */
    private final List<GiftData> mGifts = new ArrayList<>();
    private final List<View> mGiftViews = new ArrayList<>();
    private GiftBoxListener mListener;
    private int mGiftType;
    private LinearLayout mGiftRow;
    private TextView mBalanceView;
    private Button mSendButton;
    private ProgressBar mProgressBar;

    public GiftBox(Context context) {
        this(context, null);
    }

    public GiftBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // ARGB black with alpha 0xE6 (230 of 255), so about 90% opaque.
        setBackgroundColor(0xE6000000);
        // A clickable view consumes touches, so taps on empty parts of the box don't fall through
        // to views beneath it.
        setClickable(true);
    }

    /**
     * Which gift list the box offers (2: gifts for videos); set before initGiftView.
     */
    public void setGiftType(int giftType) {
        mGiftType = giftType;
    }

    public void setGiftBoxListener(GiftBoxListener listener) {
        mListener = listener;
    }

    /**
     * Builds the box: the gift row, then the balance, recharge and send row.
     */
    public void initGiftView() {
        // Clearing first lets initGiftView run again without stacking a second set of rows.
        removeAllViews();
        Context context = getContext();
        int padding = dp(12);

        HorizontalScrollView scroll = new HorizontalScrollView(context);
        mGiftRow = new LinearLayout(context);
        mGiftRow.setOrientation(HORIZONTAL);
        scroll.addView(mGiftRow);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout bottom = new LinearLayout(context);
        bottom.setOrientation(HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(padding, padding, padding, padding);

        mBalanceView = new TextView(context);
        mBalanceView.setTextColor(Color.WHITE);
        bottom.addView(mBalanceView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView charge = new TextView(context);
        charge.setText(R.string.live_charge);
        charge.setTextColor(0xFFFDDB2E);
        charge.setPadding(padding, 0, padding, 0);
        charge.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.toPayActivity();
                }
            }
        });
        // Zero width with weight 1 gives the recharge text all spare width, which pushes the
        // spinner and send button to the right edge.
        bottom.addView(charge, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mProgressBar = new ProgressBar(context);
        mProgressBar.setVisibility(GONE);
        bottom.addView(mProgressBar, new LayoutParams(dp(24), dp(24)));

        mSendButton = new Button(context);
        mSendButton.setText(R.string.live_gift_send);
        mSendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.doSendGift();
                }
            }
        });
        bottom.addView(mSendButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        UserInfoProvider provider = CoreManager.getInstance().getUserInfoProvider();
        // Shows the cached balance at once, or 0 if there is no provider; the server value
        // replaces it on a later opening.
        setBalanceView(provider != null ? provider.getBalance() : 0);
        // Binding before the request draws any gifts already held, for example on a second
        // initGiftView, while the new list is fetched.
        bindGifts();
        loadGifts();
    }

    @Override
    public void setVisibility(int visibility) {
        // Only a change from hidden to visible counts as opening, so calling
        // setVisibility(VISIBLE) on a box already showing loads nothing. Before initGiftView,
        // mGiftRow is null and nothing loads.
        boolean opening = visibility == VISIBLE && getVisibility() != VISIBLE;
        super.setVisibility(visibility);
        if (opening && mGiftRow != null) {
            // Gifts are fetched again only when no list is held yet; the balance is fetched on
            // every opening.
            if (mGifts.isEmpty()) {
                loadGifts();
            }
            loadBalance();
        }
    }

    private void loadGifts() {
        HttpClient.getInstance().get(UrlConstants.GIFT_LIST, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The type is read when the request is built, so a later setGiftType applies only
                // to later loads.
                params.put("type", String.valueOf(mGiftType));
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                List<GiftData> gifts = response.getListResponse("gifts", new TypeToken<List<GiftData>>() {
                });
                // A null list leaves the current gifts as they are; a non-null list, even an empty
                // one, replaces them all and rebuilds the row.
                if (gifts != null && mGiftRow != null) {
                    mGifts.clear();
                    mGifts.addAll(gifts);
                    bindGifts();
                }
            }
        });
    }

    /**
     * The signed-in user's balance from the server, kept by the UserInfoProvider too.
     */
    private void loadBalance() {
        final UserInfoProvider provider = CoreManager.getInstance().getUserInfoProvider();
        // With no provider or no signed-in user, no request is made and the shown balance stays as
        // it is.
        if (provider == null || !provider.isLogin()) {
            return;
        }
        HttpClient.getInstance().get(UrlConstants.USER_BALANCE, new RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // optLong gives 0 when the field is missing, so that 0 is stored and shown.
                provider.setBalance(response.optLong("balance"));
                setBalanceView(provider.getBalance());
            }
        });
    }

    private void bindGifts() {
        // Both lists are emptied together and refilled in the same loop, which keeps their indexes
        // aligned.
        mGiftRow.removeAllViews();
        mGiftViews.clear();
        for (final GiftData gift : mGifts) {
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(VERTICAL);
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            item.setPadding(dp(8), dp(8), dp(8), dp(8));
            SimpleDraweeView image = new SimpleDraweeView(getContext());
            image.setImageURI(TextUtils.isEmpty(gift.ig) ? null : Uri.parse(gift.ig));
            item.addView(image, new LayoutParams(dp(48), dp(48)));
            TextView name = new TextView(getContext());
            name.setTextColor(Color.WHITE);
            name.setText(gift.gn);
            item.addView(name);
            TextView price = new TextView(getContext());
            price.setTextColor(0xFFFDDB2E);
            price.setText(String.valueOf(gift.pr));
            item.addView(price);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets only the tapped gift to selected and clears the rest, so at most one is
                    // picked. The comparison is by identity, so two gifts with equal fields are
                    // still told apart.
                    for (GiftData other : mGifts) {
                        other.selected = other == gift;
                    }
                    refreshChecks();
                    if (mListener != null) {
                        mListener.onGiftItemClick(gift);
                    }
                }
            });
            mGiftRow.addView(item);
            mGiftViews.add(item);
        }
        // Applies any selected flags already set on the gifts, so a rebind keeps the highlight.
        refreshChecks();
    }

    private void refreshChecks() {
        // Bounded by both sizes, so a mismatch between the lists can't index past either one. The
        // selected item gets a translucent yellow background and the others none.
        for (int i = 0; i < mGiftViews.size() && i < mGifts.size(); i++) {
            mGiftViews.get(i).setBackgroundColor(mGifts.get(i).selected ? 0x66FDDB2E : Color.TRANSPARENT);
        }
    }

    public void setBalanceView(long balance) {
        if (mBalanceView != null) {
            // Before initGiftView there is no balance view, and the call does nothing.
            mBalanceView.setText(getContext().getString(R.string.live_gift_balance, balance));
        }
    }

    /**
     * No gift is picked any more.
     */
    public void clearGiftCheck() {
        for (GiftData gift : mGifts) {
            gift.selected = false;
        }
        refreshChecks();
    }

    /**
     * While a send is on its way the spinner shows and the button is off.
     */
    public void showProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(VISIBLE);
            // Disabling send while a send is pending keeps a second tap from calling doSendGift
            // until hideProgressBar.
            mSendButton.setEnabled(false);
        }
    }

    public void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(GONE);
            mSendButton.setEnabled(true);
        }
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void releaseResource() {
        // Dropping the listener stops later clicks from reaching the host; mGifts and their
        // selected flags are kept.
        mListener = null;
        if (mGiftRow != null) {
            mGiftRow.removeAllViews();
        }
        mGiftViews.clear();
    }

    private int dp(int dp) {
        // Converts dp to pixels for this display and truncates the result: dp(12) gives 24 px at
        // density 2.0 and 18 px at 1.5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
