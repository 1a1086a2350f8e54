package qsbk.app.live.model;

import java.io.Serializable;
import java.util.List;

/**
 * One role of a round (the side a bet goes on): what was bet on it and, once dealt, its result:
 * the dice of the round (dice game) or the role's cards (card game).
 */
public class GameRoleBetData implements Serializable {
    /** role id, 1 to 3 */
    public long id;
    /** diamonds bet on the role by everyone */
    public long t;
    /** place after the deal, 1 = won; 0 before the deal */
    public int rk;
    /** name of the role's hand (card game), e.g. "对子" */
    public String hn;
    /** the dice of the round (dice game) */
    public DiceGameResult dr;
    /** the role's cards (card game): suit * 13 + rank, rank 0 = "2" ... 12 = "A" */
    public List<Integer> pk;

    public long getRoleId() {
        return id;
    }

    public long getTotal() {
        return t;
    }

    public int getRank() {
        return rk;
    }

    public String getHandName() {
        return hn;
    }

    /**
     * The dealt result as the game reads it: DiceGameResult for the dice game, the card list for
     * the card game; null before the deal.
     */
    @SuppressWarnings("unchecked")
    public <T> T getGameResult() {
        return (T) (pk != null ? pk : dr);
    }
}
