/*
 * Opens the help page in the shared web activity and adds a button that leads to the feedback
 * screen. launch passes the page address and the title as the link and title extras. initView
 * wires the button found in this screen's own layout to AppUtils.toFeedback.
 */
package qsbk.app.remix.ui.feedback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import qsbk.app.core.net.UrlConstants;
import qsbk.app.core.web.ui.WebActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppUtils;

public class FQAActivity extends WebActivity implements View.OnClickListener {

    public static void launch(Context context) {
        Intent i = new Intent(context, FQAActivity.class);
        i.putExtra("link", UrlConstants.FQA);
        i.putExtra("title", context.getString(R.string.personal_page_fqa));
        context.startActivity(i);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fqa;
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void initView() {
        // The button is looked up after the base view setup, inside the layout returned by
        // getLayoutId.
        super.initView();
        btnFeedback = (TextView) findViewById(R.id.btn_feedback);
        btnFeedback.setOnClickListener(this);
    }

    private TextView btnFeedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_feedback:
                AppUtils.toFeedback(this);
                break;
        }
    }
}
