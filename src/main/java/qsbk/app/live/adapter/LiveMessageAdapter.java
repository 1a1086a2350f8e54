/*
 * Turns each LiveMessage into one styled CharSequence through getText and shows it in the single
 * TextView of live_message_item. getText is public, so the same text can be built outside the
 * list. A message without a user is shown as its raw text; with a user, the name is coloured and
 * the rest depends on the type t.
 */
package qsbk.app.live.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import qsbk.app.live.R;
import qsbk.app.live.model.LiveMessage;

/**
 * The lines of a live room's messages: "name: text" for a chat, "name did this" for the others,
 * and the room's own notes (type 0).
 */
public class LiveMessageAdapter extends RecyclerView.Adapter<LiveMessageAdapter.Holder> {
    private final Context mContext;
    /**
     * Held by reference; the item count reads its size at each call.
     */
    private final List<LiveMessage> mItems;

    public LiveMessageAdapter(Context context, List<LiveMessage> items) {
        mContext = context;
        mItems = items;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.tv_live_message);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.live_message_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.text.setText(getText(mItems.get(position)));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public CharSequence getText(LiveMessage msg) {
        if (msg.u == null) {
            // No user means the text is returned unstyled; a null text shows as an empty line in a
            // TextView.
            return msg.m;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(msg.u.n == null ? "" : msg.u.n);
        // The span is set before anything is appended and covers only the name.
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the appended text uncoloured, and a null name gives a
        // zero-length span.
        sb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.live_room_name)), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        switch (msg.t) {
            case LiveMessage.TYPE_CHAT:
                // A name "Ann" with text "hi" reads "Ann: hi"; the enter, follow and share types
                // ignore m and append a fixed string after a space.
                sb.append(": ").append(msg.m);
                break;
            case LiveMessage.TYPE_ENTER:
                sb.append(' ').append(mContext.getString(R.string.live_room_enter));
                break;
            case LiveMessage.TYPE_FOLLOW:
                sb.append(' ').append(mContext.getString(R.string.live_room_follow_anchor));
                break;
            case LiveMessage.TYPE_SHARE:
                sb.append(' ').append(mContext.getString(R.string.live_room_share));
                break;
            default:
                // Other types append ": text" only when a text exists, so a bare name is shown
                // otherwise.
                if (msg.m != null) {
                    sb.append(": ").append(msg.m);
                }
                break;
        }
        return sb;
    }
}
