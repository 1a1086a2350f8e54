package qsbk.app.live.model;

/**
 * A game message of a live room, in the short field names of the live messages: which game
 * (1 the card game HLNB, 2 the dice game YPDX), which round and what happened in it.
 */
public class LiveGameMessage extends LiveMessage {
    public static final int STAGE_START = 1;
    public static final int STAGE_BET = 2;
    public static final int STAGE_RESULT = 3;
    public static final int STAGE_BEST_BET = 4;

    /** game id */
    public long g;
    /** round id, one per dealt round of the room */
    public long gr;
    /** stage: round start, a bet taken, the result, the best bets of the settled round */
    public int st;

    public long getGameId() {
        return g;
    }

    public long getRoundId() {
        return gr;
    }

    public int getStage() {
        return st;
    }
}
