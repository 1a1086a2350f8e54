package qsbk.app.live.model;

/**
 * One past round of the dice game: its dice and winning role.
 */
public class GameHistoryRecord extends DiceGameResult {
    /** round id */
    public long id;
}
