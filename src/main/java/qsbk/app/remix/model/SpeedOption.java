/*
 * One recording speed choice: its label and speed value.
 */
package qsbk.app.remix.model;

public class SpeedOption {
    public String title;
    public int speed;

    public SpeedOption(String title, int speed) {
        this.title = title;
        this.speed = speed;
    }
}
