/*
 * Stand-in for the game's C++ cocos2d-x engine (not rebuilt): the state its native side holds and
 * the log of every call the Java side makes into it. The shadows beside this file are the native
 * methods; tests and runs read the log and reset both by hand.
 */
package stubs.engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Engine {

    /** Every call into the engine, as "Class.method arguments". */
    public static final List<String> log = new CopyOnWriteArrayList<String>();

    public static String sessionKey;
    public static int level;
    public static int vipLevel;
    public static int decisionDuration;
    public static String eventsBeforePurchase;
    public static String eventsTriggerPurchase;

    public static void reset() {
        log.clear();
        sessionKey = "SK-0001";
        level = 12;
        vipLevel = 3;
        decisionDuration = 45;
        eventsBeforePurchase = "lobby,shop";
        eventsTriggerPurchase = "shop_button";
    }

    static void record(String call) {
        log.add(call);
    }

    /** The calls logged so far whose text starts with the prefix. */
    public static List<String> calls(String prefix) {
        List<String> found = new java.util.ArrayList<String>();
        for (String call : log) {
            if (call.startsWith(prefix)) {
                found.add(call);
            }
        }
        return found;
    }

    static {
        reset();
    }
}
