package qsbk.app.core.utils;

/**
 * Other name of {@link ToastUtils}: {@code ToastUtil.Short(...)} and {@code ToastUtil.Long(...)}
 * are the same toasts.
 */
public final class ToastUtil extends ToastUtils {
    private ToastUtil() {
    }
}
