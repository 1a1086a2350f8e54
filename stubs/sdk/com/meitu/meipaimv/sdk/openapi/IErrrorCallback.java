// Stand-in for com.meitu.meipaimv.sdk.openapi.IErrrorCallback of the Meipai SDK (its own spelling), a
// closed binary that no registry serves: told why a request could not be sent.
package com.meitu.meipaimv.sdk.openapi;

public interface IErrrorCallback {
    void errorCall(String message);
}
