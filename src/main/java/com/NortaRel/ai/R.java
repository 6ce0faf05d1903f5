package com.NortaRel.ai;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_ai11reader_brown = 2131230935;
        public static int ic_ai11reader_logo = 2131230936;
        public static int ic_ai11reader_white = 2131230937;
        public static int ic_launcher_background = 2131230948;
        public static int ic_launcher_foreground = 2131230949;
        public static int ic_launcher_foreground1 = 2131230950;
        public static int splash_background = 2131231032;
        public static int splash_dev_logo = 2131231033;
        public static int splash_empty = 2131231034;
        public static int splash_logo = 2131231035;
        public static int splash_screen = 2131231036;
        public static int splash_title = 2131231037;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820574;
        public static int registration_choose_method = 2131820842;
        public static int registration_coming_soon = 2131820843;
        public static int registration_continue_email = 2131820844;
        public static int registration_detecting_region = 2131820845;
        public static int registration_external_opening = 2131820846;
        public static int registration_open_site = 2131820847;
        public static int registration_options_failed = 2131820848;
        public static int registration_phone = 2131820849;
        public static int registration_provider_disabled = 2131820850;
        public static int registration_provider_not_configured = 2131820851;
        public static int registration_retry = 2131820852;
        public static int registration_russia_note = 2131820853;
        public static int registration_scenario_international = 2131820854;
        public static int registration_scenario_russia = 2131820855;
        public static int registration_vk = 2131820856;
        public static int registration_yandex = 2131820857;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Ai11Reader_Splash = 2131886651;
        public static int Theme_NortaRel = 2131886754;

        private style() {
        }
    }

    public static final class xml {
        public static int locales_config = 2132017153;

        private xml() {
        }
    }
}
