package qsbk.app.core.model;

import java.io.Serializable;

public class Share implements Serializable {
    public String caption;
    public String title;
    public String wb_info;
    public String url;
    public String imageUrl;
    /** id printed in the watermark of a saved video */
    public long nick_id;

    public Share() {
    }
}
