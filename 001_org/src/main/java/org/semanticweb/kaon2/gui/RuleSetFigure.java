/*
 * Lays out and draws one rule-set evaluation as a coloured bar, with each evaluator set's rule
 * text and a column of evaluator figures to the right of the bar. The constructor walks the sets
 * in order, creates an EvaluatorFigure for every evaluator and records each figure's vertical
 * midpoint in a RuleEntry. Paint then uses those stored positions to draw the rule text and the
 * connecting lines. Selection only switches the bar colour between green and pink.
 */
package org.semanticweb.kaon2.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.RuleSetEvaluation;
import org.semanticweb.kaon2.EvaluatorSet;
import org.semanticweb.kaon2.Evaluator2;
import org.semanticweb.kaon2.AbstractRuleNode;
import org.semanticweb.kaon2.RuleMatcher;

public class RuleSetFigure extends Figure {

    protected static final Stroke outlineStroke = new BasicStroke(2);
    protected static final int boxWidth = 20;
    protected static final int spacing = 10;
    protected static final int offset = 10;

    protected final RuleSetEvaluation rules;
    protected final int rowHeight;
    protected final int ascent;
    protected final RuleEntry[] entries;

    protected boolean selected;

    public RuleSetFigure( Diagram parent, Graphics2D graphics, RuleSetEvaluation rules, int x, int y ) throws KAON2Exception {
        super( parent );
        this.rules = rules;

        diagram.bindFigure( this.rules, this );

        FontMetrics metrics = graphics.getFontMetrics( EvaluatorFigure.labelFont );
        // One text row is ascent plus descent; the rule text takes this height plus 5 pixels
        // before the first evaluator figure.
        rowHeight = metrics.getAscent() + metrics.getDescent();
        ascent = metrics.getAscent();

        bounds.x = x;
        bounds.y = y;
        bounds.width = boxWidth;

        EvaluatorSet[] sets = rules.getEvaluatorSets();
        entries = new RuleEntry[sets.length];

        int dy = y;

        for ( int i = 0; i < sets.length; i++ ) {
            if ( i != 0 )
                dy += spacing;

            Evaluator2[] es = sets[i].getEvaluators();

            Rule rule;
            // The rule is taken from the first evaluator only, so each set needs at least one
            // evaluator, and that evaluator must be either a RuleMatcher or an AbstractRuleNode.
            if ( es[0] instanceof RuleMatcher )
                rule = ( ( RuleMatcher ) es[0] ).getRule();
            else
                rule = ( ( AbstractRuleNode ) es[0] ).getRule();

            // This local shadows the static offset and records the top of this set's rule text.
            int offset = dy;

            dy += rowHeight + 5;
            String txt = EvaluatorFigure.formatRule( rule, this.diagram.getNamespaces() );
            int[] nys = new int[es.length];

            for ( int j = 0; j < nys.length; j++ ) {
                if ( j != 0 )
                    dy += spacing;

                Evaluator2 e = es[j];
                // Evaluator figures sit two spacings (20 pixels) to the right of the bar; each
                // figure's height advances dy, with 10 more between figures.
                Figure ree = new EvaluatorFigure( this.diagram, graphics, e, bounds.x + bounds.width + 2 * spacing, dy, false );
                dy += ree.getBounds().height;

                nys[j] = ree.getBounds().y + ree.getBounds().height / 2;
            }

            entries[i] = new RuleEntry( txt, offset, nys );
        }

        // For example, one set with one 40-pixel figure and a 15-pixel row gives a height of 15 +
        // 5 + 40 = 60.
        bounds.height = ( dy - y );
    }

    @Override
    public void paint( Graphics2D g2d ) {
        Color color = g2d.getColor();
        if ( this.selected )
            g2d.setColor( Color.GREEN );
        else
            g2d.setColor( Color.PINK );
        g2d.fillRect( bounds.x, bounds.y + 1, boxWidth, bounds.height - 2 );

        g2d.setColor( Color.BLACK );
        Stroke stroke = g2d.getStroke();
        g2d.setStroke( outlineStroke );
        g2d.drawRect( bounds.x, bounds.y + 1, boxWidth, bounds.height - 2 );
        g2d.setStroke( stroke );

        Font font = g2d.getFont();
        g2d.setFont( EvaluatorFigure.labelFont );
        // The text starts five spacings to the right of the bar, three beyond where the evaluator
        // figures begin.
        int dx = bounds.x + bounds.width + 2 * spacing + 3 * spacing;
        for ( int i = 0; i < entries.length; i++ ) {
            RuleEntry entry = entries[i];

            g2d.drawString( entry.text, dx, entry.y + ascent );

            int j = 0;
            // Joins the bar to the first evaluator; the later evaluators hang off a vertical line
            // one spacing from the bar.
            g2d.drawLine( bounds.x + bounds.width, entry.childYs[0], bounds.x + bounds.width + 2 * spacing, entry.childYs[j] );
            // connect the remaining evaluators of the set to the first one
            for ( j = 1; j < entry.childYs.length; j++ ) {
                g2d.drawLine( bounds.x + boxWidth + spacing, entry.childYs[0], bounds.x + boxWidth + spacing, entry.childYs[j] );
                g2d.drawLine( bounds.x + boxWidth + spacing, entry.childYs[j], bounds.x + boxWidth + 2 * spacing, entry.childYs[j] );
            }
        }
        g2d.setFont( font );
        g2d.setColor( color );
    }

    @Override
    public void select() { this.selected = true; }
    @Override
    public void deselect() { this.selected = false; }
}
