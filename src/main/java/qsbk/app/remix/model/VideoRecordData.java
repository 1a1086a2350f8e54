package qsbk.app.remix.model;

public class VideoRecordData {
    /** End of the recorded segment on the record timeline, in milliseconds. */
    public long endTime;

    public VideoRecordData() {
    }
}
