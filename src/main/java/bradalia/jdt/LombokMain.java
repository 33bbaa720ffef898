/*
 * Starts the main program so that it shares the Lombok agent's classes. If lombok.launch.Main is
 * missing from the system loader, it prints a message and calls Main.main directly. Otherwise it
 * obtains Lombok's shadow loader and prepend hook by reflection, and builds a loader from this jar
 * plus dist/lib that sends lombok.* lookups to the shadow loader. It registers that loader, makes
 * it the context loader, and runs Main through it.
 */
package bradalia.jdt;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Entry chạy Main dưới agent Lombok: nạp dist/ + dist/lib trong classloader riêng, lớp lombok.* lấy từ shadow classloader của Lombok. Thiếu -javaagent:lombok.jar thì chạy Main bình thường. */
public final class LombokMain {
    private LombokMain() {}

    public static void main(String[] args) throws Throwable {
        Class<?> lombokMain;
        try {
            // initialize=false only checks whether the class is present, without running its
            // static setup.
            lombokMain = Class.forName("lombok.launch.Main", false, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            System.err.println("không có agent Lombok (-javaagent:lombok.jar=ECJ) — chỉ mục không Lombok");
            Main.main(args);
            return;
        }
        Method shadowOf = lombokMain.getDeclaredMethod("getShadowClassLoader");
        shadowOf.setAccessible(true);
        Method prepend = lombokMain.getDeclaredMethod("prependClassLoader", ClassLoader.class);
        prepend.setAccessible(true);
        ClassLoader shadow = (ClassLoader) shadowOf.invoke(null);

        // classloader thứ hai: jar của chính lớp này + dist/lib; lớp lombok.* lấy từ shadow.
        File self = new File(LombokMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File dist = self.getParentFile();
        List<URL> urls = new ArrayList<>();
        urls.add(self.toURI().toURL());
        // listFiles returns null when dist/lib is missing or unreadable.
        File[] libs = new File(dist, "lib").listFiles((d, n) -> n.endsWith(".jar"));
        if (libs == null) throw new IllegalStateException("không thấy " + new File(dist, "lib"));
        // Sorted so the jar search order is stable.
        Arrays.sort(libs);
        for (File f : libs) urls.add(f.toURI().toURL());
        URLClassLoader loader = new URLClassLoader("bradalia-jdt", urls.toArray(new URL[0]),
                ClassLoader.getPlatformClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // lombok.* goes to the shadow loader, so these classes are the same Class objects
                // the agent uses.
                if (name.startsWith("lombok.")) return shadow.loadClass(name); // đồng nhất với agent
                return super.loadClass(name, resolve);
            }
        };
        prepend.invoke(null, loader);
        Thread.currentThread().setContextClassLoader(loader);
        // Main is loaded afresh through the new loader, so it is a different class from the Main
        // called in the fallback path.
        Method main = loader.loadClass(Main.class.getName()).getMethod("main", String[].class);
        try {
            main.invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            // Rethrows Main's own exception instead of the reflection wrapper.
            throw e.getCause();
        }
    }
}
