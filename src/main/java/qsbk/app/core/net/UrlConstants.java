/*
 * Exposes the members of ApiUrls under this name and adds none of its own.
 */
package qsbk.app.core.net;

public class UrlConstants extends ApiUrls {
}
