package kr.co.obneren.garlarix3dmaker;

public final class R {
    private R() {
    }

    public static final class color {
        public static int plai_green = 0x7f05004f;
        public static int plai_background = 0x7f05004e;
        public static int plai_surface = 0x7f050051;
        public static int plai_muted = 0x7f050050;
        public static int plai_text = 0x7f050052;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070072;
        public static int ic_launcher_foreground = 0x7f070073;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_Garlarix3DMaker = 0x7f0e010a;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;

        private xml() {
        }
    }
}
