/*
 * Binds comments into rows showing avatar, author name, text and post time. Names are coloured by
 * who wrote them: the owner whose id is given to the constructor, the signed-in user, or anyone
 * else. A reply starts with a prefix and the replied-to name in that person's colour, and the
 * comment text follows. Reward comments get their own text colour. Row taps and long presses
 * report the row's current position to a listener that must be set before rows bind.
 */
package qsbk.app.remix.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import qsbk.app.core.utils.TimeUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Comment;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppUtils;
import qsbk.app.remix.util.TextFormatter;

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<Comment> mComments = new ArrayList<>();
    private OnCommentItemClickListener mOnItemClickListener;
    /**
     * Id of the content owner; a comment by this id gets the owner colour.
     */
    private long mOwnerId = 0;

    public CommentAdapter(Context context, long owner, ArrayList<Comment> comments) {
        this.context = context;
        mOwnerId = owner;
        mComments = comments;
    }

    /**
     * The owner check comes first, so when the signed-in user is also the owner the owner colour
     * wins.
     */
    private int getColor(long id) {
        return mOwnerId == id ? Color.parseColor("#fcbc0e") :
                isSelf(id) ? Color.parseColor("#569aff") : context.getResources().getColor(R.color.white);
    }

    private boolean isSelf(long id) {
        return AccountManager.getInstance().getUserId() == id;
    }

    public static class CommentViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView mAvatar;
        public TextView mNameTV;
        public TextView mCommentTV;
        public TextView mTimeTV;

        public CommentViewHolder(View itemView) {
            super(itemView);
            mAvatar = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
            mNameTV = (TextView) itemView.findViewById(R.id.live_name);
            mCommentTV = (TextView) itemView.findViewById(R.id.comment);
            mTimeTV = (TextView) itemView.findViewById(R.id.time);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.item_comment,
                parent, false);
        return new CommentViewHolder(view);

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final Comment comment = mComments.get(position);
        CommentViewHolder viewHolder = (CommentViewHolder) holder;
        // A comment with zero id, zero time and empty content is left unbound, keeping whatever
        // the recycled row showed before.
        if (!(comment.id == 0 && comment.created_at == 0 && TextUtils.isEmpty(comment.content))) {
            String headUrl = comment.author.headurl;
            AppUtils.loadAvatar(viewHolder.mAvatar, headUrl);
            viewHolder.mNameTV.setText(comment.author.name);
            viewHolder.mNameTV.setTextColor(getColor(comment.author.id));
            if ("reward".equals(comment.type)) {
                viewHolder.mCommentTV.setTextColor(context.getResources().getColor(R.color.color_FFC400));
            } else {
                viewHolder.mCommentTV.setTextColor(context.getResources().getColor(R.color.transparent_60_percent_white));
            }
            // Cleared first because the reply branch appends, and a recycled row would otherwise
            // keep its old text.
            viewHolder.mCommentTV.setText("");
            if (comment.reply_to != null && !TextUtils.isEmpty(comment.reply_to.name)) {
                String replyto = AppController.getAppContext().getString(R.string.comment_reply_to);
                String str = replyto + comment.reply_to.name + ": ";
                SpannableString spannableString = new SpannableString(str);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(getColor(comment.reply_to.id));
                // Only the name is coloured: with a 4-character prefix and name "Tom", the span
                // covers indices 4 to 7, leaving the prefix and ": " in the default colour.
                int start = replyto.length();
                int end = start + comment.reply_to.name.length();
                spannableString.setSpan(colorSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                viewHolder.mCommentTV.append(spannableString);
                viewHolder.mCommentTV.append(TextFormatter.getText(comment.content, viewHolder.mCommentTV.getTextSize()));
            } else {
                viewHolder.mCommentTV.setText(TextFormatter.getText(comment.content, viewHolder.mCommentTV.getTextSize()));
            }
            viewHolder.mTimeTV.setText(TimeUtils.getTimePostStr(comment.created_at));
            viewHolder.mAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.toUserPage((Activity) context, comment.author);
                }
            });
            // Listeners are attached only when a listener exists at bind time; setting one later
            // affects only rows bound after that.
            if(mOnItemClickListener != null) {
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, so it matches the row even after
                        // items above it were added or removed.
                        int pos = viewHolder.getLayoutPosition();
                        mOnItemClickListener.onItemClick(viewHolder.itemView, pos);
                    }
                });

                viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int pos = viewHolder.getLayoutPosition();
                        mOnItemClickListener.onItemLongClick(viewHolder.itemView, pos);
                        // Returning true consumes the long press, so no ordinary click follows it.
                        return true;
                    }
                });
            }

        }
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions, so they do not follow a comment when the list shifts.
        return i;
    }

    @Override
    public int getItemCount() {
        return mComments.size();

    }

    public void setOnItemClickListener(OnCommentItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public interface OnCommentItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }
}
