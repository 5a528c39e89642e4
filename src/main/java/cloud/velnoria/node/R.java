package cloud.velnoria.node;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int adc_brand_icon_background = 0x7f05001b;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 0x7f070090;
        public static int ic_launcher_foreground = 0x7f070091;
        public static int ic_screen_control = 0x7f070099;
    }

    public static final class id {
        private id() {
        }

        public static int form_field = 0x7f0800b3;
        public static int nav_account = 0x7f080116;
        public static int nav_devices = 0x7f080117;
        public static int nav_phone = 0x7f080118;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {
        }

        public static int accessibility_service_description = 0x7f0f001b;
        public static int agent_notifications_channel = 0x7f0f001c;
        public static int app_name = 0x7f0f001e;
        public static int default_device_name = 0x7f0f0032;
        public static int indicator_chip_stopping = 0x7f0f003d;
        public static int indicator_chip_using = 0x7f0f003e;
        public static int indicator_chip_waiting = 0x7f0f003f;
        public static int indicator_finished = 0x7f0f0040;
        public static int indicator_handle_stopping = 0x7f0f0041;
        public static int indicator_interrupted = 0x7f0f0042;
        public static int indicator_no_intent = 0x7f0f0043;
        public static int indicator_released = 0x7f0f0044;
        public static int indicator_settling = 0x7f0f0045;
        public static int indicator_stop = 0x7f0f0046;
        public static int indicator_stopping = 0x7f0f0047;
        public static int indicator_taken_over = 0x7f0f0048;
        public static int indicator_using = 0x7f0f0049;
        public static int indicator_waiting = 0x7f0f004a;
        public static int language = 0x7f0f004c;
        public static int language_system = 0x7f0f004d;
        public static int node_connected = 0x7f0f00b2;
        public static int node_not_paired = 0x7f0f00b3;
        public static int node_pairing = 0x7f0f00b4;
        public static int node_retrying = 0x7f0f00b5;
        public static int node_service_channel = 0x7f0f00b6;
        public static int node_service_idle = 0x7f0f00b7;
        public static int node_service_title = 0x7f0f00b8;
        public static int node_stop = 0x7f0f00b9;
        public static int screen_channel = 0x7f0f00bf;
        public static int screen_check_phone = 0x7f0f00c0;
        public static int screen_edge = 0x7f0f00c1;
        public static int screen_edge_help = 0x7f0f00c2;
        public static int screen_handing_back = 0x7f0f00c3;
        public static int screen_help = 0x7f0f00c4;
        public static int screen_hide = 0x7f0f00c5;
        public static int screen_history = 0x7f0f00c6;
        public static int screen_history_empty = 0x7f0f00c7;
        public static int screen_idle = 0x7f0f00c8;
        public static int screen_interrupted = 0x7f0f00c9;
        public static int screen_lease_hint = 0x7f0f00ca;
        public static int screen_no_intent = 0x7f0f00cb;
        public static int screen_paused = 0x7f0f00cc;
        public static int screen_released = 0x7f0f00cd;
        public static int screen_result_cancelled = 0x7f0f00ce;
        public static int screen_result_denied = 0x7f0f00cf;
        public static int screen_result_failed = 0x7f0f00d0;
        public static int screen_result_ok = 0x7f0f00d1;
        public static int screen_result_unknown = 0x7f0f00d2;
        public static int screen_resume = 0x7f0f00d3;
        public static int screen_resume_hint = 0x7f0f00d4;
        public static int screen_section = 0x7f0f00d5;
        public static int screen_takeover = 0x7f0f00d6;
        public static int screen_using = 0x7f0f00d7;
        public static int screen_waiting = 0x7f0f00d8;
        public static int ui_language = 0x7f0f00e0;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_VelnoRiaCloud = 0x7f10020b;
        public static int Widget_Adc_TextInput = 0x7f1002e7;
    }

    public static final class xml {
        private xml() {
        }

        public static int accessibility_service_config = 0x7f120000;
        public static int backup_rules = 0x7f120001;
        public static int data_extraction_rules = 0x7f120002;
        public static int locales_config = 0x7f120004;
        public static int update_file_paths = 0x7f120005;
    }
}
