package com.android.uicontrols;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static final int slideview_down = 2130771982;
        public static final int slideview_hide = 2130771983;
        public static final int slideview_left = 2130771984;
        public static final int slideview_right = 2130771985;
        public static final int slideview_up = 2130771986;
    }

    public static final class attr {
        private attr() {
        }

        public static final int background = 2130968630;
        public static final int downText = 2130968713;
        public static final int downTextSize = 2130968714;
        public static final int fontName = 2130968742;
        public static final int image = 2130968766;
        public static final int imgGravity = 2130968771;
        public static final int type = 2130968943;
        public static final int upText = 2130968944;
        public static final int upTextSize = 2130968945;
    }

    public static final class id {
        private id() {
        }

        public static final int imgView = 2131296422;
        public static final int lyBackground = 2131296457;
        public static final int page1 = 2131296494;
        public static final int page2 = 2131296495;
        public static final int txtDownTitle = 2131296618;
        public static final int txtUpTitle = 2131296647;
    }

    public static final class layout {
        private layout() {
        }

        public static final int ly_imagetext = 2131427420;
        public static final int ly_slideview_animated = 2131427436;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131623968;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] CompoundButton = {16843015, 2130968655, 2130968656};
        public static final int CompoundButton_android_button = 0;
        public static final int CompoundButton_buttonTint = 1;
        public static final int CompoundButton_buttonTintMode = 2;
        public static final int[] ControlType = {2130968943};
        public static final int ControlType_type = 0;
        public static final int[] Options = {2130968614, 2130968630, 2130968713, 2130968714, 2130968742, 2130968766, 2130968770, 2130968771, 2130968781, 2130968930, 2130968944, 2130968945};
        public static final int Options_alarmType = 0;
        public static final int Options_background = 1;
        public static final int Options_downText = 2;
        public static final int Options_downTextSize = 3;
        public static final int Options_fontName = 4;
        public static final int Options_image = 5;
        public static final int Options_imageId = 6;
        public static final int Options_imgGravity = 7;
        public static final int Options_keyPadVisible = 8;
        public static final int Options_titleText = 9;
        public static final int Options_upText = 10;
        public static final int Options_upTextSize = 11;
    }
}
