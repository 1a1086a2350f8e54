package qsbk.app.remix;

import com.tencent.tinker.loader.app.TinkerApplication;
import com.tencent.tinker.loader.shareutil.ShareConstants;

/**
 * The Application shell: Tinker loads any patch, then creates {@link AppController} as its delegate.
 */
public class RemixApplication extends TinkerApplication {
    public RemixApplication() {
        super(ShareConstants.TINKER_ENABLE_ALL, "qsbk.app.remix.AppController", "com.tencent.tinker.loader.TinkerLoader", false);
    }
}
