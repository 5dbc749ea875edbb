package us.obdatia.frm;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
