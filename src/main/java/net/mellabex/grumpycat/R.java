package net.mellabex.grumpycat;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int bgmain=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int ic_menu_share=0x7f020003;
        public static final int loading=0x7f020004;
        public static final int logo=0x7f020005;
    }
    public static final class id {
        public static final int action_Share=0x7f080007;
        public static final int gvMain=0x7f080002;
        public static final int imageView1=0x7f080001;
        public static final int imgLarge=0x7f080005;
        public static final int imgThumb=0x7f080004;
        public static final int pbMain=0x7f080003;
        public static final int pbViewImage=0x7f080006;
        public static final int webAd=0x7f080000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int gvmain_adapter=0x7f030001;
        public static final int viewimage=0x7f030002;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class string {
        public static final int action_Share=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int hello_world=0x7f050002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
