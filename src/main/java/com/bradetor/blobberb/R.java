package com.bradetor.blobberb;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int blobber_bg = 2130837504;
        public static final int blobber_bg_land = 2130837505;
        public static final int blobber_title = 2130837506;
        public static final int btn_blobber = 2130837507;
        public static final int btn_default_normal = 2130837508;
        public static final int btn_default_normal_disable = 2130837509;
        public static final int btn_default_normal_disable_focused = 2130837510;
        public static final int btn_default_pressed = 2130837511;
        public static final int btn_default_selected = 2130837512;
        public static final int drain = 2130837513;
        public static final int icon = 2130837514;
        public static final int source = 2130837515;
        public static final int star = 2130837516;
    }

    public static final class id {
        public static final int AbsoluteLayout01 = 2131099651;
        public static final int Button01 = 2131099649;
        public static final int Button02 = 2131099650;
        public static final int Button03 = 2131099652;
        public static final int Button04 = 2131099653;
        public static final int EditText01 = 2131099659;
        public static final int EditText02 = 2131099661;
        public static final int ImageView01 = 2131099648;
        public static final int LinearLayout01 = 2131099655;
        public static final int LinearLayout01x = 2131099663;
        public static final int RelativeLayout01 = 2131099654;
        public static final int Spinner01 = 2131099657;
        public static final int TextView01 = 2131099656;
        public static final int TextView02 = 2131099658;
        public static final int TextView02x = 2131099665;
        public static final int TextView03 = 2131099660;
        public static final int TextView04 = 2131099662;
        public static final int TextView04x = 2131099667;
        public static final int TextViewCdown = 2131099669;
        public static final int TextViewMap = 2131099668;
        public static final int TextViewPlrBlue = 2131099666;
        public static final int TextViewPlrRed = 2131099664;
    }

    public static final class layout {
        public static final int main = 2130903040;
        public static final int new_game = 2130903041;
        public static final int pregame = 2130903042;
    }

    public static final class string {
        public static final int app_name = 2130968577;
        public static final int hello = 2130968576;
        public static final int help = 2130968578;
    }

    public static final class style {
        public static final int main_button = 2131034112;
    }
}
