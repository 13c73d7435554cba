package app.fenvevex.android;

/**
 * Resource identifiers referenced by the application code.
 */
public final class R {

    private R() {}

    public static final class mipmap {
        private mipmap() {}

        /** The launcher icon resource identifier. */
        public static int ic_launcher = 2130771968;
    }

    public static final class xml {
        private xml() {}

        /** The "method" XML resource identifier. */
        public static int method = 2130837504;
    }
}
