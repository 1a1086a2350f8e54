// Stand-in for com.tencent.tauth.IUiListener of the QQ open SDK, a closed binary that no registry
// serves: the callback of a QQ sign-in or share.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
