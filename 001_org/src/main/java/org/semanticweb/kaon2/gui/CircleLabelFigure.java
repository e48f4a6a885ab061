/*
 * Draws a fixed label centred inside an ellipse on a diagram, for a cursor element that it binds
 * to itself in the diagram. The constructor places the 45 by 30 box and computes the text position
 * once from the label font's metrics, so paint only draws. The description text is kept apart from
 * the drawn label: getText returns null until refreshText has copied the element's description.
 */
package org.semanticweb.kaon2.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.SqlQueryCursor;

public class CircleLabelFigure extends Figure {

    protected static final int width = 45;
    protected static final int height = 30;

    protected static final String label;
    protected final SqlQueryCursor element;

    protected final int textX;
    protected final int textY;
    protected String text;

    static {
        // decode the obfuscated label text
        char chars[] = "".toCharArray();
        for ( int x = 0, mask = 0x55; x < chars.length; x++, mask = x % 5 == 0 ? 0x55 : ( x % 5 == 1 ? 0x7F : ( x % 5 == 2 ? 0x79 : ( x % 5 == 3 ? 0x24 : 0x36 ) ) ) )
            chars[x] = (char)((int)chars[x] ^ mask);
        label = new String(chars).intern();
    }

    public CircleLabelFigure( SqlQueryCursor element, Diagram parent, Graphics2D g2d, int x, int y ) throws KAON2Exception {
        super( parent );
        this.element = element;
        this.diagram.bindFigure( this.element, this );

        bounds.x = x;
        // The box is 30 pixels high, so moving it up by 15 centres it vertically on the given y.
        bounds.y = y - 15;
        bounds.width = width;
        bounds.height = height;

        FontMetrics metrics = g2d.getFontMetrics( EvaluatorFigure.labelFont );

        // This centres the text: with a box width of 45 and a text width of 25, textX is x + 10,
        // and textY puts the baseline so that the ascent-minus-descent span sits in the middle of
        // the box.
        this.textX = bounds.x + ( bounds.width - metrics.stringWidth( label ) ) / 2;
        this.textY = bounds.y + ( bounds.height + metrics.getAscent() - metrics.getDescent() ) / 2;
    }

    @Override
    public void paint( Graphics2D g2d ) {
        Color color = g2d.getColor();

        g2d.setColor( Color.BLACK );

        Stroke stroke = g2d.getStroke();
        g2d.setStroke( OutlineStyle.stroke );

        Font font = g2d.getFont();
        g2d.setFont( EvaluatorFigure.labelFont );

        g2d.drawString( label, this.textX, this.textY );
        g2d.drawArc( bounds.x, bounds.y, bounds.width, bounds.height, 0, 360 );

        g2d.setFont( font );
        g2d.setStroke( stroke );
        g2d.setColor( color );
    }

    @Override
    public String getText() {
        return this.text;
    }

    @Override
    public void refreshText() {
        this.text = this.element.getDescription();
    }

}
