package au.evsatix;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
