package qsbk.app.live.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A game message with the round's state: every role's bets (and results once dealt), the seconds
 * left for betting, the bet just taken and, once settled, the round's winning bets.
 */
public class BestBetMessage extends LiveGameMessage {
    /** the roles, in role order */
    public List<GameRoleBetData> rs;
    /** seconds left for betting when the message was sent */
    public long cd;
    /** the bet this message tells of (stage bet) */
    public GameBetInfo b;
    /** the winning bets, biggest win first (stage best bets) */
    public List<BestBetItem> bb;

    public List<GameRoleBetData> getGameRoleBetData() {
        if (rs == null) {
            rs = new ArrayList<>();
        }
        return rs;
    }

    public long getCountDownDuration() {
        return cd;
    }

    public GameBetInfo getBetInfo() {
        return b;
    }

    public List<BestBetItem> getBestBets() {
        if (bb == null) {
            bb = new ArrayList<>();
        }
        return bb;
    }
}
