/*
 * Shows a 200x267 undecorated window for a paddle-and-ball game: an image panel holds the ball,
 * paddle and score label at fixed positions, and CRF_tempBamt moves the ball on its own timer. The
 * frame handles its own mouse events, so horizontal motion drives the paddle and a click stops the
 * timer and closes the window.
 */
package out.jnlpba.conll.old.neww.hank;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class CRF_overallTEST extends JFrame implements MouseListener,
		MouseMotionListener {
	private static final long serialVersionUID = 1L;
	// Hier das Bild
	private CRF_oldTEST viewComponent = new CRF_oldTEST();
	private CRF_oldTEST ball = new CRF_oldTEST();
	private CRF_oldTEST paddle = new CRF_oldTEST();
	private JLabel text = new JLabel();

	private CRF_tempBamt CRFgam;

	public CRF_overallTEST(String name) {
		super(name);

		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(200, 267);
		setUndecorated(true);
		setResizable(false);
		// A null layout is needed because every child is placed by setBounds and setLocation
		// below.
		setLayout(null);
		try {
			URL url = getClass().getResource("Felix.jpg");
			viewComponent.setImage(getToolkit().getImage(url));

			url = getClass().getResource("ball_small.gif");
			ball.setImage(getToolkit().getImage(url));

			url = getClass().getResource("paddle_small.gif");
			paddle.setImage(getToolkit().getImage(url));

		} catch (Exception e) {
			e.printStackTrace();
		}

		viewComponent.setBounds(0, 0, 200, 267);
		add(viewComponent);
		viewComponent.setLayout(null);

		ball.setBounds(0, 0, 10, 10);
		ball.setLocation(100, 0);
		ball.setOpaque(true);

		paddle.setBounds(0, 0, 50, 20);
		// An x of -25 centers the 50-wide paddle on x=0, and a y of 257 puts it at the bottom edge
		// that CRF_tempBamt uses for its bounce check.
		paddle.setLocation(-25, 257);
		paddle.setOpaque(true);

		text.setText("Top:");
		text.setBounds(0, 0, 55, 18);
		text.setLocation(2, 2);
		text.setOpaque(true);

		viewComponent.add(ball);
		viewComponent.add(paddle);
		viewComponent.add(text);

		setCursor(Cursor.CROSSHAIR_CURSOR);
		CRFgam = new CRF_tempBamt(ball, paddle, text);

		addMouseListener(this);
		addMouseMotionListener(this);
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

		// Centers the window, for example on a 1920x1080 screen left=(1920-200)/2=860 and
		// top=(1080-267)/2=406.
		int left = (d.width - getSize().width) / 2;
		int top = (d.height - getSize().height) / 2;
		setLocation(left, top);
		setVisible(true);

	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
		CRFgam.t.stop();// stops Timer
		dispose(); // terminates program
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
		// Subtracting 25 keeps the 50-pixel paddle centered on the cursor, and only its x follows
		// the mouse.
		paddle.setLocation(e.getX() - 25, 257);
	}

	public void mouseDragged(MouseEvent e) {
	}

	public static void main(String[] args) {
		new CRF_overallTEST("Developer");

	}
}
