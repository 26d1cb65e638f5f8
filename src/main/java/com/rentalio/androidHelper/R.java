package com.rentalio.androidHelper;

/**
 * Resource ids held as compile-time constants, so they can be used where a
 * constant expression is required, such as switch case labels.
 */
public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int common_open_on_phone = 2131623987;
        public static final int common_signin_button_text_long = 2131623989;
        public static final int common_signin_button_text = 2131623988;
        public static final int common_google_play_services_unsupported_text = 2131623981;
        public static final int common_google_play_services_updating_text = 2131623985;
        public static final int common_google_play_services_update_title = 2131623984;
        public static final int common_google_play_services_update_text = 2131623983;
        public static final int common_google_play_services_update_button = 2131623982;
        public static final int common_google_play_services_notification_ticker = 2131623979;
        public static final int common_google_play_services_install_title = 2131623977;
        public static final int common_google_play_services_install_button = 2131623975;
        public static final int common_google_play_services_enable_title = 2131623974;
        public static final int common_google_play_services_enable_text = 2131623973;
        public static final int common_google_play_services_enable_button = 2131623972;
        public static final int common_google_play_services_unknown_issue = 2131623980;
        public static final int common_google_play_services_wear_update_text = 2131623986;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int common_google_signin_btn_icon_dark = 2131230820;
        public static final int common_google_signin_btn_icon_light = 2131230825;
        public static final int common_google_signin_btn_text_dark = 2131230829;
        public static final int common_google_signin_btn_text_light = 2131230834;
        public static final int common_full_open_on_phone = 2131230819;
        public static final int common_google_signin_btn_icon_dark_focused = 2131230821;
        public static final int common_google_signin_btn_icon_dark_normal = 2131230822;
        public static final int common_google_signin_btn_icon_light_focused = 2131230826;
        public static final int common_google_signin_btn_icon_light_normal = 2131230827;
        public static final int common_google_signin_btn_text_dark_focused = 2131230830;
        public static final int common_google_signin_btn_text_dark_normal = 2131230831;
        public static final int common_google_signin_btn_text_light_focused = 2131230835;
        public static final int common_google_signin_btn_text_light_normal = 2131230836;
        public static final int ic_schedule_delete_bg = 2131231138;
        public static final int ic_schedule_delete_ic = 2131231139;
        public static final int ic_schedule_edit_add = 2131231140;
        public static final int ic_schedule_edit_lock = 2131231141;
        public static final int ic_schedule_edit_off_bg = 2131231142;
        public static final int ic_schedule_edit_on_bg = 2131231143;
        public static final int ic_schedule_edit_time = 2131231144;
        public static final int textview_border = 2131231301;

    }

    public static final class attr {
        private attr() {
        }

        public static final int circleCrop = 2130968665;
        public static final int imageAspectRatioAdjust = 2130968768;
        public static final int imageAspectRatio = 2130968767;
        public static final int scopeUris = 2130968847;
        public static final int buttonSize = 2130968652;
        public static final int colorScheme = 2130968682;
    }

    public static final class color {
        private color() {
        }

        public static final int common_google_signin_btn_text_dark = 2131099701;
        public static final int common_google_signin_btn_text_light = 2131099706;
        public static final int common_google_signin_btn_text_light_default = 2131099707;
        public static final int common_google_signin_btn_text_light_disabled = 2131099708;
        public static final int common_google_signin_btn_text_light_focused = 2131099709;
        public static final int common_google_signin_btn_text_light_pressed = 2131099710;
        public static final int common_google_signin_btn_text_dark_default = 2131099702;
        public static final int common_google_signin_btn_text_dark_disabled = 2131099703;
        public static final int common_google_signin_btn_text_dark_focused = 2131099704;
        public static final int common_google_signin_btn_text_dark_pressed = 2131099705;

    }

    public static final class styleable {
        private styleable() {
        }

        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] LoadingImageView = {2130968665, 2130968767, 2130968768};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton = {2130968652, 2130968682, 2130968847};

    }

    public static final class integer {
        private integer() {
        }

        public static final int google_play_services_version = 2131361799;

    }

    public static final class id {
        private id() {
        }

        public static final int dark = 2131296350;
        public static final int wide = 2131296658;
        public static final int standard = 2131296570;
        public static final int none = 2131296488;
        public static final int wrap_content = 2131296660;
        public static final int adjust_height = 2131296284;
        public static final int adjust_width = 2131296285;
        public static final int icon_only = 2131296391;
        public static final int auto = 2131296294;
        public static final int normal = 2131296489;
        public static final int light = 2131296440;

    }
}
