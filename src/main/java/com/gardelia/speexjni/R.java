package com.gardelia.speexjni;

public final class R {
    public static final class id {
        public static final int text=2131493084;
    }
    public static final class layout {
        public static final int xiph_copyright=2130903118;
    }
    public static final class raw {
        public static final int xiph_copyright=2131099649;
    }
}
