/*
 * Adds nothing to RequestCallback, so its hooks and defaults apply unchanged.
 */
package qsbk.app.core.net;

public abstract class RequestListener extends RequestCallback {
}
