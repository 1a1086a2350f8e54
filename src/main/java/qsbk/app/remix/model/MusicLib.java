/*
 * A music library category, kept as an id and display name.
 */
package qsbk.app.remix.model;

import java.io.Serializable;

public class MusicLib implements Serializable {
    public String id;
    public String name;

    public MusicLib() {
    }
}
