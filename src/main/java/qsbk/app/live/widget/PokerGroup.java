/*
 * Shows three cards as text views: reset puts every card back to its back drawing and hides the
 * group, startPokeGroupAnim slides and fades the backs in, and loadPokers turns them face up with
 * a suit symbol and rank taken from each card number. The constructor ends in reset, so a new
 * group starts hidden. cancelPokeGroupAnim sets translation and alpha back, so a deal cut short
 * leaves the group in its place.
 */
package qsbk.app.live.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.live.R;

/**
 * The three cards of a role in the card game: backs while dealt, faces once the role is shown.
 */
public class PokerGroup extends LinearLayout {
    private static final int CARD_COUNT = 3;
    /**
     * The rank index is card % 13, so index 0 shows "2" and index 12 shows "A".
     */
    private static final String[] RANKS = new String[]{"2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A"};
    /**
     * The suit index is (card / 13) % 4; odd indices 1 and 3 are drawn red, even indices black.
     */
    private static final String[] SUITS = new String[]{"\u2660", "\u2665", "\u2663", "\u2666"};

    private final TextView[] mCards = new TextView[CARD_COUNT];
    private AnimatorSet mDealAnimator;

    public PokerGroup(Context context) {
        this(context, null);
    }

    public PokerGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int width = DisplayUtils.dp2Px(26);
        int height = DisplayUtils.dp2Px(30);
        for (int i = 0; i < CARD_COUNT; i++) {
            TextView card = new TextView(context);
            card.setGravity(Gravity.CENTER);
            card.setTextSize(9);
            LayoutParams params = new LayoutParams(width, height);
            // Only the second and third cards get a gap, so the row has no margin at its left
            // edge.
            params.leftMargin = i == 0 ? 0 : DisplayUtils.dp2Px(2);
            addView(card, params);
            mCards[i] = card;
        }
        reset();
    }

    /**
     * Slides the dealt backs in from the left.
     */
    public void startPokeGroupAnim() {
        // A deal already running is cancelled first, so two animator sets never drive translation
        // and alpha at once.
        cancelPokeGroupAnim();
        setVisibility(VISIBLE);
        // Starts 120 dp to the left of its laid-out place and ends there.
        ObjectAnimator move = ObjectAnimator.ofFloat(this, View.TRANSLATION_X, -DisplayUtils.dp2Px(120), 0);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(this, View.ALPHA, 0f, 1f);
        mDealAnimator = new AnimatorSet();
        mDealAnimator.playTogether(move, alpha);
        mDealAnimator.setDuration(400);
        mDealAnimator.start();
    }

    public void cancelPokeGroupAnim() {
        if (mDealAnimator != null) {
            mDealAnimator.cancel();
            mDealAnimator = null;
        }
        // Cancelling leaves the view wherever the animator stopped, so position and opacity are
        // set back by hand.
        setTranslationX(0);
        setAlpha(1f);
    }

    /**
     * Shows the backs again, hidden until dealt.
     */
    public void reset() {
        for (TextView card : mCards) {
            card.setBackgroundResource(R.drawable.live_game_poker_back);
            card.setText(null);
        }
        setVisibility(INVISIBLE);
    }

    /**
     * Turns the cards over: each is suit * 13 + rank.
     */
    public void loadPokers(List<Integer> pokers) {
        if (pokers == null) {
            return;
        }
        setVisibility(VISIBLE);
        setScaleX(1f);
        setScaleY(1f);
        // Numbers past the third are ignored, and a shorter list leaves the remaining cards as
        // they were, backs after a reset.
        for (int i = 0; i < CARD_COUNT && i < pokers.size(); i++) {
            int poker = pokers.get(i);
            // Example: card 27 gives suit (27 / 13) % 4 = 2 and rank 27 % 13 = 1, shown in black
            // as the suit at index 2 followed by "3".
            int suit = (poker / RANKS.length) % SUITS.length;
            TextView card = mCards[i];
            card.setBackgroundResource(R.drawable.live_game_poker_front);
            card.setTextColor(suit % 2 == 1 ? Color.RED : Color.BLACK);
            card.setText(SUITS[suit] + RANKS[poker % RANKS.length]);
        }
    }
}
