/*
 * A banner of the music page: picture, title and where a tap leads.
 */
package qsbk.app.remix.model;

public class MusicBanner {
    public String pic_url;
    public String title;
    public String redirect_type;
    public String redirect_id;

    public MusicBanner() {
    }
}
