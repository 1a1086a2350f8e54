package qsbk.app.remix.net.response;

import java.util.List;

import qsbk.app.remix.model.MusicLib;

/**
 * The first page of music libraries as cached under "music_lib_cache".
 */
public class MusicLibListResponse {
    public List<MusicLib> lib_list;
}
