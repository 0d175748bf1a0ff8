package com.daldazo.ASMRMakeupBeautySalon;

import com.dalrevex.sdk.cocos.helper.HelperInterface;

import localserver.LocalServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * The start: runs the app in Robolectric and does the engine's part. It builds the Application and
 * the launcher Activity, then reads bridge calls, one a line: a HelperInterface method name and its
 * arguments (the rest of the line as one string argument, or a JSON array of arguments). "idle MS"
 * waits MS milliseconds and runs the main looper as far on. Each call is made on the main thread; after it the main
 * looper runs, and every JS string the app sent to the engine is printed as "JS> ...", a return
 * value as "=> ...". The local server stands in for the project's own servers. Input: the file named by -Dhost.input, or standard input.
 */
@RunWith(RobolectricTestRunner.class)
public class HostDriver {
    private static final PrintStream out = System.out;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(HostDriver.class);
        result.getFailures().forEach(f -> out.println("host failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String input = System.getProperty("host.input", "-");
        LocalServer.start(LocalServer.DEFAULT_PORT);
        AppTestSupport.launch();
        int printed = print(0);
        try (BufferedReader reader = new BufferedReader(input.equals("-") || input.isEmpty()
                ? new InputStreamReader(System.in) : new FileReader(input))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                out.println("> " + line);
                try {
                    call(line);
                } catch (Exception e) {
                    out.println("error: " + (e.getCause() != null ? e.getCause() : e));
                }
                printed = print(printed);
            }
        }
        AppTestSupport.reset();
        LocalServer.stop();
    }

    private static int print(int from) {
        AppTestSupport.idle();
        List<String> js = AppTestSupport.js();
        for (int i = from; i < js.size(); i++) {
            out.println("JS> " + js.get(i));
        }
        return js.size();
    }

    private static void call(String line) throws Exception {
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1).trim();
        if (name.equals("idle")) {
            Thread.sleep(Long.parseLong(rest));
            ShadowLooper.idleMainLooper(Long.parseLong(rest), java.util.concurrent.TimeUnit.MILLISECONDS);
            return;
        }
        JSONArray args = rest.startsWith("[") ? new JSONArray(rest) : new JSONArray();
        if (!rest.isEmpty() && !rest.startsWith("[")) args.put(rest);
        for (Method m : HelperInterface.class.getMethods()) {
            if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == args.length()) {
                Object[] values = new Object[args.length()];
                Class<?>[] types = m.getParameterTypes();
                for (int i = 0; i < values.length; i++) {
                    values[i] = types[i] == int.class ? args.getInt(i)
                            : types[i] == boolean.class ? args.getBoolean(i) : args.get(i).toString();
                }
                Object value = m.invoke(null, values);
                if (m.getReturnType() != void.class) out.println("=> " + value);
                return;
            }
        }
        throw new IllegalArgumentException("no HelperInterface method " + name + " with " + args.length() + " arguments");
    }
}
