/*
 * Loads packaged icons from a fixed class path folder by name. The public constants are loaded
 * once at class initialization, and each is null if its resource is missing or unreadable.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;

public class Icons {
	public static final Icon FORM_FIELD_OK = getIcon("field-checked18");
	public static final Icon FORM_FIELD_INVALID = getIcon("field-error18");

	public static final Icon ACTIVATION_RESULT_OK = getIcon("ok24x24");
	public static final Icon ACTIVATION_RESULT_ERROR = getIcon("message-error18");
	public static final Icon ACTIVATION_IN_PROGRESS = getIcon("message-info18");

	/**
	 * Names without a dot get ".png" appended, so "ok24x24" loads "ok24x24.png". A name that
	 * already has an extension, such as one ending in ".gif", is used as is.
	 */
	private static InputStream getInputStream(String name) {
		return Icons.class.getClassLoader()
				.getResourceAsStream("org/zeroturnaround/jrebel/ide/common/icons/"
						+ name + (name.indexOf('.') >= 0 ? "" : ".png"));
	}

	public static ImageIcon getAnimatedIcon(String name) {
		InputStream inStream = getInputStream(name);
		try {
			byte[] imageArray = IOUtils.toByteArray(inStream);
			// Reads the raw bytes and lets the AWT toolkit decode them, which keeps animation
			// frames. ImageIO.read in getIcon returns only the first image.
			return new ImageIcon(Toolkit.getDefaultToolkit().createImage(imageArray));
		} catch (IOException e) {
			// ignore
		} finally {
			IOUtils.closeQuietly(inStream);
		}
		return null;
	}
	
	public static ImageIcon getIcon(String name) {
		InputStream inStream = getInputStream(name);
		try {
			// A missing resource gives null instead of throwing.
			if (inStream != null) {
				try {
					return new ImageIcon(ImageIO.read(inStream));
				} catch (IOException e) {
					// ignore
				}
			}
		} finally {
			IOUtils.closeQuietly(inStream);
		}
		return null;
	}

}
