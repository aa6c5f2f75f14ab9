package com.twotoasters.clusterkraf;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int cameraBearing = 2130968733;
        public static final int cameraTargetLat = 2130968736;
        public static final int cameraTargetLng = 2130968737;
        public static final int cameraTilt = 2130968738;
        public static final int cameraZoom = 2130968739;
        public static final int mapType = 2130969149;
        public static final int uiCompass = 2130969488;
        public static final int uiRotateGestures = 2130969490;
        public static final int uiScrollGestures = 2130969491;
        public static final int uiTiltGestures = 2130969493;
        public static final int uiZoomControls = 2130969494;
        public static final int uiZoomGestures = 2130969495;
        public static final int useViewLifecycle = 2130969500;
        public static final int zOrderOnTop = 2130969536;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher = 2131231071;
    }

    public static final class id {
        private id() {}

        public static final int hybrid = 2131296942;
        public static final int none = 2131297215;
        public static final int normal = 2131297216;
        public static final int satellite = 2131297401;
        public static final int terrain = 2131297589;
    }

    public static final class integer {
        private integer() {}

        public static final int google_play_services_version = 2131361809;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131820802;
        public static final int common_google_play_services_enable_button = 2131820860;
        public static final int common_google_play_services_enable_text = 2131820861;
        public static final int common_google_play_services_enable_title = 2131820862;
        public static final int common_google_play_services_install_button = 2131820863;
        public static final int common_google_play_services_install_title = 2131820865;
        public static final int common_google_play_services_unknown_issue = 2131820868;
        public static final int common_google_play_services_unsupported_text = 2131820869;
        public static final int common_google_play_services_update_button = 2131820870;
        public static final int common_google_play_services_update_text = 2131820871;
        public static final int common_google_play_services_update_title = 2131820872;
        public static final int common_signin_button_text = 2131820876;
        public static final int common_signin_button_text_long = 2131820877;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 2131886089;
        public static final int AppTheme = 2131886094;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] MapAttrs = {2130968652, 2130968733, 2130968734, 2130968735, 2130968736, 2130968737,
                2130968738, 2130968739, 2130969058, 2130969059, 2130969060, 2130969061, 2130969146, 2130969149,
                2130969488, 2130969489, 2130969490, 2130969491, 2130969492, 2130969493, 2130969494, 2130969495,
                2130969500, 2130969536};

        public static final int MapAttrs_ambientEnabled = 0;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraMaxZoomPreference = 2;
        public static final int MapAttrs_cameraMinZoomPreference = 3;
        public static final int MapAttrs_cameraTargetLat = 4;
        public static final int MapAttrs_cameraTargetLng = 5;
        public static final int MapAttrs_cameraTilt = 6;
        public static final int MapAttrs_cameraZoom = 7;
        public static final int MapAttrs_latLngBoundsNorthEastLatitude = 8;
        public static final int MapAttrs_latLngBoundsNorthEastLongitude = 9;
        public static final int MapAttrs_latLngBoundsSouthWestLatitude = 10;
        public static final int MapAttrs_latLngBoundsSouthWestLongitude = 11;
        public static final int MapAttrs_liteMode = 12;
        public static final int MapAttrs_mapType = 13;
        public static final int MapAttrs_uiCompass = 14;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 16;
        public static final int MapAttrs_uiScrollGestures = 17;
        public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 18;
        public static final int MapAttrs_uiTiltGestures = 19;
        public static final int MapAttrs_uiZoomControls = 20;
        public static final int MapAttrs_uiZoomGestures = 21;
        public static final int MapAttrs_useViewLifecycle = 22;
        public static final int MapAttrs_zOrderOnTop = 23;
    }
}
