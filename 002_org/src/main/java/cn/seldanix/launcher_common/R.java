package cn.seldanix.launcher_common;

public final class R {
    public static final class drawable {
        public static final int aliicon=0x7f020000;
        public static final int icon=0x7f020002;
        public static final int icon_youtube=0x7f020003;
        public static final int iconeducation=0x7f020004;
        public static final int iconnew=0x7f020005;
        public static final int lefanhdpi=0x7f020006;
        public static final int lefanicon=0x7f020007;
        public static final int lefanldpi=0x7f020008;
        public static final int lefanmdpi=0x7f020009;
        public static final int lefanxhdpi=0x7f02000a;
        public static final int lighticon=0x7f02000b;
        public static final int lighttest=0x7f02000c;
        public static final int lightxiaomiicon=0x7f02000d;
        public static final int progress_bar=0x7f02000e;
        public static final int progress_bar_border=0x7f02000f;
        public static final int progress_bar_clip=0x7f020010;
    }
    public static final class id {
        public static final int progress_bar=0x7f070004;
        public static final int progress_bar_clip=0x7f070005;
        public static final int progress_precent=0x7f070003;
        public static final int progress_prompt=0x7f070002;
        public static final int splashscreen_image_container=0x7f070001;
        public static final int splashscreen_rootview=0x7f070000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class string {
        public static final int empty=0x7f040003;
        public static final int fatal_dialog_exit=0x7f040002;
        public static final int fatal_dialog_message=0x7f040001;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int plugin_item=0x7f030001;
        public static final int splash_screen=0x7f030002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
}
