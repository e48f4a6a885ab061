// Stand-in for the SolreVex host core (not in this repository, served by no registry): the renderers registered for result classes by the plug-in descriptors.
package com.solrevex.gui.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RendererService {

	private static final Map<Class<?>, List<Class<?>>> RENDERERS = new LinkedHashMap<>();

	public static void registerRenderer(Class<?> objectClass, Class<?> rendererClass) {
		RENDERERS.computeIfAbsent(objectClass, c -> new ArrayList<>()).add(rendererClass);
	}

	/** New instances of the renderers registered for the object's class or a superclass of it. */
	public static List<Renderer> getRenderers(Object object) {
		List<Renderer> result = new ArrayList<>();
		for (Map.Entry<Class<?>, List<Class<?>>> entry : RENDERERS.entrySet()) {
			if (entry.getKey().isInstance(object)) {
				for (Class<?> rendererClass : entry.getValue()) {
					try {
						result.add((Renderer) rendererClass.getConstructor().newInstance());
					} catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
						System.err.println("Renderer " + rendererClass.getName() + " cannot be created: " + e);
					}
				}
			}
		}
		return result;
	}
}
