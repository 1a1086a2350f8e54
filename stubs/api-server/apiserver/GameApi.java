// Stand-in for the live rooms' game server: in a live whose "game_id" is 1 (cards, HLNB) or 2
// (dice, YPDX) it deals rounds while the room has viewers (random cards or dice), takes bets from
// the viewers' diamond balance (the server's balances, which gifts also debit), settles each round
// from the dealt result and pays the winners, keeps each room's past rounds (the history
// endpoints), and pushes the game messages (round start, bet, result, best bets) into the room.
// Tests play the clock with startRound/deal.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class GameApi {
    static final int ERR_BET_CLOSED = -601;
    static final int ERR_BALANCE = -602;
    /** The live message type of game messages (qsbk.app.live.model.LiveMessage.TYPE_GAME). */
    static final int TYPE_GAME = 20;
    static final int STAGE_START = 1;
    static final int STAGE_BET = 2;
    static final int STAGE_RESULT = 3;
    static final int STAGE_BEST_BET = 4;
    static final long GAME_HLNB = 1;
    static final long GAME_YPDX = 2;
    static final int ROLES = 3;
    static final int KEEP_HISTORY = 100;
    static final String[] HANDS = {"散牌", "对子", "顺子", "豹子"};

    /** Seconds of betting in a round, and of rest between rounds. */
    int mBetSeconds = 20;
    int mRestSeconds = 15;
    /** Seconds from the first viewer to the first round. */
    int mFirstDelay = 2;

    static class Bet {
        long uid;
        long role;
        long amount;
        /** what dealing pays back */
        long pay;
    }

    static class Round {
        long id;
        long gameId;
        boolean open;
        long betEnd;
        long[] totals = new long[ROLES];
        final List<Bet> bets = new ArrayList<>();
        JsonArray roles;
        JsonObject record;
    }

    final ApiServer s;
    final Map<Long, Round> mRounds = new HashMap<>();
    /** Past rounds by room and game, newest first. */
    final Map<String, List<JsonObject>> mHistory = new HashMap<>();
    final Map<Long, ScheduledFuture<?>> mTimers = new HashMap<>();
    final ScheduledExecutorService mClock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "game-clock");
        thread.setDaemon(true);
        return thread;
    });
    long mNextRound = 1;

    GameApi(ApiServer s) {
        this.s = s;
        s.route("POST", "/v1/live/game/bet", this::bet);
        s.route("GET", "/v1/live/game/hlnb/history", req -> history(req, GAME_HLNB));
        s.route("GET", "/v1/live/game/ypdx/history", req -> history(req, GAME_YPDX));
        s.route("GET", "/v1/live/balance", this::balance);
    }

    long gameOf(long roomId) {
        JsonObject live = s.live.streamByRoom(roomId);
        return live == null ? 0 : HomeApi.longField(live, "game_id");
    }

    boolean watched(long roomId) {
        return gameOf(roomId) != 0 && !s.live.room(roomId).viewers.isEmpty();
    }

    /** A viewer came in: a room with a game that isn't running one starts dealing soon. */
    void onEnter(long roomId) {
        synchronized (s) {
            if (gameOf(roomId) != 0 && !mRounds.containsKey(roomId) && !mTimers.containsKey(roomId)) {
                schedule(roomId, this::tick, mFirstDelay);
            }
        }
    }

    void schedule(long roomId, java.util.function.LongConsumer task, long seconds) {
        ScheduledFuture<?> old = mTimers.remove(roomId);
        if (old != null) {
            old.cancel(false);
        }
        mTimers.put(roomId, mClock.schedule(() -> {
            synchronized (s) {
                mTimers.remove(roomId);
                task.accept(roomId);
            }
        }, seconds, TimeUnit.SECONDS));
    }

    /** The clock: an open round is dealt, otherwise the next round starts while someone watches. */
    void tick(long roomId) {
        Round round = mRounds.get(roomId);
        if (round != null && round.open) {
            deal(roomId);
        } else if (watched(roomId)) {
            startRound(roomId);
        } else {
            mRounds.remove(roomId);
        }
    }

    /** Starts a round of the room's game now; betting closes after mBetSeconds. */
    public long startRound(long roomId) {
        synchronized (s) {
            Round round = new Round();
            round.id = mNextRound++;
            round.gameId = gameOf(roomId);
            round.open = true;
            round.betEnd = System.currentTimeMillis() + mBetSeconds * 1000L;
            mRounds.put(roomId, round);
            JsonObject msg = message(round, STAGE_START, mBetSeconds);
            msg.add("rs", totals(round));
            s.live.push(roomId, msg);
            schedule(roomId, this::tick, mBetSeconds);
            return round.id;
        }
    }

    /** Closes betting of the room's round now, deals, settles, and rests before the next. */
    public void deal(long roomId) {
        synchronized (s) {
            Round round = mRounds.get(roomId);
            if (round == null || !round.open) {
                return;
            }
            round.open = false;
            if (round.gameId == GAME_YPDX) {
                dealDice(round);
            } else {
                dealCards(round);
            }
            List<JsonObject> history = mHistory.computeIfAbsent(roomId + "/" + round.gameId, k -> new ArrayList<>());
            history.add(0, round.record);
            if (history.size() > KEEP_HISTORY) {
                history.remove(history.size() - 1);
            }
            JsonObject result = message(round, STAGE_RESULT, mRestSeconds);
            result.add("rs", round.roles);
            s.live.push(roomId, result);
            JsonObject best = message(round, STAGE_BEST_BET, mRestSeconds);
            best.add("bb", settle(round));
            s.live.push(roomId, best);
            schedule(roomId, this::tick, mRestSeconds);
        }
    }

    JsonObject message(Round round, int stage, long countdown) {
        JsonObject msg = new JsonObject();
        msg.addProperty("t", TYPE_GAME);
        msg.addProperty("g", round.gameId);
        msg.addProperty("gr", round.id);
        msg.addProperty("st", stage);
        msg.addProperty("cd", countdown);
        return msg;
    }

    JsonArray totals(Round round) {
        JsonArray roles = new JsonArray();
        for (int i = 0; i < ROLES; i++) {
            JsonObject role = new JsonObject();
            role.addProperty("id", i + 1);
            role.addProperty("t", round.totals[i]);
            roles.add(role);
        }
        return roles;
    }

    /** Big (11-17) role 1, a triple role 2, small (4-10) role 3; a straight also pays role 2. */
    void dealDice(Round round) {
        List<Integer> dice = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            dice.add(1 + s.mRandom.nextInt(6));
        }
        List<Integer> sorted = new ArrayList<>(dice);
        Collections.sort(sorted);
        boolean triple = sorted.get(0).equals(sorted.get(2));
        boolean straight = sorted.get(1) == sorted.get(0) + 1 && sorted.get(2) == sorted.get(1) + 1;
        int sum = sorted.get(0) + sorted.get(1) + sorted.get(2);
        long winner = triple ? 2 : (sum >= 11 ? 1 : 3);
        JsonObject dr = new JsonObject();
        dr.addProperty("w", winner);
        dr.addProperty("s", straight);
        JsonArray d = new JsonArray();
        for (int value : dice) {
            d.add(value);
        }
        dr.add("d", d);
        round.roles = totals(round);
        for (int i = 0; i < ROLES; i++) {
            JsonObject role = round.roles.get(i).getAsJsonObject();
            boolean won = i + 1 == winner || (straight && i + 1 == 2);
            role.addProperty("rk", i + 1 == winner ? 1 : (won ? 2 : 3));
            role.add("dr", dr.deepCopy());
        }
        round.record = dr.deepCopy();
        round.record.addProperty("id", round.id);
        for (Bet bet : round.bets) {
            long pay = 0;
            double[] odds = odds(GAME_YPDX, 4, 18);
            if (bet.role == winner) {
                pay = bet.role == 2 ? (long) (bet.amount * odds[1]) : bet.amount * 2;
            } else if (bet.role == 2 && straight) {
                pay = (long) (bet.amount * odds[0]);
            }
            bet.pay = pay;
        }
    }

    /** Three cards to each role; the best hand (triple, straight, pair, high card) wins. */
    void dealCards(Round round) {
        List<Integer> deck = new ArrayList<>();
        for (int i = 0; i < 52; i++) {
            deck.add(i);
        }
        Collections.shuffle(deck, s.mRandom);
        long[] scores = new long[ROLES];
        int[] hands = new int[ROLES];
        round.roles = totals(round);
        for (int i = 0; i < ROLES; i++) {
            List<Integer> cards = deck.subList(i * 3, i * 3 + 3);
            List<Integer> ranks = new ArrayList<>();
            int topSuit = 0;
            int top = -1;
            for (int card : cards) {
                ranks.add(card % 13);
                if (card % 13 > top || (card % 13 == top && card / 13 > topSuit)) {
                    top = card % 13;
                    topSuit = card / 13;
                }
            }
            Collections.sort(ranks, Collections.reverseOrder());
            boolean triple = ranks.get(0).equals(ranks.get(2));
            boolean straight = ranks.get(0) == ranks.get(1) + 1 && ranks.get(1) == ranks.get(2) + 1;
            boolean pair = !triple && (ranks.get(0).equals(ranks.get(1)) || ranks.get(1).equals(ranks.get(2)));
            hands[i] = triple ? 3 : (straight ? 2 : (pair ? 1 : 0));
            if (pair && !ranks.get(0).equals(ranks.get(1))) {
                ranks.add(0, ranks.remove(2));
            }
            scores[i] = ((((long) hands[i] * 13 + ranks.get(0)) * 13 + ranks.get(1)) * 13 + ranks.get(2)) * 4 + topSuit;
            JsonObject role = round.roles.get(i).getAsJsonObject();
            role.addProperty("hn", HANDS[hands[i]]);
            JsonArray pk = new JsonArray();
            for (int card : cards) {
                pk.add(card);
            }
            role.add("pk", pk);
        }
        int winner = 0;
        for (int i = 0; i < ROLES; i++) {
            int rank = 1;
            for (int j = 0; j < ROLES; j++) {
                if (scores[j] > scores[i]) {
                    rank++;
                }
            }
            round.roles.get(i).getAsJsonObject().addProperty("rk", rank);
            if (rank == 1) {
                winner = i;
            }
        }
        round.record = new JsonObject();
        round.record.addProperty("w", winner + 1);
        double[] odds = odds(GAME_HLNB, 2.5, 2.9);
        double times = odds[0] + (odds[1] - odds[0]) * hands[winner] / 3;
        for (Bet bet : round.bets) {
            bet.pay = bet.role == winner + 1 ? Math.round(bet.amount * times) : 0;
        }
    }

    /**
     * Pays the winners and lists them, biggest win first, with what they bet on winning roles.
     */
    JsonArray settle(Round round) {
        Map<Long, long[]> wins = new LinkedHashMap<>();
        for (Bet bet : round.bets) {
            if (bet.pay > 0) {
                long[] win = wins.computeIfAbsent(bet.uid, k -> new long[2]);
                win[0] += bet.amount;
                win[1] += bet.pay;
            }
        }
        List<Map.Entry<Long, long[]>> list = new ArrayList<>(wins.entrySet());
        list.sort((a, b) -> Long.compare(b.getValue()[1], a.getValue()[1]));
        JsonArray out = new JsonArray();
        for (Map.Entry<Long, long[]> entry : list) {
            long uid = entry.getKey();
            s.credit(uid, entry.getValue()[1]);
            JsonObject user = s.mUsers.get(uid);
            JsonObject item = new JsonObject();
            item.addProperty("u", uid);
            item.add("n", user.get("name"));
            item.add("av", user.get("headurl"));
            item.addProperty("a", entry.getValue()[0]);
            item.addProperty("w", entry.getValue()[1]);
            out.add(item);
        }
        return out;
    }

    /**
     * The odds the app shows (config "game_explain"): the card game's winner from high card to
     * triple ("2.5~2.9"), the dice game's second role on a straight and on a triple ("4-18").
     */
    double[] odds(long gameId, double low, double high) {
        JsonObject explain = s.mConfig.has("game_explain") ? s.mConfig.getAsJsonObject("game_explain") : new JsonObject();
        String[] parts = explain.has("" + gameId) ? explain.get("" + gameId).getAsString().split("[~-]") : new String[0];
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            return new double[]{low, high};
        }
    }

    /** A bet on a role of the room's open round, taken from the bettor's balance. */
    JsonObject bet(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = req.requireUser();
        long roomId = HomeApi.longParam(req, "roomid", 0);
        long role = HomeApi.longParam(req, "role", 0);
        long amount = HomeApi.longParam(req, "amount", 0);
        if (role < 1 || role > ROLES || amount <= 0) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "参数错误");
        }
        Round round = mRounds.get(roomId);
        if (round == null || !round.open || round.id != HomeApi.longParam(req, "round", 0)
                || round.gameId != HomeApi.longParam(req, "gameid", 0) || System.currentTimeMillis() > round.betEnd) {
            throw new ApiServer.ApiError(ERR_BET_CLOSED, "本局已停止下注");
        }
        if (!s.debit(uid, amount)) {
            throw new ApiServer.ApiError(ERR_BALANCE, "钻石余额不足");
        }
        Bet bet = new Bet();
        bet.uid = uid;
        bet.role = role;
        bet.amount = amount;
        round.bets.add(bet);
        round.totals[(int) role - 1] += amount;
        JsonObject msg = message(round, STAGE_BET, Math.max(0, (round.betEnd - System.currentTimeMillis()) / 1000));
        msg.add("rs", totals(round));
        JsonObject info = new JsonObject();
        info.addProperty("u", uid);
        info.add("n", s.mUsers.get(uid).get("name"));
        info.addProperty("r", role);
        info.addProperty("a", amount);
        msg.add("b", info);
        s.live.push(roomId, msg);
        JsonObject out = ApiServer.ok();
        out.addProperty("balance", s.balance(uid));
        return out;
    }

    /** The room's past rounds of a game: winners (cards) or dice records; newest first if desc. */
    JsonObject history(ApiServer.Req req, long gameId) throws ApiServer.ApiError {
        long roomId = HomeApi.longParam(req, "roomid", 0);
        int limit = (int) Math.max(1, Math.min(HomeApi.longParam(req, "limit", 20), KEEP_HISTORY));
        List<JsonObject> history = new ArrayList<>(mHistory.getOrDefault(roomId + "/" + gameId, Collections.emptyList()));
        if (!"true".equals(req.param("desc"))) {
            Collections.reverse(history);
        }
        JsonArray msg = new JsonArray();
        for (JsonObject record : history.subList(0, Math.min(limit, history.size()))) {
            if (gameId == GAME_HLNB) {
                msg.add(record.get("w"));
            } else {
                msg.add(record.deepCopy());
            }
        }
        JsonObject out = ApiServer.ok();
        out.add("msg", msg);
        return out;
    }

    JsonObject balance(ApiServer.Req req) throws ApiServer.ApiError {
        JsonObject out = ApiServer.ok();
        out.addProperty("balance", s.balance(req.requireUser()));
        return out;
    }
}
