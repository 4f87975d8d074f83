package com.alririx.common.kit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Finds classes on the classpath, in class folders and in jar files.
 */
public class ClassScanner {

	/**
	 * The classes in the package and its subpackages that carry the annotation, also through
	 * an @Inherited annotation of a superclass. Classes that cannot be loaded are skipped.
	 */
	public static Set<Class<?>> scanByAnnotation(String packageName, Class<? extends Annotation> annotation) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		String path = packageName.replace('.', '/');
		List<String> names = new ArrayList<>();
		try {
			Enumeration<URL> urls = loader.getResources(path);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if ("jar".equals(url.getProtocol())) {
					JarURLConnection connection = (JarURLConnection) url.openConnection();
					connection.setUseCaches(false);
					try (JarFile jar = connection.getJarFile()) {
						for (JarEntry entry : Collections.list(jar.entries())) {
							if (entry.getName().startsWith(path + "/")) {
								names.add(entry.getName());
							}
						}
					}
				} else if ("file".equals(url.getProtocol())) {
					Path root = Paths.get(url.toURI());
					try (Stream<Path> files = Files.walk(root)) {
						files.forEach(file -> names.add(path + "/" + root.relativize(file).toString().replace('\\', '/')));
					}
				}
			}
		} catch (IOException | URISyntaxException e) {
			throw new RuntimeException(e);
		}

		Set<Class<?>> classSet = new LinkedHashSet<>();
		for (String name : names) {
			if (!name.endsWith(".class")) {
				continue;
			}
			try {
				Class<?> clazz = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
				if (clazz.isAnnotationPresent(annotation)) {
					classSet.add(clazz);
				}
			} catch (ClassNotFoundException | LinkageError e) {
				// not loadable here, e.g. a class whose dependencies are not on the classpath
			}
		}
		return classSet;
	}
}
