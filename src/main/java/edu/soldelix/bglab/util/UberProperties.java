/*
 * Extends Java properties with trimmed lookups, typed getters that fail loudly on unparsable
 * values, and a shared default set chosen when the class loads. The static block below reads
 * default.param from GlobalParams.paramFileRoot() if that file exists, and otherwise builds a
 * fixed set in code. The constructors that take a file name read it immediately and turn any read
 * failure into IllegalArgumentException. Some constructors also reconfigure log4j through logInit.
 * loadPropertiesFile is a separate static helper that finds a file next to the compiled class or
 * jar, falling back to the classpath.
 */
package edu.soldelix.bglab.util;

import edu.soldelix.bglab.GlobalParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class UberProperties extends Properties
{
    static Logger logger = Logger.getLogger(UberProperties.class);

    /**
     * Assigned once, in the static block below, before any other code can use the class.
     */
    public static UberProperties DEFAULT_PROPERTIES;
    static
    {
        // If the file exists but cannot be read, the String constructor throws
        // IllegalArgumentException. Inside a static initializer the language surfaces that as
        // ExceptionInInitializerError, so the class then fails to load.
        if (new File(GlobalParams.paramFileRoot() + "default.param").exists())
        {
            UberProperties.DEFAULT_PROPERTIES = new UberProperties(
                    GlobalParams.paramFileRoot() + "default.param");
        }
        else
        {
            UberProperties.DEFAULT_PROPERTIES = getHardCodedProperties();
        }
    }

    /**
     * Every value is stored as a string, so the typed getters parse it on demand: "-Infinity"
     * becomes negative infinity through getDoubleProperty, and ".3" becomes 0.3. Keys stored as ""
     * would make getDoubleProperty or getIntProperty throw. Building this object runs the
     * no-argument constructor, which also configures log4j.
     */
    protected static UberProperties getHardCodedProperties()
    {
        UberProperties props = new UberProperties();

        props.put("seq.organism", "yeast");
        props.put("seq.genes.names.master", "yeast_IDs.txt");
        props.put("out.sum.test.value", "");
        props.put("finder.id", "SuffixArrayMotifFinder");
        props.put("filter.score.min", "-Infinity");
        props.put("beam.group.coverage.min", "0.5");
        props.put("driver.run.bipartites", "true");
        props.put("beam.motif.length.min", "5");
        props.put("ambiguizer.method", "LO");
        props.put("beam.motif.growth.bidirectional", "true");
        props.put("seq.gene.length", "809");
        props.put("driver.id", "BeamDriver");
        props.put("filter.name", "phi");
        props.put("filter.ambiguizer.phi", "0.3");
        props.put("driver.run.bipartite.reconstructor", "false");
        props.put("filter.phi.bipartite.min", "0.5");
        props.put("beam.discard.overlaps.before", "false");
        props.put("driver.run.bipartite.LO", "false");
        props.put("seq.group.master", "yeast_regulons.txt");
        props.put("scorer.id", "OccurrenceKSScorer");
        props.put("scorer.prior.use", "true");
        props.put("seq.group.source", "key");
        props.put("seq.id", "yeast_up800Sequences");
        props.put("beam.group.count.min", "2");
        props.put("beam.bipartite.ncount.max", "11");
        props.put("driver.biological.summary.beam.count", "2");
        props.put("bipartite.LO.count", "5");
        props.put("seq.group.artificial.root",
                "/d7/bglab/old_beam_suite/geneLists/");
        props.put("seq.group.motif.master", "yeast_regulon_motifs.txt");
        props.put("beam.motif.length.max", "20");
        props.put("filter.phi.relaxed.min", ".3");
        props.put("scorer.bipartite.id", "OccurrenceScorer");
        props.put("out.file", "latestTest.txt");
        props.put("bipartite.reconstruct.count", "5");
        props.put("out.progress.write", "false");
        props.put("out.test.id", "unknown");
        props.put("ambiguizer.motif.min.non.N.count", "5");
        props.put("finder.discard.overlaps", "false");
        props.put("beam.userevcomp", "true");
        props.put("filter.timing.ambiguizer.before", "false");
        props.put("filter.phi.beam.min", ".01");
        props.put("out.root", "testResults/");
        props.put("driver.biological.summary.ambiguizer.count", "1");
        props.put("beam.return.size", "100");
        props.put("out.subtest.id", "");
        props.put("seq.artificial.root", "/d7/bglab/old_beam_suite/seqs/");
        props.put("filter.phi.amb.min", ".01");
        props.put("driver.biological.summary.best.count", "3");
        props.put("beam.bipartite.motif.length.min", "6");
        props.put("driver.biological.summary.bipartite.count", "3");
        props.put("driver.thread.count", "1");
        props.put("beam.bipartite.ncount.min", "2");
        props.put("beam.bipartite.width", "100");
        props.put("ambiguizer.reconstruct.beam.width", "12");
        props.put("ambiguizer.reconstruct.beam.width.init", "25");
        props.put("filter.overlap.min", ".5");
        props.put("beam.width", "500");
        props.put("driver.run.beam", "true");
        props.put("driver.run.ambiguizer", "true");

        return props;
    }

    /**
     * Finds the directory that holds the jar or build tree this class was loaded from. For a jar
     * the path looks like "file:/home/u/app.jar!/edu/...". The cut at ".jar!/" gives
     * "file:/home/u/app", removing "file:" gives "/home/u/app", and the final cut at the last
     * slash gives "/home/u". For ".../proj/build/classes/..." the result is ".../proj/build". With
     * neither marker, only the class file name is removed.
     */
    private static String getLocalDirName(
            Class<UberProperties> classOfInterest)
    {
        URL myURL = classOfInterest.getResource(classOfInterest.getSimpleName()
                + ".class");
        String localDirName = myURL.getPath();

        // If this is being run from within a .jar, pull out the path to the
        // .jar.
        int jarMarkerIndex = localDirName.lastIndexOf(".jar!/");
        if (jarMarkerIndex != -1)
        {
            localDirName = localDirName.substring(0, jarMarkerIndex);
        }
        else
        // If running in the IDE, pull out the path to 'build/'.
        {
            int buildDirIndex = localDirName.lastIndexOf("/build/");
            if (buildDirIndex != -1)
            {
                localDirName = localDirName.substring(0,
                        buildDirIndex + "/build/".length());
            }
        }

        // Only the jar form carries this prefix, because getPath of a "jar:" URL still holds the
        // inner "file:" URL.
        if (localDirName.startsWith("file:"))
            localDirName = localDirName.substring(5);

        // %20 is the Java URL space-replacement. :-(
        localDirName = localDirName.replaceAll("%20", " ");

        // Must do AFTER %20 replacements because the slashes may occur within a
        // directory name.
        // Finds and removes up to the last slash.
        localDirName = localDirName.substring(0, localDirName.lastIndexOf("/"));

        return localDirName;
    }

    /**
     * Returns a plain Properties, not an UberProperties, so values read through it are not
     * trimmed. The path is tried first on disk, relative to getLocalDirName. If that fails, it is
     * tried as a classpath resource, which covers files packed inside the jar. An IOException
     * while loading is printed and whatever was read so far is returned.
     */
    public static Properties loadPropertiesFile(
            String propertyFilePath)
    {
        Properties props = new Properties();

        String localDirName = getLocalDirName(UberProperties.class);
        // For example, "conf/a.param" next to /home/u/app.jar resolves to "/home/u/conf/a.param".
        String fullPathToFile = localDirName + '/' + propertyFilePath;
        InputStream propFileStream = null;
        try
        {
            propFileStream = new FileInputStream(fullPathToFile);
        } catch (FileNotFoundException ex)
        {
            // If the first try failed, maybe we're running within a JAR, so the
            // file is actually within a URL. Spooky!
            propFileStream = UberProperties.class.getClassLoader()
                    .getResourceAsStream(propertyFilePath);
        }

        try
        {

            props.load(propFileStream);
            propFileStream.close();
        } catch (IOException ex)
        {
            System.err.println("UberProperties.loadPropertiesFile("
                    + propertyFilePath + ") caught exception: " + ex.toString());
            ex.printStackTrace();
        }

        return props;
    }

    /**
     * Creates an empty set with no defaults and reconfigures log4j.
     */
    public UberProperties()
    {
        super();

        logInit();
    }

    /**
     * Does not configure log4j, unlike the other constructors that are not given a bare file name.
     */
    public UberProperties(Properties defaults)
    {
        super(defaults);
    }

    /**
     * Keys missing from the file fall back to the given defaults. logInit runs only after a
     * successful load. Any exception, including one thrown by logInit, becomes
     * IllegalArgumentException without the original cause attached.
     */
    public UberProperties(Properties defaults, String fileName)
    {
        super(defaults);
        try (InputStream in = new FileInputStream(fileName))
        {
            load(in);
            logInit();

        } catch (Exception e)
        {
            System.out.println("UberProperties constructor caught exception: "
                    + e);
            throw new IllegalArgumentException("Trouble reading file \""
                    + fileName + "\".");
        }
    }

    /**
     * Has no defaults and does not configure log4j. The read error is kept as the cause of the
     * IllegalArgumentException.
     */
    public UberProperties(String fileName)
    {
        try (InputStream in = new FileInputStream(fileName))
        {
            load(in);
        } catch (Exception e)
        {
            IllegalArgumentException iae = new IllegalArgumentException(
                    "Trouble reading file \"" + fileName + "\".");
            iae.initCause(e);
            throw iae;
        }
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case. Any other value, or a
     * missing key, yields false.
     */
    public boolean getBooleanProperty(
            String key)
    {
        String propertyValue = getProperty(key);

        boolean propertyBoolean = true;
        try
        {
            propertyBoolean = Boolean.parseBoolean(propertyValue);
        } catch (Exception ex)
        {
            throw new RuntimeException("getBooleanProperty(" + key
                    + ") got propertyValue '" + propertyValue
                    + "' which could not be parsed into a boolean. Ex: "
                    + ex.toString());
        }

        return propertyBoolean;
    }

    /**
     * A missing key passes null to parseDouble, which throws. That error is wrapped in the
     * RuntimeException below along with the key name.
     */
    public double getDoubleProperty(
            String key)
    {
        String propertyValue = getProperty(key);

        double propertyDouble = Double.NaN;
        try
        {
            propertyDouble = Double.parseDouble(propertyValue);
        } catch (Exception ex)
        {
            throw new RuntimeException("getDoubleProperty(" + key
                    + ") got propertyValue '" + propertyValue
                    + "' which could not be parsed into a double. Ex: "
                    + ex.toString());
        }

        return propertyDouble;
    }

    /**
     * Accepts only whole decimal numbers, so "5" gives 5 while "5.0", "", or a missing key end in
     * the RuntimeException below.
     */
    public int getIntProperty(
            String key)
    {
        String propertyValue = getProperty(key);

        int propertyInt = Integer.MIN_VALUE;
        try
        {
            propertyInt = Integer.parseInt(propertyValue);
        } catch (Exception ex)
        {
            throw new RuntimeException("getIntProperty(" + key
                    + ") got propertyValue '" + propertyValue
                    + "' which could not be parsed into an int. Ex: "
                    + ex.toString());
        }

        return propertyInt;
    }

    /*
     * (non-Javadoc)
     * @see java.util.Properties#getProperty(java.lang.String)
     */
    @Override
    public String getProperty(String key)
    {
        String property = super.getProperty(key);

        // Trimming here lets every typed getter, and toString, handle values padded with spaces,
        // so " 500 " still parses to 500. Lookups still fall through to the defaults chain,
        // because the call goes to the superclass.
        return (property == null) ? null : property.trim();
    }

    /**
     * Reconfigures log4j for the whole JVM from GlobalParams.log4jProps() each time it is called,
     * not only for this instance.
     */
    public void logInit()
    {
        PropertyConfigurator.configure(GlobalParams.log4jProps());

        logger.debug(
                "log4j init in " + this.getClass().getName() + " at " + new Date());
    }

    /**
     * Replaces the fallback chain consulted by getProperty for keys this object does not hold
     * itself. Passing null removes the fallback.
     */
    public void setDefaults(Properties defaults)
    {
        this.defaults = defaults;
    }

    @Override
    public String toString()
    {
        // Produces one "key = value" line per key, sorted by key, for example "beam.width = 500".
        // Keys inherited from defaults are included, because propertyNames walks the defaults
        // chain.
        String s = "";

        List<String> keys = new ArrayList<String>(this.size());
        for (Enumeration<?> e = this.propertyNames(); e.hasMoreElements();)
        {
            keys.add(e.nextElement().toString());
        }
        Collections.sort(keys);

        for (int i = 0; i < keys.size(); i++)
        {
            String key = keys.get(i);
            s += key + " = " + this.getProperty(key) + "\n";
        }

        return s;
    }

    private static final long serialVersionUID = 1;
}
