package out.jnlpba.conll.old.neww.hank;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.Timer;

public class CRF_tempBamt {
	private int speed = 2; // speed of the ball
	/**
	 * grad runs clockwise from straight up: 0 moves up and 90 moves right.
	 */
	private long grad; // direction of the ball in
	// degrees(0-360)

	private int x = 100; // position of the ball on x-axis
	private int top = 0; // the best score
	public Timer t; // timer for creating new positions
	private int y = 0; // position of the ball on y-axis
	private static int OBEN = 1;
	private static int RECHTS = 2;
	private static int UNTEN = 3;
	private static int LINKS = 4;
	private CRF_oldTEST ball; // component 
	private CRF_oldTEST paddle; // component
	private JLabel text; // component
	int delay=10;
	ActionListener taskPerformer = new ActionListener() {// a new position is
		// computed on each
		// timer tick
		public void actionPerformed(ActionEvent evt) {
			newPosition();
		}
	};

	public void newPosition() { //checks the new position of the ball
		
		int tempX = 0;
		int tempY = 0;
		
		double radGrad=Math.toRadians((double)grad);
		
		//makes a ditribution of speed to x and y axis
		tempX=(new Long(Math.round((Math.sin(radGrad)*speed)))).intValue();
		// For example, with grad 135 and speed 2, sin gives 1.41, which rounds to 1. The cos term
		// gives -1.41, so tempY is 1. The ball moves down and to the right.
		tempY=-1*(new Long(Math.round((Math.cos(radGrad)*speed)))).intValue();
		
		x+=tempX;
		y+=tempY;
	
		ball.setLocation(x, y); // sets the position of the ball
		ball.repaint(); // repaints the ball
		// simulates the movement of the ball
		//Checks if the ball had contact with the border of the field
		if (x < 0) {
			x=0;
			wand(LINKS);
		}
		if (x > 190) {
			x=190;
			wand(RECHTS);
		}
		if (y < 0) {
			y=0;
			wand(OBEN);
		}
		if (y > 257) {			
			//checks if the paddle lost the game
			if (paddle.getLocation().x > x+5|| (x+5) > paddle.getLocation().x + 50) {
				// Speed grows by 1 only on top-wall hits, so speed - 2 counts them since the last
				// reset.
				if (speed - 2 > top) {
					top = speed - 2;
					text.setText("Top: " + top);
				}
				speed = 2;
				// The restart direction lies between 135 and 225 degrees, always downward.
				grad=180;
				while(grad==180){ //if grad=180, u dont have a distribution on both directions
					grad=135+Math.round(Math.random()*90);
				}
				x=100;
				y=0;
				return;
			}
			// Hits on the paddle's outer 5 pixels turn the ball 10 degrees.
			if (paddle.getLocation().x <= (x+5) && (x+5) <= paddle.getLocation().x + 5) { // little left of the paddle is accessed
				grad = grad + 10;
			}
			if (paddle.getLocation().x + 45 <= (x+5) && (x+5) <= paddle.getLocation().x + 50) { // little right of the paddle is accessed
				grad = grad - 10;
			}
			y=257;
			wand(UNTEN);
		}

	}

	public CRF_tempBamt(CRF_oldTEST ball, CRF_oldTEST paddle, JLabel text) {
		this.ball = ball;
		this.paddle = paddle;
		this.text = text;
		grad=180;
		while(grad==180){
			grad=135+Math.round(Math.random()*90);
			
		}
		t=new Timer(delay, taskPerformer);// timer
		t.start();// timer
		
	}

	/**
	 * Each wall mirrors grad across that wall. For example, hitting the top at 300 degrees gives
	 * 240.
	 */
	public void wand(int side) {//changes the direction up,down, right,left
		if (side == OBEN) {
			if (grad >= 270 && grad < 360) grad = 180 + (360 - grad);
			if (grad == 0) grad = 180;
			if (grad <= 90 && grad > 0) grad = 180 - grad;
			speed=speed+1;
		}
		if (side == RECHTS) {
			if (grad >= 0 && grad < 90) grad = 360 - grad;
			if (grad == 90) grad = 270;
			if (grad > 90 && grad <= 180) grad = 360 - (grad);
		}
		if(side==UNTEN){		

			if(grad>=90&&grad<180) grad=180-grad;
			if(grad==180) grad=0;
			if(grad>180&&grad<=270) grad=360-(grad-180);		
		}
		if(side==LINKS){
			if(grad>=180&&grad<270) grad=270-(grad-180)-90;
			if(grad==270) grad=90;
			if(grad>270&&grad<=360) grad=360-(grad);
		}
	}
}
