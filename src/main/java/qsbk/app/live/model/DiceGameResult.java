package qsbk.app.live.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The three dice of a dice-game round and the role they make win: 1 big (11 to 17), 2 a triple,
 * 3 small (4 to 10); a straight also pays the triple's role.
 */
public class DiceGameResult implements Serializable {
    /** winning role id */
    public long w;
    /** the dice are a straight */
    public boolean s;
    /** dice values, 1 to 6 */
    public List<Integer> d;

    public long getResult() {
        return w;
    }

    public boolean isShunZi() {
        return s;
    }

    public List<Integer> getResultGroup() {
        if (d == null) {
            d = new ArrayList<>();
        }
        return d;
    }
}
