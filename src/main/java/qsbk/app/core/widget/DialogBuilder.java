/*
 * Builds a dialog whose views are made in code in onCreate from values set by the chained setters.
 * Those setters must therefore run before the dialog is first shown; only the title can change
 * afterwards. The nested Builder holds the same values for a DialogFragment and creates the dialog
 * in build. It routes both buttons to its overridable callbacks, which by default dismiss the
 * fragment. The chosen item is tracked through radio ids offset by one and read back through
 * getSelectedIndex.
 */
package qsbk.app.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * A plain confirm dialog: title, message, optional single-choice items and up to two actions.
 */
public class DialogBuilder extends Dialog {
    private CharSequence mTitle;
    private CharSequence mMessage;
    private CharSequence mPositiveText;
    private CharSequence mNegativeText;
    private CharSequence[] mItems;
    /**
     * Index into mItems of the checked item; onCreate checks it, and the group listener keeps it
     * current.
     */
    private int mSelectedIndex;
    private View.OnClickListener mPositiveListener;
    private View.OnClickListener mNegativeListener;
    /**
     * Set in onCreate; until then setTitle only stores the text.
     */
    private TextView mTitleView;

    public DialogBuilder(Context context, int style) {
        super(context, style);
    }

    public DialogBuilder title(CharSequence title) {
        mTitle = title;
        return this;
    }

    public DialogBuilder message(CharSequence message) {
        mMessage = message;
        return this;
    }

    public DialogBuilder positiveAction(CharSequence text) {
        mPositiveText = text;
        return this;
    }

    public DialogBuilder negativeAction(CharSequence text) {
        mNegativeText = text;
        return this;
    }

    public DialogBuilder positiveActionClickListener(View.OnClickListener listener) {
        mPositiveListener = listener;
        return this;
    }

    public DialogBuilder negativeActionClickListener(View.OnClickListener listener) {
        mNegativeListener = listener;
        return this;
    }

    public DialogBuilder items(CharSequence[] items, int selectedIndex) {
        mItems = items;
        mSelectedIndex = selectedIndex;
        return this;
    }

    public DialogBuilder cancelable(boolean cancelable) {
        setCancelable(cancelable);
        return this;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        if (mTitleView != null) {
            mTitleView.setText(title);
            mTitleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since the window refuses feature requests once its
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getContext();
        int pad = dp(20);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // At density 2.625, pad is 53 px, so the bottom padding is 26.
        root.setPadding(pad, pad, pad, pad / 2);
        root.setBackgroundColor(0xFFFFFFFF);
        root.setMinimumWidth(dp(280));

        mTitleView = text(context, 18);
        root.addView(mTitleView);
        // Called now that mTitleView exists, so a title given before show appears, and an empty
        // one hides the view.
        setTitle(mTitle);
        TextView messageView = text(context, 15);
        messageView.setText(mMessage);
        messageView.setVisibility(TextUtils.isEmpty(mMessage) ? View.GONE : View.VISIBLE);
        root.addView(messageView);

        if (mItems != null && mItems.length > 0) {
            RadioGroup group = new RadioGroup(context);
            for (int i = 0; i < mItems.length; i++) {
                RadioButton button = new RadioButton(context);
                // Ids start at 1, so index i maps to id i + 1. With selectedIndex 2, the third
                // button (id 3) is checked.
                button.setId(i + 1);
                button.setText(mItems[i]);
                button.setTextColor(0xFF333333);
                group.addView(button);
            }
            group.check(mSelectedIndex + 1);
            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Converts back from id to index: checking the first button, id 1, stores 0.
                    mSelectedIndex = checkedId - 1;
                }
            });
            root.addView(group);
        }

        LinearLayout actions = new LinearLayout(context);
        actions.setGravity(Gravity.END);
        // The negative button goes in first so that, with end gravity, the positive button sits
        // rightmost.
        addAction(actions, mNegativeText, mNegativeListener);
        addAction(actions, mPositiveText, mPositiveListener);
        root.addView(actions);
        setContentView(root);
    }

    private void addAction(LinearLayout actions, CharSequence text, final View.OnClickListener listener) {
        // No text means no button, so a dialog with neither action text shows no buttons.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener the dialog stays open unless the listener dismisses it; without
                // one, the click only dismisses.
                if (listener != null) {
                    listener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });
        actions.addView(button);
    }

    private TextView text(Context context, int sp) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(0xFF333333);
        view.setPadding(0, 0, 0, dp(12));
        return view;
    }

    private int dp(int dp) {
        // Rounds to the nearest pixel: at density 2.625, dp(20) is 52.5 + 0.5, giving 53.
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Describes a dialog shown through {@link DialogFragment}; subclasses override the action callbacks.
     */
    public static class Builder {
        private final int mStyle;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private CharSequence mPositiveText;
        private CharSequence mNegativeText;
        private CharSequence[] mItems;
        private int mSelectedIndex;
        /**
         * The dialog made by the latest build call; null before build.
         */
        private DialogBuilder mDialog;

        public Builder(int style) {
            mStyle = style;
        }

        public Builder title(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder message(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder positiveAction(CharSequence text) {
            mPositiveText = text;
            return this;
        }

        public Builder negativeAction(CharSequence text) {
            mNegativeText = text;
            return this;
        }

        public Builder items(CharSequence[] items, int selectedIndex) {
            mItems = items;
            mSelectedIndex = selectedIndex;
            return this;
        }

        public int getSelectedIndex() {
            // Before build this is the index given to items; after build it is the live choice of
            // the built dialog.
            return mDialog != null ? mDialog.getSelectedIndex() : mSelectedIndex;
        }

        /**
         * The default just dismisses; dismissAllowingStateLoss also works after the fragment's
         * state is saved.
         */
        public void onPositiveActionClicked(DialogFragment fragment) {
            fragment.dismissAllowingStateLoss();
        }

        public void onNegativeActionClicked(DialogFragment fragment) {
            fragment.dismissAllowingStateLoss();
        }

        public Dialog build(Context context, final DialogFragment fragment) {
            // Each build makes a new dialog from the values set so far; Builder setters called
            // later only reach the next build.
            mDialog = new DialogBuilder(context, mStyle);
            // Both listeners are always set, so clicks never fall to the dialog's own dismiss and
            // go to the overridable callbacks instead.
            mDialog.title(mTitle).message(mMessage).items(mItems, mSelectedIndex)
                    .positiveAction(mPositiveText).negativeAction(mNegativeText)
                    .positiveActionClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onPositiveActionClicked(fragment);
                        }
                    })
                    .negativeActionClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onNegativeActionClicked(fragment);
                        }
                    });
            return mDialog;
        }
    }
}
