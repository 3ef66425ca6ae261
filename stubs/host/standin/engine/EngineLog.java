/*
 * Stand-in for the native game engine, which is not here: it keeps, in order, each call the
 * engine receives with its arguments, prints it as a line ("engine: timer 3") and does nothing
 * else. The frame step is kept each time but printed once in a row.
 */
package standin.engine;

import java.util.ArrayList;
import java.util.List;

public class EngineLog {
    private static final List<String> calls = new ArrayList<String>();

    public static synchronized void record(String call) {
        if (!call.equals("step") || calls.isEmpty() || !calls.get(calls.size() - 1).equals("step")) {
            System.out.println("engine: " + call);
        }
        calls.add(call);
    }

    /** The calls so far, without the frame steps. */
    public static synchronized List<String> calls() {
        List<String> result = new ArrayList<String>();
        for (String call : calls) {
            if (!call.equals("step")) {
                result.add(call);
            }
        }
        return result;
    }

    public static synchronized int steps() {
        int count = 0;
        for (String call : calls) {
            if (call.equals("step")) {
                count++;
            }
        }
        return count;
    }

    public static synchronized void clear() {
        calls.clear();
    }
}
