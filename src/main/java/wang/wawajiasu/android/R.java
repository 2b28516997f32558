package wang.wawajiasu.android;

public final class R {
    public static final class drawable {
        public static final int bolt = 0x7f010000;
    }
}
