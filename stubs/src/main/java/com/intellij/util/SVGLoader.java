// Stand-in for the platform's SVGLoader: renders an SVG image at a scale, handing the drawing on to the jsvg library.
package com.intellij.util;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.LoaderContext;
import com.github.weisj.jsvg.view.FloatSize;
import com.github.weisj.jsvg.view.ViewBox;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class SVGLoader {
  private SVGLoader() {
  }

  public static Image load(URL url, float scale) throws IOException {
    try (InputStream stream = url.openStream()) {
      return load(stream, scale);
    }
  }

  public static Image load(InputStream stream, float scale) throws IOException {
    SVGDocument document = new com.github.weisj.jsvg.parser.SVGLoader().load(stream, null, LoaderContext.createDefault());
    if (document == null) throw new IOException("Not an SVG image");
    FloatSize size = document.size();
    BufferedImage image = new BufferedImage(Math.max(1, Math.round(size.width * scale)), Math.max(1, Math.round(size.height * scale)),
                                            BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    try {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      document.render(null, g, new ViewBox(image.getWidth(), image.getHeight()));
    }
    finally {
      g.dispose();
    }
    return image;
  }
}
