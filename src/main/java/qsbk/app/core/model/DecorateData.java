/*
 * Plain data holder of string and list fields with no logic.
 */
package qsbk.app.core.model;

import java.util.List;

public class DecorateData {
    public String color_main_top_tab;
    public String bg_main_top;
    public List<String> ic_love;

    public DecorateData() {
    }
}
