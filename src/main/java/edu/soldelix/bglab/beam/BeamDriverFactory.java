package edu.soldelix.bglab.beam;

import edu.soldelix.bglab.io.FileReaders;
import edu.soldelix.bglab.util.UberProperties;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the driver that driver.id names, a class in this package.
 */
public class BeamDriverFactory {

	/** Driver names are given relative to this package; the trailing dot joins them. */
	public static final String DRIVER_PACKAGE = "edu.soldelix.bglab.beam.";

	/**
	 * @param threadID   the driver's name, the group's key where the group is keyed
	 * @param properties
	 * @return the driver
	 */
	public static BeamDriver buildBeamDriver(String threadID, UberProperties properties) {
		return build(new Class<?>[] { String.class, UberProperties.class }, threadID, properties);
	}

	/**
	 * @param threadID   the driver's name
	 * @param properties
	 * @param group      the gene numbers of the group
	 * @return the driver
	 */
	public static BeamDriver buildBeamDriver(String threadID, UberProperties properties, int[] group) {
		return build(new Class<?>[] { String.class, UberProperties.class, int[].class }, threadID, properties, group);
	}

	/**
	 * @param properties
	 * @param keyFile    one group key a line
	 * @return a driver for each key, named after it
	 * @throws IOException when the key file can't be read
	 */
	public static BeamDriver[] buildBeamDrivers(UberProperties properties, String keyFile) throws IOException {
		List<BeamDriver> drivers = new ArrayList<>();
		for (String key : FileReaders.readLines(keyFile))
			if (key.trim().length() > 0)
				drivers.add(buildBeamDriver(key.trim(), properties));
		return drivers.toArray(new BeamDriver[0]);
	}

	private static BeamDriver build(Class<?>[] argClasses, Object... args) {
		String className = DRIVER_PACKAGE + ((UberProperties) args[1]).getProperty("driver.id");
		try {
			return (BeamDriver) Class.forName(className).getConstructor(argClasses).newInstance(args);
		} catch (InvocationTargetException e) {
			throw new RuntimeException("Couldn't create driver " + args[0] + ": " + e.getCause(), e.getCause());
		} catch (Exception e) {
			throw new RuntimeException("Couldn't create driver " + className + ".", e);
		}
	}
}
