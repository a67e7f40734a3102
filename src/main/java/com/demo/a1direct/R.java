package com.demo.a1direct;

public final class R {
    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
    }

    public static final class id {
        private id() {
        }

        public static int viewLogin = 0x7f0800ee;
        public static int viewShell = 0x7f0800ef;
        public static int viewHome = 0x7f0800ed;
        public static int viewBind = 0x7f0800eb;
        public static int viewDetail = 0x7f0800ec;
        public static int etLoginPhone = 0x7f080074;
        public static int etLoginPassword = 0x7f080073;
        public static int btnLoginSubmit = 0x7f08004a;
        public static int tvRoleBadge = 0x7f0800e1;
        public static int btnRefreshTop = 0x7f08004e;
        public static int btnChangePwdTop = 0x7f080045;
        public static int tvUserLabel = 0x7f0800e5;
        public static int tvUserName = 0x7f0800e6;
        public static int btnLogout = 0x7f08004b;
        public static int panelTranscript = 0x7f08009b;
        public static int panelSummary = 0x7f08009a;
        public static int btnTabTranscript = 0x7f080053;
        public static int btnTabSummary = 0x7f080052;
        public static int listRecordings = 0x7f08008b;
        public static int tvEmptyRecordings = 0x7f0800e0;
        public static int btnDetailBack = 0x7f080047;
        public static int tvDetailTitle = 0x7f0800dd;
        public static int tvDetailSub = 0x7f0800dc;
        public static int cardTingji = 0x7f08005d;
        public static int tvAudioCur = 0x7f0800d9;
        public static int seekAudio = 0x7f0800b1;
        public static int tvAudioTotal = 0x7f0800da;
        public static int btnPlayRate = 0x7f08004d;
        public static int btnPlayPause = 0x7f08004c;
        public static int btnCopyDetail = 0x7f080046;
        public static int cardDetail = 0x7f08005c;
        public static int tvSummaryContent = 0x7f0800e3;
        public static int listTranscriptLines = 0x7f08008c;
        public static int btnBindBack = 0x7f080043;
        public static int tvDeviceTitle = 0x7f0800df;
        public static int tvDeviceSub = 0x7f0800de;
        public static int btnSyncCard = 0x7f080051;
        public static int tvSyncHint = 0x7f0800e4;
        public static int tvBindCurrentSn = 0x7f0800db;
        public static int btnUnbindCurrent = 0x7f080054;
        public static int btnServerConfig = 0x7f08004f;
        public static int tvScanStatus = 0x7f0800e2;
        public static int btnStartFindCard = 0x7f080050;
        public static int listFoundCards = 0x7f080089;
        public static int btnHomeBack = 0x7f080049;
        public static int btnChangeCard = 0x7f080044;
        public static int btnDeviceSettings = 0x7f080048;
    }

    public static final class color {
        private color() {
        }

        public static int phone_bg = 0x7f05005a;
        public static int ink = 0x7f050047;
        public static int card_bg = 0x7f050036;
        public static int line = 0x7f050049;
        public static int muted = 0x7f050056;
        public static int blue_soft = 0x7f050022;
        public static int blue = 0x7f050021;
        public static int green_soft = 0x7f050044;
        public static int green = 0x7f050042;
        public static int green_dark = 0x7f050043;
        public static int warm = 0x7f0500bf;
        public static int warm_soft = 0x7f0500c0;
        public static int danger = 0x7f050039;
        public static int ink_soft = 0x7f050048;
        public static int plain_soft = 0x7f05005b;
        public static int player_bg = 0x7f05005d;
        public static int player_accent = 0x7f05005c;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_btn_disabled = 0x7f070053;
        public static int bg_badge_try = 0x7f070052;
        public static int bg_badge_hq = 0x7f070050;
        public static int bg_seg_active = 0x7f07005c;
        public static int bg_tline_on = 0x7f07005f;
        public static int bg_badge_good = 0x7f07004f;
        public static int bg_seg_track = 0x7f07005d;
        public static int bg_recico_wait = 0x7f07005b;
        public static int bg_tingji_card = 0x7f07005e;
        public static int bg_badge_plain = 0x7f070051;
        public static int bg_recico_good = 0x7f07005a;
        public static int bg_circle_btn = 0x7f070057;
        public static int bg_chip = 0x7f070056;
        public static int bg_btn_primary = 0x7f070054;
        public static int bg_card = 0x7f070055;
        public static int bg_note = 0x7f070059;
        public static int bg_input = 0x7f070058;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 0x7f0f0000;
    }
}
