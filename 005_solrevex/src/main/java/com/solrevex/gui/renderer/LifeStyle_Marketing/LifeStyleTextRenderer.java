package com.solrevex.gui.renderer.LifeStyle_Marketing;

import com.solrevex.gui.renderer.DefaultTextRenderer;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.LifeStyle_Marketing.LifeStyleModel;
import com.solrevex.operator.LifeStyle_Marketing.LifeStyle_Targeting;

import java.awt.Component;
import java.awt.Image;
import java.net.URL;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;

/**
 * Renderer for Life style.
 */
public class LifeStyleTextRenderer extends DefaultTextRenderer {

	public static String localImageSrc = "http:\\gray_arrow.jpg";

	private LifeStyleToolTipEditorPane resultText;

	/**
	 * Loads each key of urlsMap as a file under /img/ and caches the image under the URL string
	 * mapped to it. An entry that fails (a malformed URL or an unreadable resource) is skipped,
	 * and the remaining entries are still cached.
	 */
	private HashMap<String, String> GetImages(JEditorPane resultPane, HashMap<String, String> urlsMap) {

		URL url = null;
		String sURL = null;
		@SuppressWarnings("unchecked")
		Dictionary<URL, Image> cache = (Dictionary<URL, Image>) resultPane.getDocument().getProperty("imageCache");
		// Initialize image cache for local images
		if (cache == null) {
			// Kept as the document's "imageCache" property so the HTML view can take these images
			// from it by URL.
			cache = new Hashtable<URL, Image>();
			resultPane.getDocument().putProperty("imageCache", cache);
		}

		// Load the image
		if (cache != null) {
			// Load each image from the resources into the cache under its URL
			for (String imageFile : urlsMap.keySet()) {
				url = LifeStyle_Targeting.class.getResource("/img/" + imageFile);
				try {
					sURL = urlsMap.get(imageFile);
					URL u = new URL(sURL);
					cache.put(u, ImageIO.read(url));
					urlsMap.put(imageFile, sURL);
				} catch (Exception e2) {
					continue;
				}
			}
		}

		return urlsMap;
	}

	private static String escapeHtml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		resultText = new LifeStyleToolTipEditorPane();
		if (renderable instanceof LifeStyleModel) {
			// The model is set before the HTML so that link actions in the page can call back into
			// it.
			resultText.setModel(((LifeStyleModel) renderable));
			resultText.setText(((LifeStyleModel) renderable).getHTML());
			GetImages(resultText, ((LifeStyleModel) renderable).getURLs());
		} else {
			// Other renderables show their class name as a heading and their toString() as
			// preformatted text.
			String text = escapeHtml(renderable.toString());
			resultText.setText("<html><h1>" + renderable.getClass().getSimpleName() + "</h1><pre>" + text + "</pre></html>");
		}
		return new ExtendedJScrollPane(resultText);
	}
}
