package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class SwingUtils {

	private SwingUtils() {
	}

	/**
	 * Runs the operation on the event dispatch thread: now if called there, later otherwise.
	 */
	public static void safeSwingOperation(Runnable operation) {
		if (SwingUtilities.isEventDispatchThread()) {
			operation.run();
		}
		else {
			SwingUtilities.invokeLater(operation);
		}
	}

	/**
	 * Runs the operation on the event dispatch thread and waits for it to finish.
	 */
	public static void safeSwingOperationBlocking(Runnable operation) {
		if (SwingUtilities.isEventDispatchThread()) {
			operation.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(operation);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		}
	}

	public static Color getDefaultJLabelTextColor() {
		Color color = UIManager.getColor("Label.foreground");
		return color != null ? color : new JLabel().getForeground();
	}

	/**
	 * @return a label showing the text if it is HTML (so that a dialog renders it), else the text itself
	 */
	public static Object decodeStringToStringOrJLabel(String text) {
		if (text != null && (StringUtils.isWellFormedHtml(text) || StringUtils.hasHtmlElements(text))) {
			return new JLabel(StringUtils.isWellFormedHtml(text) ? text : "<html>" + text + "</html>");
		}
		return text;
	}
}
