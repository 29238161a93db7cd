package com.calverex.smart.dp.parser;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int thing_dp_control_color_blue = 2131759694;

        public static int thing_dp_control_color_cyan = 2131759695;

        public static int thing_dp_control_color_cyan_green = 2131759696;

        public static int thing_dp_control_color_green = 2131759697;

        public static int thing_dp_control_color_indigo = 2131759698;

        public static int thing_dp_control_color_magenta = 2131759699;

        public static int thing_dp_control_color_orange = 2131759700;

        public static int thing_dp_control_color_purple = 2131759701;

        public static int thing_dp_control_color_purple_red = 2131759702;

        public static int thing_dp_control_color_red = 2131759703;

        public static int thing_dp_control_color_yellow = 2131759704;

        public static int thing_dp_control_color_yellow_green = 2131759705;
    }
}
