package apiserver;

import com.google.gson.JsonObject;

/**
 * Test data for the video pages: more videos on the API stand-in than its seed has, so that the
 * pagers have several pages to go through.
 */
public class VideoSeed {

    /**
     * Adds count videos by the given author with the given song (null for none), each one hour
     * newer than the last, with likes falling from votes down; they play the seeded 2001.mp4.
     * Returns the first new id.
     */
    public static long addVideos(ApiServer server, int count, long author, String song, int votes) {
        synchronized (server) {
            long first = 9001;
            while (server.mVideos.containsKey(first)) {
                first += 1000;
            }
            long createdAt = 1766000000;
            for (JsonObject video : server.mVideos.values()) {
                createdAt = Math.max(createdAt, video.get("created_at").getAsLong() + 3600);
            }
            for (int i = 0; i < count; i++) {
                JsonObject video = new JsonObject();
                video.addProperty("id", first + i);
                video.addProperty("author", author);
                video.addProperty("content", "测试视频 " + (i + 1));
                video.addProperty("pic_url", "/files/cover/2001.png");
                video.addProperty("thumbnail_url", "/files/cover/2001.png");
                video.addProperty("video_url", "/files/video/2001.mp4");
                video.addProperty("vote_count", Math.max(0, votes - i));
                video.addProperty("comment_count", 0);
                video.addProperty("created_at", createdAt + i * 3600L);
                if (song != null) {
                    video.addProperty("song", song);
                }
                server.mVideos.put(first + i, video);
            }
            return first;
        }
    }
}
