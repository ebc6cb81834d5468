/*
 * Reports no screens: the default device is null and the device list is empty, whatever
 * environment is passed to the constructor.
 */
package edu.soldelix.bglab.beam.web;

import java.awt.GraphicsDevice;
import java.awt.HeadlessException;

public class GraphicsEnvironment {
	public GraphicsEnvironment(java.awt.GraphicsEnvironment environment) {
	}

	public GraphicsDevice getDefaultScreenDevice() throws HeadlessException {
		return null;
	}

	public GraphicsDevice[] getScreenDevices() throws HeadlessException {
		return new GraphicsDevice[0];
	}
}
