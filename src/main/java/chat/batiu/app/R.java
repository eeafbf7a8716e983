package chat.batiu.app;

public final class R {
    private R() {
    }
    
    public static final class drawable {
        private drawable() {
        }
        
        public static int bg_call_btn_hangup = 2131165263;
        public static int bg_call_btn_speaker_off = 2131165264;
        public static int bg_call_btn_speaker_on = 2131165265;
        public static int ic_call_end_white = 2131165303;
        public static int ic_stat_batiuchat = 2131165305;
        public static int ic_volume_up_filled = 2131165306;
        public static int ic_volume_up_outline = 2131165307;
        public static int launch_background = 2131165308;
    }
    
    public static final class id {
        private id() {
        }
        
        public static int call_btn_hangup = 2131230806;
        public static int call_btn_speaker = 2131230807;
        public static int call_extra_buttons = 2131230808;
        public static int call_state = 2131230809;
        public static int call_timer = 2131230810;
        public static int call_title = 2131230811;
    }
    
    public static final class layout {
        private layout() {
        }
        
        public static int notification_call_ongoing = 2131427369;
    }
    
    public static final class mipmap {
        private mipmap() {
        }
        
        public static int ic_launcher = 2131558400;
    }
    
    public static final class raw {
        private raw() {
        }
        
        public static int notification = 2131623937;
        public static int ringtone = 2131623938;
    }
    
    public static final class string {
        private string() {
        }
        
        public static int gcm_defaultSenderId = 2131689546;
        public static int google_api_key = 2131689547;
        public static int google_app_id = 2131689548;
        public static int google_crash_reporting_api_key = 2131689549;
        public static int google_storage_bucket = 2131689550;
        public static int project_id = 2131689554;
    }
    
    public static final class style {
        private style() {
        }
        
        public static int LaunchTheme = 2131755172;
        public static int NormalTheme = 2131755173;
    }
    
    public static final class xml {
        private xml() {
        }
        
        public static int file_paths = 2131886080;
        public static int network_security_config = 2131886084;
    }
}
