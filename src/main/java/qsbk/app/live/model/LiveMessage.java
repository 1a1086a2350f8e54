package qsbk.app.live.model;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.utils.CoreManager;

/**
 * A message of a live room, as the rooms' message service carries it: plain JSON fields. Types
 * with more fields than these read them from {@link #json}.
 */
public class LiveMessage {
    public static final int TYPE_CHAT = 1;
    public static final int TYPE_ENTER = 2;
    public static final int TYPE_LEAVE = 3;
    public static final int TYPE_FOLLOW = 4;
    public static final int TYPE_LOVE = 5;
    public static final int TYPE_SHARE = 7;
    public static final int TYPE_LIVE_END = 9;
    /** A gift sent in the room: "g" the gift, "c" how many, "m" the text ("$" = the gift's name). */
    public static final int TYPE_GIFT = 10;
    /** "u" went up to level u.l. */
    public static final int TYPE_LEVEL_UP = 11;
    /** "u" hands out a red envelope. */
    public static final int TYPE_RED_ENVELOPE = 12;
    /** a live game's message (LiveGameMessage) */
    public static final int TYPE_GAME = 20;

    /** place in the room's stream, set by the service */
    public long id;
    /** room id */
    public long r;
    /** type */
    public int t;
    /** sender (the service fills it in), absent for the server's own messages */
    public LiveUser u;
    /** text */
    public String m;
    /** audience count (enter, leave); how many (love, gift) */
    public long c;

    /** The whole message as it came. */
    public transient JSONObject json;

    public LiveMessage() {
    }

    public LiveMessage(int type, String text) {
        t = type;
        m = text;
    }

    public static LiveMessage parse(String text) {
        LiveMessage msg = CoreManager.fromJson(text, LiveMessage.class);
        if (msg != null) {
            try {
                msg.json = new JSONObject(text);
            } catch (JSONException e) {
                msg.json = new JSONObject();
            }
        }
        return msg;
    }

    public String toJson() {
        return CoreManager.getGson().toJson(this);
    }
}
