/*
 * Holds one RemotingContext, built when the class initializes, and returns that same instance to
 * every caller.
 */
package org.zeroturnaround.jrebel.ide.common;

import com.talnolio.jrebel.remoting.RemotingContext;

public class IdeRemoting {

	private static final RemotingContext instance = new RemotingContext();

	public static RemotingContext getInstance() {
		return instance;
	}

}
