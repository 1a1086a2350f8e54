/*
 * Holds an upload's id and one of four state codes, starting as waiting; setState stores any int
 * without checking it. Equality and hashing use only the id, so a task's state can change while it
 * sits in a set or map.
 */
package qsbk.app.core.net.upload;

public class UploadTask {

    public static final int STATE_WAITING = 0;
    public static final int STATE_UPLOADING = 1;
    public static final int STATE_SUCCESS = 2;
    public static final int STATE_FAILED = 3;

    private long id;
    private int state = STATE_WAITING;

    public UploadTask(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isWaiting() {
        return state == STATE_WAITING;
    }

    public boolean isUploading() {
        return state == STATE_UPLOADING;
    }

    public boolean isSuccessed() {
        return state == STATE_SUCCESS;
    }

    public boolean isFailed() {
        return state == STATE_FAILED;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UploadTask && ((UploadTask) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its high and low halves.
        return (int) (id ^ (id >>> 32));
    }
}
