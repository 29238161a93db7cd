package androidx.recyclerview;

public final class R {
    public static final class attr {}
    public static final class color {}
    public static final class dimen {}
    public static final class drawable {}
    public static final class id {}
    public static final class integer {}
    public static final class layout {}
    public static final class string {}
    public static final class style {}

    public static final class styleable {
        public static final int[] a = {
                16842948,
                16842987,
                16842993,
                2130903432,
                2130903433,
                2130903434,
                2130903435,
                2130903436,
                2130903572,
                2130903830,
                2130903888,
                2130903901
        };
    }
}
