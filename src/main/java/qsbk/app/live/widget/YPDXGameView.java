/*
 * Drives the animations of a three-role dice round on top of the shared GameView flow.
 * startGameAnimation resets the views and plays the full drop, shake and lift of the dice
 * container, then starts the tips animation. Each updateGameBet replays only the short lift. A
 * result reaches either showResultUI, which plays the full cup-reveal sequence, highlights the
 * winner 3 s later and schedules a restart, or updateGameContentWinner, which shows the result at
 * once. Cup, pan and dice transforms and visibility are shared between these paths, so resetView
 * and the end listeners restore them before the next round.
 */
package qsbk.app.live.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import qsbk.app.core.utils.ConfigManager;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.live.R;
import qsbk.app.live.model.BestBetMessage;
import qsbk.app.live.model.DiceGameResult;
import qsbk.app.live.model.GameBetInfo;
import qsbk.app.live.model.GameRoleBetData;
import qsbk.app.live.model.LiveGameMessage;

public class YPDXGameView extends GameView{
    /**
     * One bubble container per role; highlightWinner hides all three and then shows the one that
     * matches the winner.
     */
    private View flWinBubbleOne;
    private View flWinBubbleTwo;
    private View flWinBubbleThree;
    /**
     * Its image is switched at runtime between the second role's result drawable and the shunzi
     * drawable, depending on the result.
     */
    private ImageView ivWinBubbleTwo;
    /**
     * Container moved and scaled as a whole: it shrinks to 0.32 in the shake lift, and the full
     * reveal grows it back to 1.
     */
    private FrameLayout flDice;
    /**
     * Only its alpha is animated: it fades out with each lift, fades in on drop and reveal, and
     * highlightWinner clears it.
     */
    private View diceBg;
    private ImageView ivLight;
    private TextView tvDiceValue;
    //飞起的旗子
    private ImageView ivFlag;
    private ImageView ivFlagLeft;//顺子时使用的左侧旗子
    private ImageView ivFlagRight;
    //第一层图片，盖子倒扣的地方
    private ImageView ivDiceCupPan;
    //下面的盘子
    private ImageView ivDicePan;
    //第二层的盖子
    private ImageView ivDiceCup;
    //第三层的骰子
    private GameDiceView diceView;
    /**
     * Indexed by winnerId - 1 in showResultUI, so result id 1 uses the first drawable, id 2 the
     * second and id 3 the third.
     */
    private int[] flagResIds = new int[]{R.drawable.live_game_ypdx_flag_dada,R.drawable.live_game_ypdx_flag_baobao,R.drawable.live_game_ypdx_flag_xiaoxiao};


    public YPDXGameView(Context context) {
        super(context);
    }

    public YPDXGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YPDXGameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 飞旗的ImageView动画
     */
    private AnimatorSet getFlagAnimator(View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator hidden = ObjectAnimator.ofFloat(view, View.ALPHA, 0.f,0.f);
        hidden.setDuration(400);
        ObjectAnimator shown = ObjectAnimator.ofFloat(view, View.ALPHA, 1.f,1.f);
        shown.setDuration(1300);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, View.ALPHA, 1.f,0.f);
        fadeOut.setDuration(200);
        animatorSet.playSequentially(hidden,shown,fadeOut);
        return animatorSet;

    }

    /**
     * Every call returns the 320 ms lift: the view rises 65 dp, shrinks to 0.32 and the background
     * fades out. With first set, the lift runs last in a sequence that first drops the view in,
     * swings it, hops it and pauses. In that case the whole sequence lasts 200 + 660 + 160 + 80 +
     * 320 + 320 = 1740 ms.
     */
    private AnimatorSet getShakeAnimation(View view, boolean first) {
        AnimatorSet finalAnimatorSet;

        AnimatorSet liftAnimatorSet = new AnimatorSet();

        ObjectAnimator moveY = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, -DisplayUtils.dp2Px(65));
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 0.32f);
        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 0.32f);

        ObjectAnimator bgA = ObjectAnimator.ofFloat(diceBg, View.ALPHA, 1.f, 0.f);

        liftAnimatorSet.playTogether(moveY, scaleDownX, scaleDownY, bgA);
        liftAnimatorSet.setDuration(320);
        finalAnimatorSet = liftAnimatorSet;

        if (first) {
            AnimatorSet downAnimatorSet = new AnimatorSet();

            // Starts 200 dp below its resting place and falls into it while the background fades
            // back in.
            ObjectAnimator moveDown = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, DisplayUtils.dp2Px(200), 0);

            ObjectAnimator bgA2 = ObjectAnimator.ofFloat(diceBg, View.ALPHA, 0.f, 1.f);

            downAnimatorSet.playTogether(moveDown, bgA2);

            downAnimatorSet.setDuration(200);

            ObjectAnimator rotation1 = ObjectAnimator.ofFloat(view, View.ROTATION, 0, -20);
            ObjectAnimator rotation2 = ObjectAnimator.ofFloat(view, View.ROTATION, -20, 20);
            ObjectAnimator rotation3 = ObjectAnimator.ofFloat(view, View.ROTATION, 20, -20);
            ObjectAnimator rotation4 = ObjectAnimator.ofFloat(view, View.ROTATION, -20, 20);
            ObjectAnimator rotation5 = ObjectAnimator.ofFloat(view, View.ROTATION, 20, -20);

            ObjectAnimator rotation11 = ObjectAnimator.ofFloat(view, View.ROTATION, -20, 20);
            ObjectAnimator rotation22 = ObjectAnimator.ofFloat(view, View.ROTATION, 20, -20);
            ObjectAnimator rotation33 = ObjectAnimator.ofFloat(view, View.ROTATION, -20, 20);
            ObjectAnimator rotation44 = ObjectAnimator.ofFloat(view, View.ROTATION, 20, -20);
            ObjectAnimator rotation55 = ObjectAnimator.ofFloat(view, View.ROTATION, -20, 20);

            ObjectAnimator rotationReset = ObjectAnimator.ofFloat(view, View.ROTATION, 20, 0);

            AnimatorSet rotationAnimatorSet = new AnimatorSet();
            rotationAnimatorSet.playSequentially(rotation1, rotation2, rotation3, rotation4, rotation5, rotation11, rotation22, rotation33, rotation44, rotation55, rotationReset);
            // AnimatorSet.setDuration applies to every child, so each of the 11 swings takes 60
            // ms, for 660 ms of shaking.
            rotationAnimatorSet.setDuration(60);

            ObjectAnimator moveY1 = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, -DisplayUtils.dp2Px(20));
            moveY1.setDuration(160);
            ObjectAnimator moveY2 = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -DisplayUtils.dp2Px(20), 0);
            moveY2.setDuration(80);
            // Moves zero distance, so it acts as a 320 ms pause between the hop and the lift.
            ObjectAnimator moveY3 = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, 0);
            moveY3.setDuration(320);

            AnimatorSet fullShakeSet = new AnimatorSet();
            fullShakeSet.playSequentially(downAnimatorSet, rotationAnimatorSet, moveY1, moveY2, moveY3, liftAnimatorSet);

            finalAnimatorSet = fullShakeSet;
        }
        return finalAnimatorSet;
    }


    /**
     * Puts the views changed by showDiceValueAnimation back to their layout state so the next
     * round starts clean. It hides the bubbles, cup, pan and dice, and zeroes the dice scale and
     * offset and the cup's offset and rotation. The flDice transforms are left alone; the enlarge
     * step of the full reveal restores them.
     */
    private void resetView() {
        flWinBubbleOne.setVisibility(GONE);
        flWinBubbleTwo.setVisibility(GONE);
        flWinBubbleThree.setVisibility(GONE);

        ivDiceCup.setVisibility(GONE);
        ivDicePan.setVisibility(GONE);
        diceView.setVisibility(GONE);
        diceBg.setAlpha(0f);

        ViewCompat.setScaleX(diceView, 1f);
        ViewCompat.setScaleY(diceView, 1f);
        ViewCompat.setTranslationY(diceView, 0);
        ViewCompat.setTranslationX(ivDiceCup, 0);
        ViewCompat.setTranslationY(ivDiceCup, 0);
        ViewCompat.setRotation(ivDiceCup, 0);
        ViewCompat.setTranslationY(ivDicePan, 0);

    }

    /**
     * The lookups go through the inflated `view`, so they run after super.init.
     */
    @Override
    protected void init(AttributeSet attrs, int defStyleAttr) {
        super.init(attrs, defStyleAttr);
        flWinBubbleOne = view.findViewById(R.id.fl_win_bubble_1);
        flWinBubbleTwo = view.findViewById(R.id.fl_win_bubble_2);
        flWinBubbleThree = view.findViewById(R.id.fl_win_bubble_3);
        ivWinBubbleTwo = (ImageView) view.findViewById(R.id.iv_win_bubble_2);
        diceBg = view.findViewById(R.id.live_game_dice_bg);
        tvDiceValue = (TextView) view.findViewById(R.id.tv_dice_value);
        ivLight = (ImageView) view.findViewById(R.id.live_game_ypdx_light);

        ivFlag = (ImageView) view.findViewById(R.id.live_game_ypdx_flag);
        ivFlagLeft = (ImageView) view.findViewById(R.id.live_game_ypdx_flag_left);
        ivFlagRight = (ImageView) view.findViewById(R.id.live_game_ypdx_flag_right);

        ivDiceCupPan = (ImageView) view.findViewById(R.id.live_game_ypdx_cup_pan);
        ivDicePan = (ImageView) view.findViewById(R.id.live_game_ypdx_pan);
        ivDiceCup = (ImageView) view.findViewById(R.id.live_game_ypdx_cup);
        diceView = (GameDiceView) view.findViewById(R.id.live_game_ypdx_dice);
        flDice = (FrameLayout) view.findViewById(R.id.fl_dice);

        // Explain text comes from config under key "2"; when it is null or empty, "4-18" is shown
        // in the second bet label instead.
        String explainText=ConfigManager.instance().getGameExplainText("2");
        if (TextUtils.isEmpty(explainText)){
            explainText="4-18";
        }
        //初始化第二个游戏角色的文字
        betViewTwo.setText("顺宝x"+explainText);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_game_view_ypdx;
    }

    @Override
    protected void displayGameContent(View view) {

    }

    /**
     * resetView runs before super so the dice views are cleared before the base class restores its
     * initial state. Each bet role image is then zoomed up by 30 dp to 1.33 scale.
     */
    @Override
    protected void restoreGameInitAnim() {
        resetView();

        super.restoreGameInitAnim();
        zoomInBetRole(ivBetRoleOne, -DisplayUtils.dp2Px(30), 1.33f);
        zoomInBetRole(ivBetRoleTwo, -DisplayUtils.dp2Px(30), 1.33f);
        zoomInBetRole(ivBetRoleThree, -DisplayUtils.dp2Px(30), 1.33f);
    }

    /**
     * Compares roleId against each bet view's id in order; returns null when none matches.
     */
    @Override
    public String getRoleName(long roleId) {
        String roleName=null;
        if (roleId == betViewOne.getRoleId()) {
            roleName="哒哒";
        }else if (roleId == betViewTwo.getRoleId()) {
            roleName="顺宝";
        }else if (roleId == betViewThree.getRoleId()) {
            roleName="晓晓";
        }
        return roleName;
    }

    @Override
    protected void zoomOutImage() {
        // Each role image shifts 40 dp up and scales to 0.75; the name images are zoomed without a
        // callback.
        zoomOutRoleImage(ivRoleOne, -DisplayUtils.dp2Px(40), 0.75f);
        zoomOutRoleImage(ivRoleTwo, -DisplayUtils.dp2Px(40), 0.75f);
        zoomOutRoleImage(ivRoleThree, -DisplayUtils.dp2Px(40), 0.75f);

        zoomOutRoleNameImage(ivRoleOneName, betViewOne, null);
        zoomOutRoleNameImage(ivRoleTwoName, betViewTwo, null);
        zoomOutRoleNameImage(ivRoleThreeName, betViewThree, null);
    }

    @Override
    protected void showBetAnimation(View view) {
        // Fixed 46 dp upward offset for this layout's own bet animation.
        showBetAnimation(view, -DisplayUtils.dp2Px(46));
    }

    @Override
    protected void showOthersBetAnimation(GameBetInfo gameBetInfo, GameBetView view) {
        // Fixed 136 dp offset for other viewers' bet animation.
        showOthersBetAnimation(gameBetInfo, view, DisplayUtils.dp2Px(136));
    }

    @Override
    protected void showResultUI(BestBetMessage bestBetMessage) {
        // Only the first role's entry is read for the dice result, and only after isValidRolesData
        // accepts the list.
        List<GameRoleBetData> betDataList = bestBetMessage.getGameRoleBetData();
        if (isValidRolesData(betDataList)) {
            DiceGameResult diceGameResult = betDataList.get(0).getGameResult();
            if (diceGameResult != null) {
                final long winnerId = diceGameResult.getResult();
                final boolean isShunZi = diceGameResult.isShunZi();
                setDiceValue(diceGameResult, winnerId, isShunZi);
                // The full reveal takes 320 + 1900 + 400 = 2620 ms, so the 3000 ms delay
                // highlights the winner after it ends.
                showDiceValueAnimation(true, isShunZi);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        highlightWinner(winnerId, isShunZi);
                    }
                }, 3000);
                // Flags are set only for ids 1 to 3, which keeps the flagResIds index in range.
                // For a shunzi only the left flag image is replaced; the right flag keeps whatever
                // image it already has.
                if (winnerId <= 3 && winnerId > 0){
                    //顺子的话，使用左右不同的旗帜
                    if (isShunZi){
                            ivFlagLeft.setImageResource(flagResIds[(int)(winnerId-1)]);
                    }else{
                        ivFlag.setImageResource(flagResIds[(int)(winnerId-1)]);
                    }
                }
            }
        }

        // The restart comes 2 s before the countdown ends, clamped to 0–8 s. For example, a
        // countdown of 12 gives 10, which is capped to 8 (8000 ms), and a countdown of 1 gives -1,
        // which is raised to 0.
        long delay = bestBetMessage.getCountDownDuration() - 2;
        if (delay > 8) {
            delay = 8;
        }
        if (delay < 0)
            delay = 0;
        //重新开始游戏
        mHandler.removeCallbacks(mGameRestartRunnable);
        mHandler.postDelayed(mGameRestartRunnable, delay * 1000);
    }

    /**
     * 高亮获胜角色
     *
     * @param winnerId 获胜角色的ID
     */
    @Override
    protected void highlightWinner(long winnerId, boolean isShunZi) {
        // Clears the background first; the base highlight runs next, then the per-role bubbles are
        // updated.
        diceBg.setAlpha(0.f);

        super.highlightWinner(winnerId, isShunZi);

        flWinBubbleOne.setVisibility(GONE);
        flWinBubbleTwo.setVisibility(GONE);
        flWinBubbleThree.setVisibility(GONE);
        if (winnerId == betViewOne.getRoleId()) {
            flWinBubbleOne.setVisibility(VISIBLE);
        } else if (winnerId == betViewThree.getRoleId()) {
            flWinBubbleThree.setVisibility(VISIBLE);
        } else if (winnerId == betViewTwo.getRoleId()) {
            ivWinBubbleTwo.setImageResource(R.drawable.live_game_ypdx_result_baobao);
            flWinBubbleTwo.setVisibility(VISIBLE);
        }
        // Applied after the role check, so for a shunzi the second bubble shows the shunzi image.
        // If another role won, two bubbles are visible.
        if (isShunZi) {
            ivWinBubbleTwo.setImageResource(R.drawable.live_game_ypdx_result_shunzi);
            flWinBubbleTwo.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void startGameAnimation(LiveGameMessage gameMessage) {
        // The cast assumes every game message reaching this view is a BestBetMessage.
        BestBetMessage bestBetMessage = (BestBetMessage) gameMessage;
        initGameRoleBetData(bestBetMessage.getGameRoleBetData());
        // The round lasts 4 s less than the message countdown; a countdown of 20 gives 16.
        duration = bestBetMessage.getCountDownDuration() - 4;//游戏持续时间

        // Both resets run before the shake, so it starts from layout positions with every bubble
        // hidden.
        resetView();
        resetGameView();

        llInit.setVisibility(VISIBLE);
        llBet.setVisibility(INVISIBLE);

        showDiceShakeAnimation(true);
    }

    @Override
    protected void updateGameBet(BestBetMessage bestBetMessage) {
        super.updateGameBet(bestBetMessage);

        // Each bet update replays only the 320 ms lift, not the full shake.
        showDiceShakeAnimation(false);
    }

    @Override
    protected void updateGameContentWinner(List<GameRoleBetData> betDataList) {
        // Shows the result without the cup reveal and highlights at once, unlike showResultUI. It
        // reads betDataList.get(0) without the isValidRolesData check.
        DiceGameResult diceGameResult = betDataList.get(0).getGameResult();
        if (diceGameResult != null) {
            long winnerId = diceGameResult.getResult();
            boolean isShunZi = diceGameResult.isShunZi();
            setDiceValue(diceGameResult, winnerId, isShunZi);
            showDiceValueAnimation(false, isShunZi);
            highlightWinner(winnerId, isShunZi);
        }

        super.updateGameContentWinner(betDataList);
    }

    /**
     * Hands the dice list to the dice view. For winnerId 2 the label is fixed text; otherwise it
     * is the sum of the dice plus a suffix for a shunzi. For example, dice 1, 2, 3 as a shunzi
     * give "6点、顺子".
     */
    private void setDiceValue(DiceGameResult diceValue, long winnerId, boolean isShunZi) {
        List<Integer> diceList = diceValue.getResultGroup();
        diceView.setDiceValue(diceList);
        if (winnerId == 2L) {
            tvDiceValue.setText("豹子");
        } else {
            int sum = 0;
            for (int d : diceList) {
                sum += d;
            }

            String text = sum + "点";

            if (isShunZi)
                text += "、顺子";


            tvDiceValue.setText(text);
        }
    }

    /**
     * When the animation ends, the cup and pan are hidden and the single cup-pan image takes their
     * place. The tips animation starts only after the first, full shake.
     */
    private void showDiceShakeAnimation(final boolean first) {
        //启动杯子摇动动画
        AnimatorSet shakeAnimator = getShakeAnimation(flDice, first);
        shakeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ivDiceCupPan.setVisibility(VISIBLE);
                ivDiceCup.setVisibility(GONE);
                ivDicePan.setVisibility(GONE);

                if (first) {
                    //开始提示动画
                    startTipsAnim();
                }
            }
        });
        shakeAnimator.start();

        //显示杯子和盘子
        ivDiceCup.setVisibility(VISIBLE);
        ivDicePan.setVisibility(VISIBLE);
    }

    private void showDiceValueAnimation(boolean full, boolean isShunZi) {
        //骰子整体下移，缩小
        ObjectAnimator downTbLowerAni = ObjectAnimator.ofFloat(ivDicePan,View.TRANSLATION_Y, 0, DisplayUtils.dp2Px(200));
        ObjectAnimator downAni = ObjectAnimator.ofFloat(diceView, View.TRANSLATION_Y, 0, -DisplayUtils.dp2Px(110));
        ObjectAnimator sdXAni = ObjectAnimator.ofFloat(diceView, View.SCALE_X, 1f, 0.6f);
        ObjectAnimator sdYAni = ObjectAnimator.ofFloat(diceView, View.SCALE_Y, 1f, 0.6f);

        AnimatorSet downAndSmallerSet = new AnimatorSet();
        downAndSmallerSet.playTogether(downTbLowerAni,downAni, sdXAni, sdYAni);
        downAndSmallerSet.setDuration(400);

        ivDicePan.setVisibility(VISIBLE);
        diceView.setVisibility(VISIBLE);
        // In the short path, the end listener hides the pan and puts its offset back, since the
        // step moved it 200 dp down.
        if (!full) { // 不播放完整动画时直接显示结果
            downAndSmallerSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ivDicePan.setVisibility(GONE);
                    ViewCompat.setTranslationY(ivDicePan, 0);
                }
            });
            downAndSmallerSet.start();
        } else {
            // Reverses the shake lift: the container goes from -60 dp and 0.32 scale back to rest
            // over 320 ms, while the background fades in.
            ObjectAnimator downAni2 = ObjectAnimator.ofFloat(flDice,View.TRANSLATION_Y, -DisplayUtils.dp2Px(60), 0);
            ObjectAnimator upXAni2 = ObjectAnimator.ofFloat(flDice, View.SCALE_X, 0.32f, 1f);
            ObjectAnimator upYAni2 = ObjectAnimator.ofFloat(flDice, View.SCALE_Y, 0.32f, 1f);
            ObjectAnimator bgA2 = ObjectAnimator.ofFloat(diceBg, View.ALPHA, 0.f, 1.f);
            AnimatorSet enlargeSet = new AnimatorSet();
            enlargeSet.playTogether(downAni2,upXAni2, upYAni2, bgA2);
            enlargeSet.setDuration(320);

            ObjectAnimator backUpAni = ObjectAnimator.ofFloat(ivDiceCup,View.TRANSLATION_Y, 0, -DisplayUtils.dp2Px(60));
            ObjectAnimator backRotate = ObjectAnimator.ofFloat(ivDiceCup, View.ROTATION, 0, 40);
            ObjectAnimator slideRight = ObjectAnimator.ofFloat(ivDiceCup, View.TRANSLATION_X, 0, DisplayUtils.dp2Px(300));
            slideRight.setDuration(300);
            // Moves zero distance, so it only adds an 800 ms hold. That brings cupSet to 800 + 300
            // + 800 = 1900 ms, the same length as lightSet and the flag animators.
            ObjectAnimator panHold = ObjectAnimator.ofFloat(ivDicePan, View.TRANSLATION_X, 0, 0);
            AnimatorSet liftAndTiltSet = new AnimatorSet();
            liftAndTiltSet.playTogether(backUpAni, backRotate);
            liftAndTiltSet.setDuration(800);
            panHold.setDuration(800);
            // 杯子向上向右移动同时进行旋转,杯子从左到右变成盘子动画
            AnimatorSet cupSet = new AnimatorSet();
            cupSet.playSequentially(liftAndTiltSet, slideRight, panHold);

            // 800 ms in, 800 ms held and 300 ms out also add up to 1900 ms.
            ObjectAnimator lightIn = ObjectAnimator.ofFloat(ivLight, View.ALPHA, 0.f, 1.f);
            lightIn.setDuration(800);
            ObjectAnimator lightHold = ObjectAnimator.ofFloat(ivLight, View.ALPHA, 1.f, 1.f);
            lightHold.setDuration(800);
            ObjectAnimator lightOut = ObjectAnimator.ofFloat(ivLight, View.ALPHA, 1.f, 0.f);
            lightOut.setDuration(300);
            AnimatorSet lightSet = new AnimatorSet();
            lightSet.playSequentially(lightIn,lightHold,lightOut);

            AnimatorSet cupLightFlagSet = new AnimatorSet();
            if (isShunZi){
                cupLightFlagSet.playTogether(cupSet, lightSet,getFlagAnimator(ivFlagLeft),getFlagAnimator(ivFlagRight),getFlagAnimator(tvDiceValue));
            }else{
                cupLightFlagSet.playTogether(cupSet, lightSet,getFlagAnimator(ivFlag),getFlagAnimator(tvDiceValue));
            }

            // 杯子从左到右变成盘子，然后飞出“胜利旗子”和文字
            AnimatorSet resultSet = new AnimatorSet();
            // Order is enlarge (320 ms), then cup, light, flags and text in parallel (1900 ms),
            // then the shrink (400 ms). The end listener hides the cup and pan and zeroes their
            // offsets and rotation.
            resultSet.playSequentially(enlargeSet, cupLightFlagSet, downAndSmallerSet);
            resultSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ivDiceCup.setVisibility(GONE);
                    ivDicePan.setVisibility(GONE);
                    ViewCompat.setTranslationX(ivDiceCup, 0);
                    ViewCompat.setTranslationY(ivDiceCup, 0);
                    ViewCompat.setRotation(ivDiceCup, 0);
                    ViewCompat.setTranslationY(ivDicePan, 0);
                }
            });
            // The cup-pan image left by the shake is swapped for the separate cup so it can be
            // lifted away.
            ivDiceCup.setVisibility(VISIBLE);
            ivDiceCupPan.setVisibility(GONE);
            resultSet.start();
        }
    }

}
