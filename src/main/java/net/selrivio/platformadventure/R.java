package net.selrivio.platformadventure;

public final class R {
    private R(){}
    public static final class drawable {
        public static int ic_game = 2131034143;

        private drawable(){}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_foreground = 2131296257;

        private mipmap(){}
    }
    public static final class color {
        public static int ic_launcher_background = 2130903063;

        private color(){}
    }
    public static final class raw {
        public static int fx_bounce = 2131361792;
        public static int fx_gem = 2131361793;
        public static int fx_hit = 2131361794;
        public static int fx_jump = 2131361795;
        public static int fx_start = 2131361796;
        public static int fx_win = 2131361797;

        private raw(){}
    }
}
