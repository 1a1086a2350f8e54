/*
 * Drives live rooms whose games the local API server runs, checking what the screen shows against
 * the rounds that server records. openGame builds LivePullActivity from a video carrying only the
 * room id and waits for the bet places. Each test then clicks GameBetView places, has mServer.game
 * deal or start rounds, and reads the dealt rounds back through history(). Winners are compared as
 * 1-based role numbers against 0-based bet views. Bets and payouts are checked through the balance
 * the app's user provider holds, so the tests poll it with waitFor until the server's answer has
 * been applied.
 */
package qsbk.app.live.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.net.UrlConstants;
import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.core.utils.ConfigManager;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.live.R;
import qsbk.app.live.ui.LivePullActivity;
import qsbk.app.remix.ui.feed.HomeTestCase;

/**
 * The games of a live room: rounds that the API stand-in deals into the room (51002 plays dice,
 * 51003 cards), bets, results, best bets, the history and rule dialogs.
 */
public class GamesTest extends HomeTestCase {
    /**
     * Room ids the server maps to a game: the dice room's history lives under "ypdx", the card
     * room's under "hlnb".
     */
    private static final long DICE_ROOM = 51002;
    private static final long CARD_ROOM = 51003;

    /** Opens the room and waits for the game's first round, dealt by the server. */
    private LivePullActivity openGame(long roomId) {
        // Only room_id is set; the rest of the video stays at its defaults.
        CommonVideo live = new CommonVideo();
        live.room_id = roomId;
        LivePullActivity room = Robolectric.buildActivity(LivePullActivity.class,
                new Intent().putExtra(UserInfoProvider.EXTRA_VIDEO, live)).setup().get();
        // The bet views exist only after the room has inflated the game, so this waits with
        // waitFor, which also runs the main looper.
        waitFor(() -> room.findViewById(R.id.bet_view_1) != null);
        // the roles come forward, then their bet places show
        idle(4000);
        assertTrue(room.findViewById(R.id.bet_view_1).isShown());
        return room;
    }

    private static GameBetView bet(LivePullActivity room, int index) {
        // Index 0 to 2 picks the first to third bet place; any other index throws.
        return room.findViewById(new int[]{R.id.bet_view_1, R.id.bet_view_2, R.id.bet_view_3}[index]);
    }

    private static long balance() {
        // Reads the balance the app holds, not the server's, so it changes only after a bet's
        // answer has run on the main looper.
        return CoreManager.getInstance().getUserInfoProvider().getBalance();
    }

    private JSONArray history(String game, long roomId) throws Exception {
        // desc=true puts the newest round first, so index 0 is the round just dealt; no token is
        // sent.
        return new JSONObject(request("GET", "/v1/live/game/" + game + "/history", "roomid=" + roomId + "&desc=true", null))
                .getJSONArray("msg");
    }

    private static <T extends Dialog> T dialog(Class<T> type) {
        // Both checks are needed: an older dialog still counts as the latest until the new one is
        // shown.
        waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aDiceRoundTakesBetsShowsTheDiceAndPaysTheWinners() throws Exception {
        signInAs1001();
        LivePullActivity room = openGame(DICE_ROOM);
        for (int i = 0; i < 3; i++) {
            // The account starts at 500 diamonds; each loop costs 10, so before runs 500, 490, 480
            // and the balance ends at 470.
            long before = i == 0 ? 500 : balance();
            bet(room, i).performClick();
            waitFor(() -> balance() == before - 10);
            assertEquals("我 10", ((TextView) bet(room, i).findViewById(R.id.tv_bet_mine)).getText().toString());
        }
        // The third place's total reaching 10 shows the last bet has come back through the room's
        // totals.
        waitFor(() -> "10".equals(((TextView) bet(room, 2).findViewById(R.id.tv_bet_total)).getText().toString()));

        mServer.game.deal(DICE_ROOM);
        TextView value = room.findViewById(R.id.tv_dice_value);
        waitFor(() -> value.getText().length() > 0);
        JSONObject dealt = history("ypdx", DICE_ROOM).getJSONObject(0);
        JSONArray dice = dealt.getJSONArray("d");
        int sum = dice.getInt(0) + dice.getInt(1) + dice.getInt(2);
        int winner = dealt.getInt("w");
        // A winner of 2 shows a fixed label; otherwise the dice sum, with a suffix when "s" is
        // true. For dice 1, 2, 3 with s true and w 1, the expected text is "6点、顺子".
        assertEquals(winner == 2 ? "豹子" : sum + "点" + (dealt.getBoolean("s") ? "、顺子" : ""), value.getText().toString());

        idle(3000);
        // w is 1-based, the bet views 0-based.
        assertTrue(bet(room, winner - 1).isSelected());
        // one of three roles always wins: the bettor is among the best bets, paid back
        BestBetDialog best = dialog(BestBetDialog.class);
        RecyclerView list = best.findViewById(R.id.recyclerview);
        layout(list);
        View row = list.getChildAt(0);
        assertEquals("小鹿同学", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        String win = ((TextView) row.findViewById(R.id.tv_win)).getText().toString();
        // The payout is the number after the marker character, so a row ending in that character
        // and 30 gives paid = 30.
        long paid = Long.parseLong(win.substring(win.indexOf('赢') + 1));
        // 470 is 500 less three bets of 10; the payout is added on top.
        waitFor(() -> balance() == 470 + paid);
    }

    @Test
    public void aCardRoundShowsEachRolesHandAndTheWinner() throws Exception {
        // No sign-in: the round is only watched.
        LivePullActivity room = openGame(CARD_ROOM);
        mServer.game.deal(CARD_ROOM);
        waitFor(() -> bet(room, 0).findViewById(R.id.tv_bet_result).getVisibility() == View.VISIBLE);
        idle(6000);
        // Card history entries are the winner numbers themselves, read with getInt rather than as
        // objects.
        int winner = history("hlnb", CARD_ROOM).getInt(0);
        PokerGroup[] groups = {room.findViewById(R.id.poker_group_1), room.findViewById(R.id.poker_group_2),
                room.findViewById(R.id.poker_group_3)};
        for (int i = 0; i < 3; i++) {
            // Only the winner's bet place is selected; the other two must not be.
            assertEquals(i + 1 == winner, bet(room, i).isSelected());
            // The third child of each hand is a TextView holding at least two characters.
            assertTrue(((TextView) groups[i].getChildAt(2)).getText().length() >= 2);
            assertNotEquals("", ((TextView) bet(room, i).findViewById(R.id.tv_bet_result)).getText().toString());
        }
    }

    @Test
    public void aBetNeedsLoginThenDiamonds() throws Exception {
        LivePullActivity room = openGame(CARD_ROOM);
        bet(room, 0).performClick();
        // Signed out, the click opens the login activity instead of placing a bet.
        assertEquals("qsbk.app.remix.ui.login.LoginDialogActivity", shadowOf(room).getNextStartedActivity().getComponent().getClassName());

        signInAs1006();
        // This account cannot afford the bet, so the click ends in the balance toast.
        bet(room, 0).performClick();
        waitFor(() -> "钻石余额不足".equals(ShadowToast.getTextOfLatestToast()));
        mServer.game.deal(CARD_ROOM);
        waitFor(() -> bet(room, 0).findViewById(R.id.tv_bet_result).getVisibility() == View.VISIBLE);
        // The refused bet leaves the place's total at 0.
        assertEquals("0", ((TextView) bet(room, 0).findViewById(R.id.tv_bet_total)).getText().toString());
    }

    @Test
    public void theHistoryListsPastRoundsNewestFirst() throws Exception {
        LivePullActivity room = openGame(DICE_ROOM);
        mServer.game.deal(DICE_ROOM);
        // startRound between the two deals gives two separate rounds in the history.
        mServer.game.startRound(DICE_ROOM);
        mServer.game.deal(DICE_ROOM);
        JSONArray past = history("ypdx", DICE_ROOM);

        room.findViewById(R.id.iv_game_history).performClick();
        GameHistoryDialog dialog = dialog(GameHistoryDialog.class);
        RecyclerView list = dialog.findViewById(R.id.recyclerview);
        // The list holds exactly the two dealt rounds.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        layout(list);
        for (int i = 0; i < 2; i++) {
            String[] roles = {"哒哒", "顺宝", "晓晓"};
            // Row i pairs with history entry i, both newest first; w - 1 picks the role's name.
            assertEquals(roles[past.getJSONObject(i).getInt("w") - 1],
                    ((TextView) list.getChildAt(i).findViewById(R.id.tv_winner)).getText().toString());
        }
    }

    @Test
    public void aFailedHistoryLoadOffersARetry() throws Exception {
        LivePullActivity room = openGame(DICE_ROOM);
        // Port 1 refuses connections, so the history load fails and the empty view becomes a
        // clickable retry.
        UrlConstants.setLiveDomain("http://127.0.0.1:1");
        room.findViewById(R.id.iv_game_history).performClick();
        GameHistoryDialog dialog = dialog(GameHistoryDialog.class);
        View empty = dialog.findViewById(R.id.game_history_empty);
        waitFor(() -> empty.isClickable());

        // The real domain is back before the retry, so it succeeds; with no round dealt, the empty
        // text shows.
        UrlConstants.setLiveDomain(mServer.getUrl());
        empty.performClick();
        waitFor(() -> findByText(empty, "还没有开奖记录") != null);
    }

    @Test
    public void theRulesShowTheServersOdds() {
        // The config must be saved before the room opens; the key "2" is the second role, shown on
        // bet index 1 as its name, "x" and the odds.
        ConfigManager.instance().saveConfig("{\"game_explain\":{\"2\":\"5-16\"}}");
        LivePullActivity room = openGame(DICE_ROOM);
        assertEquals("顺宝x5-16", ((TextView) bet(room, 1).findViewById(R.id.tv_bet_label)).getText().toString());
        room.findViewById(R.id.iv_game_rule).performClick();
        GameRuleDialog dialog = dialog(GameRuleDialog.class);
        assertTrue(((TextView) dialog.findViewById(R.id.game_help_rule)).getText().toString().contains("押中得5-16倍"));
        // The rule dialog stays open on touches outside it.
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
    }
}
