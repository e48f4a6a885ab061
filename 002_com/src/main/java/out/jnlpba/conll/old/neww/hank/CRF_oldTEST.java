package out.jnlpba.conll.old.neww.hank;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * A panel that shows an image scaled to its size (the field, the ball and the paddle of the game).
 */
public class CRF_oldTEST extends JPanel {

	private static final long serialVersionUID = 1L;

	private Image image;

	public void setImage(Image image) {
		this.image = image;
		repaint();
	}

	public Image getImage() {
		return image;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image != null) {
			g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
		}
	}
}
