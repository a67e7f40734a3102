package com.obtaren.qwnote.device.sdk.bundle;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int and_enable_internal_cache = 0x7f100000;
        public static int qwennote_quabezo_recording_file_name = 0x7f100001;
        public static int qwennote_rpc_request_error_default = 0x7f100002;
    }
}
