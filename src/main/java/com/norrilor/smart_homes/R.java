package com.norrilor.smart_homes;

public final class R {
    public R() {
    }

    public static final class color {

        public color() {
        }
    }

    public static final class string {

        public string() {
        }
    }

    public static final class drawable {

        public drawable() {
        }
    }

    public static final class xml {
        public xml() {
        }
    }

    public static final class layout {

        public layout() {
        }
    }

    public static final class id {

        public id() {
        }
    }

    public static final class style {

        public style() {
        }
    }

    public static final class dimen {

        public dimen() {
        }
    }

    public static final class menu {

        public menu() {
        }
    }

    public static final class mipmap {

        public mipmap() {
        }
    }

}
