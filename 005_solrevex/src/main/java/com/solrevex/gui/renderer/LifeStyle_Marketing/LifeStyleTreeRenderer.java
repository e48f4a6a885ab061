package com.solrevex.gui.renderer.LifeStyle_Marketing;

import com.solrevex.gui.renderer.models.TreeModelGraphRenderer;

/**
 * Renderer for Life style.
 */
public class LifeStyleTreeRenderer extends TreeModelGraphRenderer {}
