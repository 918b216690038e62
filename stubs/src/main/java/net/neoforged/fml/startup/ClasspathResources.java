// Stand-in only (no NeoForge counterpart): lists the files under a top folder ("data", "assets", "com") of
// every class-path root, directories and jars alike, in class-path order, and the classes of a root that carry
// an annotation. The launcher's resource packs, its @Mod scan and the plug-in scans read through it; NeoForge's
// mod-file scan data and pack system are left out.
package net.neoforged.fml.startup;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

final class ClasspathResources {
    /** One file: its path from the class-path root ("data/x/tags/block/a.json") and where to read it. */
    record Entry(String path, URL url) {
        InputStream open() throws IOException { return url.openStream(); }
    }

    private ClasspathResources() {}

    /** Every file whose path starts with prefix (e.g. "data/"), from every root holding the prefix's top folder. */
    static List<Entry> list(String prefix) {
        String top = prefix.substring(0, prefix.indexOf('/'));
        List<Entry> out = new ArrayList<>();
        try {
            Enumeration<URL> roots = Launcher.class.getClassLoader().getResources(top);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                String s = url.toString();
                list(new URL(s.substring(0, s.length() - top.length())), prefix, out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    /** Every file whose path starts with prefix in one class-path root (a "file:.../" or "jar:...!/" URL). */
    static void list(URL root, String prefix, List<Entry> out) throws IOException {
        if (root.getProtocol().equals("file")) {
            Path base;
            try {
                base = Paths.get(root.toURI());
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            Path dir = base.resolve(prefix);
            if (!Files.isDirectory(dir)) return;
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path p : files.filter(Files::isRegularFile).sorted().toList()) {
                    out.add(new Entry(base.relativize(p).toString().replace('\\', '/'), p.toUri().toURL()));
                }
            }
        } else if (root.getProtocol().equals("jar")) {
            JarURLConnection c = (JarURLConnection) root.openConnection();
            c.setUseCaches(false);
            try (JarFile jar = c.getJarFile()) {
                for (JarEntry e : jar.stream().filter(e -> !e.isDirectory() && e.getName().startsWith(prefix)).toList()) {
                    out.add(new Entry(e.getName(), new URL(root, e.getName())));
                }
            }
        }
    }

    /** The classes of one root whose class files name the annotation and that carry it (loaded, not initialised). */
    static List<Class<?>> classesAnnotated(URL root, Class<? extends Annotation> annotation) throws IOException {
        String descriptor = "L" + annotation.getName().replace('.', '/') + ";";
        List<Entry> files = new ArrayList<>();
        list(root, "", files);
        List<Class<?>> out = new ArrayList<>();
        for (Entry e : files) {
            if (!e.path().endsWith(".class")) continue;
            try (InputStream in = e.open()) {
                if (!new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains(descriptor)) continue;
            }
            String name = e.path().substring(0, e.path().length() - ".class".length()).replace('/', '.');
            try {
                Class<?> c = Class.forName(name, false, Launcher.class.getClassLoader());
                if (c.isAnnotationPresent(annotation)) out.add(c);
            } catch (ClassNotFoundException | LinkageError ex) {
                // not loadable here: skipped
            }
        }
        return out;
    }
}
