package com.bluetooth.communication;

/**
 * Resource identifiers for this project
 */
public final class R {
    private R() {
        // Private constructor to prevent instantiation
    }

    /**
     * Drawable resources
     */
    public static final class drawable {
        private drawable() {}

        public static int main_ui_bluetooth = 2131165360;
        public static int main_ui_wifi = 2131165361;
        public static int steering = 2131165426;
        public static int gear_shift_lever = 2131165335;
        public static int speedometer = 2131165425;
        public static int exit = 2131165327;
        public static int background = 2131165305;
        public static int f1 = 2131165329;
        public static int f2 = 2131165330;
        public static int f3 = 2131165331;
        public static int f4 = 2131165332;
        public static int f5 = 2131165333;
        public static int forward = 2131165334;
        public static int backward = 2131165306;
        public static int engine = 2131165323;
        public static int iotapp = 2131165348;

        public static int connect_button = 2131165316;
        public static int connect = 2131165315;
        public static int connected = 2131165317;
        public static int exitbutton = 2131165328;
        public static int message = 2131165372;

        public static int speed_plus = 2131165424;
        public static int speed_minus = 2131165423;
        public static int engine_toggle = 2131165326;
        public static int engine_off = 2131165324;
        public static int engine_on = 2131165325;
    }

    /**
     * Color resources
     */
    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int light_gray = 2131034206;
        public static int purple_500 = 2131034869;
        public static int purple_700 = 2131034870;
        public static int purple_200 = 2131034868;
        public static int teal_200 = 2131034883;
        public static int teal_700 = 2131034884;
        public static int white = 2131034887;
    }

    /**
     * ID resources
     */
    public static final class id {
        private id() {}

        // Bluetooth-related IDs
        public static int deviceName = 2131230872;
        public static int deviceAddress = 2131230871;
        public static int connectButton = 2131230844;
        public static int bluetoothLogo = 2131230813;
        public static int statusTextView = 2131231169;

        // Message-related IDs
        public static int messagesRecyclerView = 2131231007;
        public static int messageEditText = 2131231003;
        public static int sendButton = 2131231131;
        public static int messageInputLayout = 2131231004;
        public static int messageTextView = 2131231005;

        // Gear controls
        public static int gearForward = 2131230934;
        public static int gearBackward = 2131230932;

        public static int exitButton = 2131230905;
        public static int steeringWheel = 2131231170;
        public static int messageWindow = 2131231006;

        // Function buttons (f1-f5)
        public static int f1Button = 2131230909;
        public static int f2Button = 2131230910;
        public static int f3Button = 2131230911;
        public static int f4Button = 2131230912;
        public static int f5Button = 2131230913;

        // Engine controls
        public static int engineToggle = 2131230902;
        public static int engineLabel = 2131230901;
        public static int engineContainer = 2131230900;

        // Speed controls
        public static int speedPlusButton = 2131231151;
        public static int speedMinusButton = 2131231150;
        public static int speedButtonsContainer = 2131231149;

        // Containers
        public static int functionButtonsContainer = 2131230931;
        public static int gearContainer = 2131230933;

        // Speedometer
        public static int speedometerView = 2131231152;
    }

    /**
     * Layout resources
     */
    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427357;
        public static int activity_chat = 2131427356;
        public static int item_device = 2131427374;
        public static int item_message = 2131427375;
    }

    /**
     * Mipmap resources
     */
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    /**
     * String resources
     */
    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
        public static int available_ble_devices = 2131689502;
        public static int enter_message = 2131689516;
        public static int no_devices_found = 2131689625;
        public static int paired_devices = 2131689626;
        public static int scan_ble = 2131689632;
        public static int send = 2131689637;
        public static int connecting = 2131689514;
        public static int connected = 2131689513;
        public static int disconnected = 2131689515;
        public static int send_message = 2131689638;
    }
}
