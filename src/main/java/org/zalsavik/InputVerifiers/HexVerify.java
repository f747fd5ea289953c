package org.zalsavik.InputVerifiers;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class HexVerify extends InputVerifier {
	protected long max = 0;

	public HexVerify(long max) {
		this.max = max;
	}

	@Override
	public boolean verify(JComponent component) {
		JTextField tf = (JTextField) component;
		long val = 0;
		try {
			val = Long.parseLong(tf.getText(), 16);
		} catch (NumberFormatException e) {
			return false;
		}
		// The bound is exclusive: with max 0x100, "FF" passes and "100" fails, as does "-1".
		if (val < 0 || val >= max)
			return false;
		return true;
	}

}
