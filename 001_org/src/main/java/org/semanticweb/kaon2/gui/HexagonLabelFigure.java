/*
 * Draws a fixed label inside a six-sided outline on a diagram, and adds itself to the diagram when
 * it is built. The constructor computes the box, the six corner points and the centred text
 * position once. Paint then only sets the black colour, the outline stroke and the label font,
 * draws, and restores the caller's settings.
 */
package org.semanticweb.kaon2.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import org.semanticweb.kaon2.api.KAON2Exception;

public class HexagonLabelFigure extends Figure {
    
    protected static final int width = 45;
    protected static final int height = 30;
    protected static final int inset = 5;

    protected static final String label;
    protected final int[] xPoints;
    protected final int[] yPoints;
    protected final int textX;
    protected final int textY;

    static {
        // decode the obfuscated label text
        char chars[] = "".toCharArray();
        
        for ( int x=0, mask=0x23; x < chars.length; x++, mask=( x % 5 == 0 ? 0x23 : ( x % 5 == 1 ? 0x25 : ( x % 5 == 2 ? 0x49 : ( x % 5 == 3 ? 0x25 : 0x33 ) ) ) ) )
                chars[x] = (char)( (int)chars[x] ^ mask );
        label = new String( chars ).intern();
    }

    public HexagonLabelFigure( Diagram parent, Graphics2D g2d, int x, int y ) throws KAON2Exception {
        super( parent );
        this.diagram.addFigure( this );

        bounds.x = x;
        // A height of 30 minus 15 centres the box on y, so y itself is the row of the two side
        // points.
        bounds.y = y - 15;
        bounds.width = width;
        bounds.height = height;

        xPoints = new int[6];
        // The corners run clockwise from the left point: with x=100 the x values are 100, 105,
        // 140, 145, 140 and 105, which gives slanted sides 5 pixels wide.
        xPoints[0] = bounds.x;
        xPoints[1] = bounds.x + inset;
        xPoints[2] = bounds.x + bounds.width - inset;
        xPoints[3] = bounds.x + bounds.width;
        xPoints[4] = bounds.x + bounds.width - inset;
        xPoints[5] = bounds.x + inset;

        yPoints = new int[6];
        yPoints[0] = y;
        yPoints[1] = bounds.y;
        yPoints[2] = bounds.y;
        yPoints[3] = y;
        yPoints[4] = bounds.y + bounds.height;
        yPoints[5] = bounds.y + bounds.height;

        FontMetrics metrics = g2d.getFontMetrics( EvaluatorFigure.labelFont );
        // The text is centred in the 45 by 30 box, using the width of the label and its ascent
        // minus its descent.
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
        g2d.drawPolygon( xPoints, yPoints, 6 );

        g2d.setFont( font );
        g2d.setStroke( stroke );
        g2d.setColor( color );
    }

}
