package qsbk.app.ye.videotools;

public final class R {
    public static final class drawable {
        public static final int angel = 2130837588;
        public static final int beautybrightness = 2130837602;
        public static final int blackwhite = 2130837643;
        public static final int brannan_blowout = 2130837644;
        public static final int brannan_contrast = 2130837645;
        public static final int brannan_luma = 2130837646;
        public static final int brannan_process = 2130837647;
        public static final int brannan_screen = 2130837648;
        public static final int earlybird_blowout = 2130837693;
        public static final int earlybird_curves = 2130837694;
        public static final int earlybird_map = 2130837695;
        public static final int earlybird_overlay_map = 2130837696;
        public static final int inkwell_map = 2130837890;
        public static final int kelvin_map = 2130837893;
        public static final int lomo_map = 2130838394;
        public static final int nashville_map = 2130838402;
        public static final int nmap = 2130838410;
        public static final int sexy = 2130838443;
        public static final int soft_light = 2130838451;
        public static final int sutro_curves = 2130838455;
        public static final int sutro_edge_burn = 2130838456;
        public static final int sutro_metal = 2130838457;
        public static final int vignette_map = 2130838500;
        public static final int watermark = 2130838503;
        public static final int xpro_map = 2130838507;
    }

    public static final class string {
        public static final int app_name = 2131165250;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296268;
        public static final int AppTheme = 2131296404;
    }
}
