// Stand-in for the live broadcasting SDK (camera, encoder, upload): see the class comment.
package livesdk;

import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for the live broadcasting SDK (camera, encoder, upload to the streaming server). It
 * sends nothing: its preview stays dark. Started on the push address that the API stand-in
 * (apiserver.LiveApi) gave the live, it asks that address whether the server has the stream, as
 * the player stand-in does, and reports pushing (STATE_PLAYING), or error when the server doesn't
 * answer or has no such stream. States are reported on the main thread.
 */
public class LivePusher extends LivePlayer {
    /** preview: the view the camera picture would be shown on. */
    public LivePusher(View preview) {
        super(preview);
        preview.setBackgroundColor(Color.DKGRAY);
    }

    public void start(String pushUrl) {
        play(pushUrl);
    }

    @Override
    protected int stateOf(int probed) {
        return probed == STATE_ENDED ? STATE_ERROR : probed;
    }
}
