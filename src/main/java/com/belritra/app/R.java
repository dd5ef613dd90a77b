package com.belritra.app;

public final class R {
    public static final class style {
        public static final int Btn_Ghost = 2131230720;
        public static final int Btn_Primary = 2131230721;
        public static final int Inp = 2131230722;
        public static final int T_Label = 2131230723;
        public static final int T_Money = 2131230724;
        public static final int T_Sub = 2131230725;
        public static final int T_Title = 2131230726;
        public static final int Theme_App = 2131230727;
        public static final int Theme_App_White = 2131230728;
    }

    public static final class string {
        public static final int app_name = 2131165184;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131099648;
    }

    public static final class layout {
        public static final int act_login = 2131034112;
    }

    public static final class id {
        public static final int boxServer = 2130968576;
        public static final int btnLogin = 2130968577;
        public static final int etPwd = 2130968578;
        public static final int etServer = 2130968579;
        public static final int etUser = 2130968580;
        public static final int loginSub = 2130968581;
        public static final int scroll = 2130968582;
        public static final int seal = 2130968583;
        public static final int tvMsg = 2130968584;
        public static final int tvVer = 2130968585;
    }

    public static final class drawable {
        public static final int btn = 2130903040;
        public static final int btn_ghost = 2130903041;
        public static final int btn_grad = 2130903042;
        public static final int card = 2130903043;
        public static final int chip = 2130903044;
        public static final int chip_on = 2130903045;
        public static final int fab = 2130903046;
        public static final int ic_edit = 2130903047;
        public static final int ic_eye = 2130903048;
        public static final int ic_home = 2130903049;
        public static final int ic_list = 2130903050;
        public static final int ic_lock = 2130903051;
        public static final int ic_me = 2130903052;
        public static final int ic_mic = 2130903053;
        public static final int ic_person = 2130903054;
        public static final int ic_screen = 2130903055;
        public static final int ic_search = 2130903056;
        public static final int ic_stats = 2130903057;
        public static final int input = 2130903058;
        public static final int ripple_row = 2130903059;
        public static final int seal = 2130903060;
        public static final int soft = 2130903061;
    }

    public static final class color {
        public static final int ali_bg = 2130837504;
        public static final int ali_fg = 2130837505;
        public static final int bar_red = 2130837506;
        public static final int bar_white = 2130837507;
        public static final int cash_bg = 2130837508;
        public static final int cash_fg = 2130837509;
        public static final int gift_bg = 2130837510;
        public static final int gift_fg = 2130837511;
        public static final int pend_bg = 2130837512;
        public static final int pend_fg = 2130837513;
        public static final int red_accent = 2130837514;
        public static final int red_accent_dark = 2130837515;
        public static final int red_bg = 2130837516;
        public static final int red_btn1 = 2130837517;
        public static final int red_btn2 = 2130837518;
        public static final int red_card = 2130837519;
        public static final int red_gold = 2130837520;
        public static final int red_gold_line = 2130837521;
        public static final int red_gold_soft = 2130837522;
        public static final int red_good = 2130837523;
        public static final int red_hero1 = 2130837524;
        public static final int red_hero2 = 2130837525;
        public static final int red_hero3 = 2130837526;
        public static final int red_hero_text = 2130837527;
        public static final int red_line = 2130837528;
        public static final int red_money = 2130837529;
        public static final int red_on_accent = 2130837530;
        public static final int red_soft = 2130837531;
        public static final int red_soft_line = 2130837532;
        public static final int red_sub = 2130837533;
        public static final int red_tab_off = 2130837534;
        public static final int red_text = 2130837535;
        public static final int red_warn = 2130837536;
        public static final int rev_bg = 2130837537;
        public static final int rev_fg = 2130837538;
        public static final int void_bg = 2130837539;
        public static final int void_fg = 2130837540;
        public static final int wh_accent = 2130837541;
        public static final int wh_accent_dark = 2130837542;
        public static final int wh_bg = 2130837543;
        public static final int wh_btn1 = 2130837544;
        public static final int wh_btn2 = 2130837545;
        public static final int wh_card = 2130837546;
        public static final int wh_gold = 2130837547;
        public static final int wh_gold_line = 2130837548;
        public static final int wh_gold_soft = 2130837549;
        public static final int wh_good = 2130837550;
        public static final int wh_hero1 = 2130837551;
        public static final int wh_hero2 = 2130837552;
        public static final int wh_hero3 = 2130837553;
        public static final int wh_hero_text = 2130837554;
        public static final int wh_line = 2130837555;
        public static final int wh_money = 2130837556;
        public static final int wh_on_accent = 2130837557;
        public static final int wh_soft = 2130837558;
        public static final int wh_soft_line = 2130837559;
        public static final int wh_sub = 2130837560;
        public static final int wh_tab_off = 2130837561;
        public static final int wh_text = 2130837562;
        public static final int wh_warn = 2130837563;
        public static final int wx_bg = 2130837564;
        public static final int wx_fg = 2130837565;
    }

    public static final class attr {
        public static final int tcAccent = 2130771968;
        public static final int tcAccentDark = 2130771969;
        public static final int tcBg = 2130771970;
        public static final int tcBtn1 = 2130771971;
        public static final int tcBtn2 = 2130771972;
        public static final int tcCard = 2130771973;
        public static final int tcGold = 2130771974;
        public static final int tcGoldLine = 2130771975;
        public static final int tcGoldSoft = 2130771976;
        public static final int tcGood = 2130771977;
        public static final int tcHero1 = 2130771978;
        public static final int tcHero2 = 2130771979;
        public static final int tcHero3 = 2130771980;
        public static final int tcHeroText = 2130771981;
        public static final int tcLine = 2130771982;
        public static final int tcMoney = 2130771983;
        public static final int tcOnAccent = 2130771984;
        public static final int tcSoft = 2130771985;
        public static final int tcSoftLine = 2130771986;
        public static final int tcSub = 2130771987;
        public static final int tcTabOff = 2130771988;
        public static final int tcText = 2130771989;
        public static final int tcWarn = 2130771990;
    }
}
