/*
 * Lists the saved logins and lets the user switch to one, edit the list, or add a login through
 * the login screen. loadAccounts fills mItems from LoginData, first saving the signed-in account
 * if it is missing. switchAccount clears the old session's data and installs the chosen user and
 * token. Switching and adding a login both set RESULT_OK.
 */
package qsbk.app.remix.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.r0adkll.slidr.Slidr;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.model.LoginData;
import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.ConfigManager;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.receiver.PushBindHelper;
import qsbk.app.remix.ui.adapter.AccountAdapter;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppUtils;

/**
 * The saved accounts: tap one to switch to it, slide a row (or use edit) to delete it, add another
 * through the login screen. The result is RESULT_OK once the signed-in account changed.
 */
public class AccountManageActivity extends BaseActivity {

    /**
     * Request code of the login screen started to add an account. onActivityResult matches it
     * before reloading.
     */
    public static final int REQUEST_CODE_ADD_ACCOUNT = 1001;

    private RecyclerView mRecyclerView;
    private TextView mEditTV;
    private TextView mAddAccountTV;
    private AccountAdapter mAdapter;
    private final List<LoginData> mItems = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_account_manage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The transparent window background lets the screen below show through while Slidr drags
        // this one away.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppUtils.getSlidrConfig());
    }

    @Override
    protected void initView() {
        setUp();
        mRecyclerView = $(R.id.recyclerview);
        mEditTV = $(R.id.tv_action);
        mAddAccountTV = $(R.id.tv_add_account);
    }

    @Override
    protected void initData() {
        setTitle(getString(R.string.account_manage));
        mAdapter = new AccountAdapter(this, mItems);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mAdapter);

        mEditTV.setText(R.string.account_edit);
        mEditTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit button toggles the adapter's mode and swaps its own label to match.
                setEditing(!mAdapter.getEditing());
            }
        });
        mAddAccountTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit mode ends before the login screen opens, so the list comes back in its
                // normal state.
                setEditing(false);
                AppUtils.toLogin(AccountManageActivity.this, REQUEST_CODE_ADD_ACCOUNT);
            }
        });
        loadAccounts();
    }

    private void setEditing(boolean editing) {
        mAdapter.setEditing(editing);
        mEditTV.setText(editing ? R.string.account_edit_done : R.string.account_edit);
        // A full redraw is needed because the mode applies to every row.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Lists the saved logins; an account signed in before it was saved is saved first.
     */
    private void loadAccounts() {
        AccountManager manager = AccountManager.getInstance();
        if (manager.isLogin()) {
            LoginData current = new LoginData(manager.getUser(), manager.getToken(), 0);
            boolean saved = false;
            // The signed-in account is compared with each saved entry through isSameAccount, and
            // it is stored only if no entry matches.
            for (LoginData data : LoginData.getLoginDataList()) {
                saved |= data.isSameAccount(current);
            }
            if (!saved) {
                LoginData.addNewLoginDataIfNotExists(current);
            }
        }
        mItems.clear();
        mItems.addAll(LoginData.getLoginDataList());
        // With nothing saved there is nothing to edit, so the edit button is hidden.
        mEditTV.setVisibility(mItems.isEmpty() ? View.GONE : View.VISIBLE);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_ADD_ACCOUNT && resultCode == Activity.RESULT_OK) {
            // A successful login from here changes the signed-in account, so this screen also
            // reports RESULT_OK. The reload then saves the new current account into the list.
            setResult(Activity.RESULT_OK);
            loadAccounts();
        }
    }

    public void switchAccount(LoginData loginData) {
        switchAccount(loginData, false);
    }

    /**
     * Signs in with the saved user and token. After the current account was deleted the screen
     * stays open on the list; otherwise it closes with the new account.
     */
    public void switchAccount(LoginData loginData, boolean afterDelete) {
        // A null entry, or one without a user, is ignored and the current session stays as it is.
        if (loginData == null || loginData.user == null) {
            return;
        }
        User user = loginData.user;
        // The old account, its follow cache and its data are cleared before the new user and token
        // are set, so nothing of the previous account carries over.
        AccountManager.getInstance().clearAccount();
        AppController.getInstance().clearFollowCache();
        AppController.getInstance().clearData();
        AccountManager.getInstance().setUser(user);
        AccountManager.getInstance().setToken(loginData.token);
        // Push binding and the config are renewed only after the new user and token are in place.
        PushBindHelper.toBindPush(true);
        ConfigManager.instance().deleteConfigAndUpdate();
        setResult(Activity.RESULT_OK);

        // After a delete the screen stays open and the list is redrawn to reflect the new current
        // account. A normal switch confirms with the user's name and closes.
        if (afterDelete) {
            mAdapter.notifyDataSetChanged();
        } else {
            ToastUtils.Short(getString(R.string.account_switch_success, user.name));
            finish();
        }
    }
}
