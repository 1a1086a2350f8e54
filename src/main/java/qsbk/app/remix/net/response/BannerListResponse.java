package qsbk.app.remix.net.response;

import java.util.List;

import qsbk.app.remix.model.MusicBanner;

/**
 * The music library's banner answer as cached under "music_banner_cache".
 */
public class BannerListResponse {
    public List<MusicBanner> data;
}
