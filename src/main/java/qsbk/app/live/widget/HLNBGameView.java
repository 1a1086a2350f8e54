/*
 * Drives a three-role poker game panel on top of the shared GameView base, pairing each of the
 * three bet views with one PokerGroup by matching role ids. When results arrive, showResultUI
 * reveals one role every two seconds, highlights the winner at six seconds and schedules the
 * restart runnable. Reset and init hooks call the base class first, then cancel, restore or clear
 * the three poker groups. The animation hooks scale role images and poker groups in step with the
 * base class's role and name animations.
 */
package qsbk.app.live.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Collections;
import java.util.List;

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.live.R;
import qsbk.app.live.model.BestBetMessage;
import qsbk.app.live.model.GameRoleBetData;

public class HLNBGameView extends GameView {

    private PokerGroup betPokerGroup1;
    private PokerGroup betPokerGroup2;
    private PokerGroup betPokerGroup3;

    public HLNBGameView(Context context) {
        super(context);
    }

    public HLNBGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HLNBGameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Maps a role id to its poker group by comparing it with the ids held by the three bet views
     * in order; returns null when none matches, so every caller checks for null.
     */
    private PokerGroup getRolePokerGroup(long roleId) {
        PokerGroup result = null;
        if (roleId == betViewOne.getRoleId())
            result = betPokerGroup1;
        else if (roleId == betViewTwo.getRoleId())
            result = betPokerGroup2;
        else if (roleId == betViewThree.getRoleId())
            result = betPokerGroup3;

        return result;
    }

    @Override
    public String getRoleName(long roleId) {
        String roleName = null;

        // Each bet view slot gets a fixed name string, and null is returned for an unknown role
        // id.
        if (roleId == betViewOne.getRoleId())
            roleName = "\u70ed\u70ed";
        else if (roleId == betViewTwo.getRoleId())
            roleName = "\u732b\u732b";
        else if (roleId == betViewThree.getRoleId())
            roleName = "\u5b9d\u5b9d";

        return roleName;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_game_view_hlnb;
    }

    @Override
    protected void init(AttributeSet attrs, int defStyleAttr) {
        super.init(attrs, defStyleAttr);

        // The three groups must be looked up after super.init, which sets up the view these
        // lookups read from.
        betPokerGroup1 = (PokerGroup) view.findViewById(R.id.poker_group_1);
        betPokerGroup2 = (PokerGroup) view.findViewById(R.id.poker_group_2);
        betPokerGroup3 = (PokerGroup) view.findViewById(R.id.poker_group_3);
    }

    @Override
    protected void displayGameContent(View view) {
        PokerGroup pokerGroup = (PokerGroup) view;
        leftInPokeGroup(pokerGroup);
    }

    private void leftInPokeGroup(PokerGroup pokerGroup) {
        if (pokerGroup != null) {
            pokerGroup.startPokeGroupAnim();
        }
    }

    @Override
    protected void resetGameView() {
        super.resetGameView();
        restoreImage(betPokerGroup1);
        restoreImage(betPokerGroup2);
        restoreImage(betPokerGroup3);

        // Running deal animations are cancelled as well as the images restored, so a new round
        // does not inherit a half-played animation.
        betPokerGroup1.cancelPokeGroupAnim();
        betPokerGroup2.cancelPokeGroupAnim();
        betPokerGroup3.cancelPokeGroupAnim();
    }

    @Override
    protected void initGameRoleBetData(List<GameRoleBetData> gameRoleBetData) {
        super.initGameRoleBetData(gameRoleBetData);

        betPokerGroup1.reset();
        betPokerGroup2.reset();
        betPokerGroup3.reset();
    }

    @Override
    protected void restoreGameInitAnim() {
        super.restoreGameInitAnim();

        // Role images use horizontal offsets of -50dp, 0 and +50dp with factor 1.31, while the
        // poker groups shrink away.
        zoomInBetRole(ivBetRoleOne, -DisplayUtils.dp2Px(50), 1.31f);
        zoomInBetRole(ivBetRoleTwo, 0, 1.31f);
        zoomInBetRole(ivBetRoleThree, DisplayUtils.dp2Px(50), 1.31f);

        zoomOutPokergroup(betPokerGroup1);
        zoomOutPokergroup(betPokerGroup2);
        zoomOutPokergroup(betPokerGroup3);
    }

    private void zoomOutPokergroup(PokerGroup view) {
        // Scales both axes from 1 to 0 together over 320 ms, leaving the group invisible but still
        // laid out.
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f ,0f);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 0f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnim, scaleYAnim);
        animatorSet.setDuration(320);
        animatorSet.start();
    }

    @Override
    protected void zoomOutImage() {
        // Uses the same ±50dp offsets as restoreGameInitAnim but with factor 0.76, and hands each
        // name image its matching bet view and poker group.
        zoomOutRoleImage(ivRoleOne, -DisplayUtils.dp2Px(50), 0.76f);
        zoomOutRoleImage(ivRoleTwo, 0, 0.76f);
        zoomOutRoleImage(ivRoleThree, DisplayUtils.dp2Px(50), 0.76f);

        zoomOutRoleNameImage(ivRoleOneName, betViewOne, betPokerGroup1);
        zoomOutRoleNameImage(ivRoleTwoName, betViewTwo, betPokerGroup2);
        zoomOutRoleNameImage(ivRoleThreeName, betViewThree, betPokerGroup3);
    }

    @Override
    protected void showResultUI(BestBetMessage bestBetMessage) {
        List<GameRoleBetData> gameRoleBetData = bestBetMessage.getGameRoleBetData();

        if (isValidRolesData(gameRoleBetData)) {
            Collections.sort(gameRoleBetData, mGameResultComparator);//游戏结果
            // The winner object is captured here, before the re-sort below reorders the same list,
            // so it still refers to the top-ranked role.
            GameRoleBetData role = gameRoleBetData.get(0);//获取获胜角色

            Collections.sort(gameRoleBetData, mGameRoleComparator);
            // Role i is revealed at i × 2000 ms, so three roles appear at 0, 2 and 4 seconds,
            // before the winner highlight at 6 seconds.
            for (int i = 0; i < gameRoleBetData.size(); i++) {
                final GameRoleBetData roleData = gameRoleBetData.get(i);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GameBetView view = getRoleBetView(roleData.getRoleId());
                        if (view != null)
                            view.loadData(roleData);

                        PokerGroup pokerGroup = getRolePokerGroup(roleData.getRoleId());
                        if (pokerGroup != null)
                            pokerGroup.loadPokers(roleData.getGameResult());
                    }
                }, i * 2000);
            }

            final GameRoleBetData winnerData = role;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    highlightWinner(winnerData.getRoleId());
                }
            }, 6000);
        }

        // Delay in seconds is the countdown minus 2, clamped to 0..11. For example, a countdown of
        // 20 gives 18 and is capped to 11, or 11000 ms, while 1 gives -1 and becomes 0.
        long restartDelay = bestBetMessage.getCountDownDuration() - 2;
        if (restartDelay > 5 + 6)
            restartDelay = 5 + 6;
        if (restartDelay < 0)
            restartDelay = 0;

        // Removing any pending restart first keeps repeated result messages from queuing more than
        // one restart.
        mHandler.removeCallbacks(mGameRestartRunnable);
        mHandler.postDelayed(mGameRestartRunnable, restartDelay * 1000);
    }

    @Override
    protected void updateGameContentWinner(List<GameRoleBetData> list) {
        super.updateGameContentWinner(list);
        // Loads every role's cards at once with no staggered delay, unlike showResultUI.
        for (int i = 0; i < list.size(); i++) {
            GameRoleBetData roleBetData = list.get(i);
            PokerGroup view = getRolePokerGroup(roleBetData.getRoleId());
            if (view != null) {
                view.loadPokers(roleBetData.getGameResult());
            }
        }

        //找出获胜的角色图片
        Collections.sort(list, mGameResultComparator);
        // The list passed in is sorted in place and must not be empty, since its first entry is
        // read as the winner.
        GameRoleBetData roleData = list.get(0);
        highlightWinner(roleData.getRoleId());
    }
}
