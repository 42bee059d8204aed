package cn.lorsatix.app;

/**
 * Permission names declared by the app package, used for JPush broadcasts.
 */
public final class Manifest {
    public static final class permission {
        /**  Permission protecting receipt of JPush messages
         */
        public static final String JPUSH_MESSAGE="cn.lorsatix.app.permission.JPUSH_MESSAGE";
    }
}
