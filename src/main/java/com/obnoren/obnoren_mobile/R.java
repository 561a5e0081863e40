package com.obnoren.obnoren_mobile;

public final class R {
    private R() { }

    public static final class color {
        private color() { }
        public static int obnoren_splash_background = 2131099675;
        public static int quick_chat_widget_accent = 2131099744;
        public static int quick_chat_widget_muted_text = 2131099745;
        public static int quick_chat_widget_outline = 2131099746;
        public static int quick_chat_widget_surface = 2131099747;
        public static int quick_chat_widget_text = 2131099748;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_stat_obnoren = 2131230840;
        public static int launch_background = 2131230841;
        public static int quick_chat_widget_background = 2131230856;
        public static int splash_icon_blank = 2131230857;
    }

    public static final class id {
        private id() { }
        public static int quick_chat_widget_open = 2131296419;
        public static int quick_chat_widget_root = 2131296420;
    }

    public static final class layout {
        private layout() { }
        public static int quick_chat_widget = 2131492931;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 2131558400;
    }

    public static final class raw {
        private raw() { }
        public static int call_agent_off = 2131623936;
        public static int call_agent_on = 2131623937;
        public static int call_hangup = 2131623938;
        public static int call_ring = 2131623939;
        public static int call_ringback = 2131623940;
        public static int keep = 2131623942;
    }

    public static final class string {
        private string() { }
        public static int default_web_client_id = 2131689531;
        public static int gcm_defaultSenderId = 2131689553;
        public static int google_api_key = 2131689557;
        public static int google_app_id = 2131689558;
        public static int google_crash_reporting_api_key = 2131689559;
        public static int google_storage_bucket = 2131689560;
        public static int project_id = 2131689563;
        public static int push_attention_automation_finished = 2131689564;
        public static int push_attention_decision_requested = 2131689565;
        public static int push_attention_run_finished = 2131689566;
        public static int push_attention_title = 2131689567;
        public static int push_channel_attention = 2131689568;
        public static int push_channel_attention_description = 2131689569;
        public static int push_channel_reply = 2131689570;
        public static int push_channel_reply_description = 2131689571;
        public static int quick_chat_widget_open = 2131689572;
        public static int quick_chat_widget_subtitle = 2131689573;
        public static int quick_chat_widget_title = 2131689574;
        public static int shortcut_open_chats_long = 2131689576;
        public static int shortcut_open_chats_short = 2131689577;
    }

    public static final class style {
        private style() { }
        public static int LaunchTheme = 2131755171;
        public static int NormalTheme = 2131755172;
    }

    public static final class xml {
        private xml() { }
        public static int network_security_config = 2131886084;
        public static int private_backup_rules = 2131886085;
        public static int private_data_extraction_rules = 2131886086;
        public static int quick_chat_widget_info = 2131886087;
        public static int shortcuts = 2131886088;
    }
}
