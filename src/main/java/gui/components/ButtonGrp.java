package gui.components;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/** Panel holding a group of buttons. */
public class ButtonGrp extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Two buttons side by side */
	public void hSetup(JButton a, JButton b) {
		setLayout(new GridLayout(1, 2));
		add(a);
		add(b);
	}

	/** Two buttons one above the other */
	public void vSetup(JButton a, JButton b) {
		setLayout(new GridLayout(2, 1));
		add(a);
		add(b);
	}
}
