package edu.soldelix.bglab.search;

import edu.soldelix.bglab.GlobalParams;
import java.util.Scanner;
import edu.soldelix.bglab.util.Print;
import edu.soldelix.bglab.util.UberProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory for creating motif finders based on names given in property/parameter
 * files.
 */
public class MotifFinderFactory {

	/**
	 * Trailing dot lets a bare class name such as the one in a parameter file be turned into a
	 * fully qualified name by concatenation.
	 */
	public static final String MF_PACKAGE_NAME = "edu.soldelix.bglab.search.";

	/**
	 * Keyed by object file name. All access goes through synchronized (mfCache), and entries are
	 * only added when MotifFinder.doPersisting is set.
	 */
	private static Map<String, MotifFinder> mfCache = new HashMap<String, MotifFinder>();

	/** the extension expected for object files */
	public final static String OBJ_FILE_EXT = ".obj";
	/** the extension expected for sequence files */
	public final static String SEQ_FILE_EXT = ".raw";

	/**
     * Builds a MotifFinder instance from a file, only using genes corresponding to
     * the group's indices
     * 
     * @param mfClassName
     *        the class name of the MotifFinder to create
     * @param seqRoot
     *        the directory in which to find indexed, building files
     * @param seqID
     *        the sequence ID, used for hash keys, file names, logs, debugging
     * @param geneLength
     *        the maximum number of characters per gene
     * @param group
     *        the gene indices from which to build the sequence
     * @return a MotifFinder of the given class name built for the given group genes
	 */
	public static MotifFinder buildGroupMFFromFile(String mfClassName, String seqRoot, String seqID, int geneLength, int[] group) {

		// add the file extension if it hasn't been included
		if (seqID.indexOf(SEQ_FILE_EXT) < 0) seqID+=SEQ_FILE_EXT;

		// define a MotifFinder for this sequence
		String className = MF_PACKAGE_NAME + mfClassName;

		// create a file of the sequence
		String seq = buildSequenceFromFile(seqRoot+seqID, true, geneLength, group);

		// create the motif finder and read the data in
		return buildMF(className, seq, geneLength, "_temporaryMotifFinder");
	}

	/**
	 * Appends all sequences corresponding to IDs in the given group (with
	 * intermediate delimiters)
	 * 
	 * @param seq the master sequence
	 * @param geneLength individual gene length 
	 * @param group an array of gene indices, used as as gene IDs
	 * 
	 * @return a string representing the given master sequence, filtered by the given group IDs
	 */
	public static String buildGroupSequence(String seq, int geneLength, int[] group) {
		// Zero means variable-length genes, which can't be cut out by a fixed stride.
		if (geneLength == MotifFinder.UNEQUAL_GENE_LENGTHS)
			throw new IllegalArgumentException("Unequal gene lengths not allowed.");
		
		// Gene IDs are 1-based and each gene takes geneLength + 1 characters with its '$': gene 1
		// occupies [0, geneLength + 1). For example, with geneLength 5, element 3 copies seq[12, 18).
		StringBuilder result = new StringBuilder((geneLength+1)*group.length);
		for (int element : group) {
			result.append(seq.substring((geneLength+1)*(element-1), (geneLength+1)*(element)));
		}
		return result.toString();
	}
	
	/**
	 * Uses reflection to get a MotifFinder of the given class type from the given constructor
	 * 
	 */
	public static MotifFinder buildMF(String mfClassName, String seq, int geneLength, String seqID) {
		// A non-null seqID selects the (String, String, int) constructor and a null one selects
		// (String, int). The target class must declare a public constructor with exactly those
		// parameter types.
		Class<?>[] argClasses;
		Object[] args;
		if (seqID != null) {
			argClasses = new Class[] { String.class, String.class, int.class };
			args = new Object[] { seqID, seq, geneLength };
		}
		else {
			argClasses = new Class[] { String.class, int.class };
			args = new Object[] { seq, geneLength };			
		}
		MotifFinder mf = null;
		try {
			// mfClassName must already be fully qualified here. Callers prepend MF_PACKAGE_NAME
			// before calling.
			Constructor<?> constructor = Class.forName(mfClassName).getConstructor(argClasses);
			mf = (MotifFinder)constructor.newInstance(args);
		}
		catch (Exception e) {
			// A missing class, a missing constructor or an exception thrown inside the constructor
			// all surface as this unchecked exception, with the cause attached.
			throw new RuntimeException("Failed to build motif finder. Exception: " + e.toString(), e);
		}
		return mf;
	}
	
	/**
	 * Builds a new motif finder from a FASTA-formatted source, one in which lines are divided
	 * such that genes are separated by '>' characters. Genes may have variable lengths.
	 * 
	 * @param mfClassName
	 * @param scanner
	 * @param seqID
	 * 
	 * @return new motif finder
	 */
	public static MotifFinder buildMFFromFasta(String mfClassName, Scanner scanner, String seqID) {
		// Use default gene length setting of 0.
		return buildMFFromFasta(mfClassName, scanner, seqID, 0);
	}

	/**
	 * Builds a new motif finder from a FASTA-formatted source as in the method signature with only three arguments. 
	 * However, we can force a particular gene length to be used.
	 * 
	 * @param mfClassName
	 * @param scanner
	 * @param seqID
	 * @param geneLength positive values give gene length, 0 indicates variable length
	 * 
	 * @return new motif finder
	 */
	public static MotifFinder buildMFFromFasta(String mfClassName, Scanner scanner, String seqID, int geneLength) {
		// The first line must be a '>' header. An empty first line makes charAt throw rather than
		// reach the format check.
		String commentLine = scanner.nextLine();
		StringBuilder sb = new StringBuilder();
		String seq = "";
		if (commentLine.charAt(0) != '>')
			throw new IllegalArgumentException("Not a fasta file.");
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine();
			// The length test keeps blank lines from throwing. A blank line contributes nothing to
			// the current gene.
			if (line.length() > 0 && line.charAt(0) == '>') {
				// Each header closes the previous gene with '$' and its own text is dropped. For
				// example, ">a / AC / GT / >b / TT" becomes "acgt$tt$".
				sb.append(seq).append('$');
				seq = "";
			}
			else
				seq = seq + line.toLowerCase();
		}
		// Closes the last gene. A source holding only a header yields "$".
		sb.append(seq).append('$');
		// A geneLength of 0 tells the finder that the genes vary in length.
		return MotifFinderFactory.buildMF(MF_PACKAGE_NAME + mfClassName, sb.toString(), geneLength, seqID);
	}
	
    /**
     * Creates a new MotifFinder that represents the given Fasta string.
     * 
     * @param MFClassName
     *        the concrete MotifFinder class from this package to instantiate
     * @param fastaString
     *        the FASTA string
     * @param seqID
     *        the ID for this entity, to be used with exceptions, build schemes,
     *        and other places where an error message would be appropriate
     * @return a motif finder representing the given FASTA string
     */
    public static MotifFinder buildMFFromFasta(String MFClassName, String fastaString, String seqID) {
        Scanner scanner = new Scanner(fastaString);
        return MotifFinderFactory.buildMFFromFasta(MFClassName, scanner, seqID);
    }

    /**
     * Creates a new MotifFinder for a FASTA file.
     * 
     * @param MFClassName
     *        the MotifFinder class from this package to instantiate
     * @param filename
     *        the name of a FASTA file
     * @param seqID
     *        the identifier for the sequence contained or represented
     * @return a new MotifFinder instanceof the specified type as built from this
     *         master Fasta file
     */
    public static MotifFinder buildMFFromFastaFile(String MFClassName, String filename, String seqID) {
        try {
            return buildMFFromFasta(MFClassName, new Scanner(new File(filename)), seqID);
        } catch (FileNotFoundException e) {
            throw new RuntimeException("Could not find FASTA file", e);
        }
    }

    /**
     * Builds a MotifFinder instance from a file.
     * 
     * @param mfClassName
     *        the name of the MotifFinder subclass to create
     * @param seqRoot
     *        the directory in which to find indexed, building files
     * @param seqID
     *        the sequence ID, used for hash keys, file names, logs, debugging
     * @return the built motif finder
     */
    public static MotifFinder buildMFFromFile(String mfClassName, String seqRoot, String seqID) {

        // add the file extension if it hasn't been included
        String fullSeqID = seqID;
        // Only the file name gets the extension. The cache key below uses seqID as given, so "x"
        // and "x.raw" read the same file under different keys.
        if (seqID.indexOf(SEQ_FILE_EXT) < 0) fullSeqID += SEQ_FILE_EXT;

        // name used both as cache key and object file name
        String mfObjFileName = mfClassName + "_" + seqID + OBJ_FILE_EXT;
        
        // define a MotifFinder for this sequence
        mfClassName = MF_PACKAGE_NAME + mfClassName;

        // search for cached or persisted MF
        MotifFinder mf = null;
        
        // One lock covers lookup, disk retrieval, build and persist, so two threads cannot build
        // the same key at once. persistMF and retrieveMF also lock the class, always after
        // mfCache.
        synchronized (mfCache) {
        	// Without persisting, the cache is never consulted and every call rebuilds from the
        	// sequence file.
        	if (MotifFinder.doPersisting) mf = mfCache.get(mfObjFileName);
        	
			// if found, then return it
			if (mf != null) {
				// A hit hands out a clone. On a miss, the instance returned is the same object
				// stored in the cache below.
				mf = (MotifFinder)mf.clone();
			}
			else { // not found in memory, get it from disk or create it from scratch
				
				// if the seq is a temporary seq file, then don't persist it
				boolean isTemporarySequenceFile = seqRoot.startsWith(System.getProperty("java.io.tmpdir"));
				if (!isTemporarySequenceFile && MotifFinder.doPersisting) {
					mf = retrieveMF(mfObjFileName);
				}
			
				// if this fails, then build it
				if (mf == null) {
		            // Line-separated read: each line becomes one gene of its own length, closed
		            // with '$'.
		            String seq = buildSequenceFromFile(seqRoot+fullSeqID, true, MotifFinder.UNEQUAL_GENE_LENGTHS, null);
		            mf = buildMF(mfClassName, seq, MotifFinder.UNEQUAL_GENE_LENGTHS, seqID);
					if (!isTemporarySequenceFile && MotifFinder.doPersisting) {
						persistMF(mfObjFileName, mf);
					}
				}
				if (MotifFinder.doPersisting) {
					mfCache.put(mfObjFileName, mf);
				}
			}
        }


        return mf;
    }
    
    
    /**
     * Builds a MotifFinder instance from a file that has gene length information.
     * 
     * @param mfClassName the name of the MotifFinder subclass to create
     * @param seqRoot the directory in which to find indexed, building files
     * @param seqID the sequence ID, used for hash keys, file names, logs, debugging
     * @param geneLength the maximum number of characters per gene
     * 
     * @return the MotifFinder
     */
    public static MotifFinder buildMFFromFile(String mfClassName, String seqRoot, String seqID, int geneLength) {

        // add the file extension if it hasn't been included
        String fullSeqID = seqID;
        if (seqID.indexOf(SEQ_FILE_EXT) < 0) fullSeqID += SEQ_FILE_EXT;

        // name used both as cache key and object file name
        String mfObjFileName = mfClassName + "_" + seqID + "_" + geneLength + OBJ_FILE_EXT;
        
        // define a MotifFinder for this sequence
        mfClassName = MF_PACKAGE_NAME + mfClassName;

        // search for cached or persisted MF
        MotifFinder mf = null;
        
        synchronized (mfCache) {
        	// The lookup here is unconditional, but entries only exist if persisting was on when
        	// they were stored.
        	mf = mfCache.get(mfObjFileName);
			// if found, then return it
			if (mf != null) {
				mf = (MotifFinder)mf.clone();
			}
			else { // not found in memory, get it from disk or create it from scratch
			
				// try to retrieve it from disk
				if (MotifFinder.doPersisting) {
					// Unlike the overload above, there is no temp-directory exemption here.
					mf = retrieveMF(mfObjFileName);
				}
				
				// if this fails, then build it
				if (mf == null) {
			        // Line-separated read: each line becomes one gene, fitted to geneLength and
			        // closed with '$'.
			        String seq = buildSequenceFromFile(seqRoot+fullSeqID, true, geneLength, null);
		            mf = buildMF(mfClassName, seq, geneLength, seqID);
					if (MotifFinder.doPersisting) {
						persistMF(mfObjFileName, mf);
					}
				}
				if (MotifFinder.doPersisting) {
					mfCache.put(mfObjFileName, mf);
				}
			}
        }
        
        return mf;
    }
    


    /**
	 * Reads the entire contents of the given file and returns the contents as
	 * one long string, separating lines by a delimiter character (perhaps '$').
	 * 
	 * @param filePath
	 *        the path to the desired file
	 * @param separateLines
	 *        true if lines should be separate by delimiters
	 * @param geneLength
	 *        the length of all genes if equal, 0 if unequal
	 * @param groupGeneIDs
	 *        the genes to include (if equal to null, the entire file is read
	 *        in)
	 * @return the contents of the given file as one long string
	 */
	public static String buildSequenceFromFile(String filePath, boolean separateLines, final int geneLength,
			final int[] groupGeneIDs) {

		// build current buffer
		File file = new File(filePath);

		Print.println("MotifFinderFactory.buildSequenceFromFile: Building sequence from \"" + filePath + "\" of size: "
				+ file.length() + "...");

		// If we have received a valid array of gene indices, then report that
		// we will only make a single pass of the file with a running tally of
		// the number of genes (i.e., lines) found so far. If found, the desired
		// genes will be added to the accumulating sequence.
		if (groupGeneIDs == null) {
			Print.println(
					"MotifFinderFactory.buildSequenceFromFile: No genes were passed in so entire file will be read in");
		}
		else {
			Print.println("MotifFinderFactory.buildSequenceFromFile: Will retrieve sequences for these "
					+ groupGeneIDs.length + " passed in gene ids: " + Arrays.toString(groupGeneIDs));
		}

		LineNumberReader in = null;
		try {
			in = new LineNumberReader(new FileReader(file));
		} catch (FileNotFoundException e) {
			throw new RuntimeException("The file " + filePath + " does not exist.", e);
		}
		StringBuilder seq = new StringBuilder();

		String next; // next line being read in

		// Setup counter to count the number of lines read in from file.
		int lineNumber = 0;

		// Setup a limitation on the maximum line number read from file. By
		// setting it to the largest integer by default, it goes unnoticed in
		// the general case that the entire file is processed. However, if we
		// are interested in a couple of groups, then this value will change
		// and cut off the processing of the file, not bothering to read in all
		// of the genes up to the last gene required. That is, the total number
		// of genes could be 100000, but if the last gene in our group is #10,
		// then we will not continue to process all the remaining 99,990 genes
		// and immediately break out of the loop.
		int maxLineNumber = Integer.MAX_VALUE;

		// Keep track of the number of genes we've found. If the separateLines
		// flag is true then it should equal number of genes as well, otherwise
		// the number of lines will be one. This tally is also used with
		// finding the group's genes, and this running tally is checked to make
		// sure that it equals expected the number of genes found prior to each
		// line processed.
		int foundNumberOfGenes = 0;

		// If this processing phase is concerned with specific groups of genes
		// then ensure that we capture all of the genes in each group. Otherwise,
		// use the arbitrarily large guess as the max number of initial lines to read in.
		if (groupGeneIDs != null) {
			// An empty group stops the loop before its first line. The result is "", and the final
			// count check passes with 0 of 0.
			if (groupGeneIDs.length == 0) {
				maxLineNumber = -1;// ensure no further reading if no genes
			}
			else {
				// Group IDs must be ascending 1-based line numbers, because the last one bounds
				// the read. With unsorted or duplicate IDs, some are never matched and the count
				// check below throws.
				maxLineNumber = groupGeneIDs[groupGeneIDs.length - 1];
			}
		}

		try {// start accumulative try block

			// Read in each line and convert to lower case. Add to sequence.
			while ((next = in.readLine()) != null && (lineNumber = in.getLineNumber()) <= maxLineNumber) {
				next = next.toLowerCase();

				// We will only want to add the current line to the current
				// sequence when our foundNumberOfGenes tally equals the gene
				// index, found in the array of group indices.
				if (groupGeneIDs != null && lineNumber != groupGeneIDs[foundNumberOfGenes])
					continue;

				// Add the gene characters to the sequence and increase gene
				// number if required.
				foundNumberOfGenes++;

				// Add the new characters to the master sequence. If the line
				// represents a complete gene then separate the line by a
				// delimiter. (Prefix short sequences with underscore.)
				if (separateLines) {
					if (geneLength == MotifFinder.UNEQUAL_GENE_LENGTHS) { // allow unequal lengths
						seq.append(next);
					}
					else {
						// add the next gene---first, see if it's too long
						if (next.length() >= geneLength) {
							// Overlong lines keep their last geneLength characters. For example,
							// with length 4, "acgtac" becomes "gtac".
							seq.append(next.substring(next.length() - geneLength, next.length()));
						}
						else { // if not, pad it with _
							// Short lines are left-padded with '_' so gene ends line up. For
							// example, with length 4, "ac" becomes "__ac".
							char[] c = new char[geneLength - next.length()];
							Arrays.fill(c, '_');
							seq.append(c);
							seq.append(next);
						}
					}
					// Every gene ends with '$', so each one occupies exactly geneLength + 1
					// characters.
					seq.append('$');
				}
				else {
					seq.append(next);
				}

			}

			// Add a delimiter after the whole sequence.
			if (!separateLines && seq.length() > 0)
				seq.append('$');

		}

		catch (Throwable e) {

			// Any failure, errors included, is rethrown with the line number reached.
			throw new RuntimeException(
					"Failed to build sequence for file '" + filePath + "'. At line #"
							+ (in != null ? in.getLineNumber() : "null"),
					e);

		}

		finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		Print.println("Read " + lineNumber + " lines from file.");
		Print.println("Sequence built: " + " " + seq.length() + " total characters in sequence, with gene length = "
				+ geneLength + ". Created master sequence from " + foundNumberOfGenes + " individual gene sequences.");

		// Do double-check to catch bugs
		// when creating the sequence.
		if (geneLength != MotifFinder.UNEQUAL_GENE_LENGTHS) {
			// Each gene must take exactly geneLength + 1 characters. For example, 3 genes of
			// length 4 give 15 characters. This only holds for line-separated reads.
			int bufferLengthPerGene = geneLength + 1;
			int calculatedNumberOfGenes = (seq.length() / (bufferLengthPerGene));
			String message = null;
			if (calculatedNumberOfGenes != foundNumberOfGenes) {
				message = "MotifFinderFactory.buildSequenceFromFile(" + filePath + ") found " + foundNumberOfGenes
						+ " genes but the seq.length divided by geneLength+1 (" + (bufferLengthPerGene) + ") equals "
						+ calculatedNumberOfGenes + " instead!";
				Print.println("About to throw RuntimeException: " + message);
				throw new RuntimeException(message);
			}
			int extraCharacters = seq.length() % (bufferLengthPerGene);
			if (extraCharacters != 0) {
				message = "MotifFinderFactory.buildSequenceFromFile(" + filePath + ") expected an exact multiple of "
						+ geneLength + "+1 but found " + extraCharacters + " extra characters.";
				Print.println("About to throw RuntimeException: " + message);
				throw new RuntimeException(message);
			}
		}

		// If a limited, specific number of genes was passed in, check that we
		// found that
		// number of genes.
		if (groupGeneIDs != null) {
			// A file with fewer lines than the largest requested ID fails here.
			if (foundNumberOfGenes != groupGeneIDs.length) {
				String message = "Found only " + foundNumberOfGenes + " of " + groupGeneIDs.length
						+ " required genes for group.";
				Print.println("About to throw RuntimeException: " + message);
				throw new RuntimeException(message);
			}
			Print.println("Found all " + groupGeneIDs.length + " expected genes for the group.");
		}

		// add a blank line after this section for readability
		Print.println();

		return seq.toString();
	}
	/**
     * A main method for creating and persisting motif finders.
     * 
     * @param args
     *        the command-line arguments: 
     *        #1 --- the parameter file name, without the .param extension
     * @throws IOException
     */
    public static void main(String[] args) throws IOException {

    	UberProperties properties = new UberProperties(UberProperties.DEFAULT_PROPERTIES,
				GlobalParams.paramFileRoot() + args[0] + ".param");
        // A seq.gene.length system property overrides the parameter file.
        int geneLength = Integer.parseInt(System.getProperty("seq.gene.length", properties.getProperty("seq.gene.length")));
        // Positive odd lengths drop by one, e.g. 101 becomes 100.
        if (geneLength % 2 == 1)
        	geneLength--;
        // Goes through the cached path, so with persisting on this run writes the object file for
        // later builds.
        MotifFinder mf = MotifFinderFactory.buildMFFromFile(properties.getProperty("finder.id"),
                GlobalParams.root() + "data/genomes/",
                properties.getProperty("seq.id"), geneLength);
        mf.setWildcardOptimization(2);
        mf.turnOnCaching(100000);
        mf.loadBipartiteCaches();
    }    

	/**
	 * Puts a motif finder into an object file.
	 * 
	 * @param mfObjFileName
	 *        the name of the created file to hold the data
	 * @param mf
	 *        the motif finder to persist
	 */
	private static synchronized void persistMF(String mfObjFileName, MotifFinder mf) {

		Print.println("Persisting motif finder to \"" + GlobalParams.objFileRoot() + mfObjFileName + "\"...");

		// write the motif finder to its object file
		ObjectOutputStream out = null;
		String filepath = GlobalParams.objFileRoot() + mfObjFileName;
		try {
			// Any existing object file at this path is overwritten.
			out = new ObjectOutputStream(new FileOutputStream(filepath));
			out.writeObject(mf);
			out.flush();
		} catch (IOException e) {
			throw new RuntimeException("MotifFinderFactory.persistMF: Failed to persist motif finder '" + filepath + "'. "
					+ e.toString(), e);
		} finally {

			// close the file
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Reads a motif finder from a file.
	 * 
	 * @param mfObjFileName
	 *        the name of the file holding a persisted motif finder
	 */
	@SuppressWarnings("resource")
	private static synchronized MotifFinder retrieveMF(String mfObjFileName) {

		MotifFinder mf = null;
		String filePath = GlobalParams.objFileRoot() + mfObjFileName;
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(filePath));
			// Any read failure, including a failed consistency check below, is logged by the catch
			// and not propagated.
			mf = (MotifFinder)in.readObject();
			Print.println("MotifFinder read from file '" + filePath + "' " + mf.getSequence().length() + " total characters in sequence, with avg gene length = " + mf.getAvgGeneLength() + ".");
			// Do double-check to catch bugs when motif sequence file was initially created or upgraded.
			if (mf.hasUniformGeneLengths()) {
				// Same stride rule as buildSequenceFromFile: each uniform gene takes its internal
				// length plus one delimiter.
				int bufferLengthPerGene = mf.getInternalGeneLength() + 1;
				int calculatedNumberOfGenes = (mf.getSequence().length() / (bufferLengthPerGene));
				int foundNumberOfGenes = mf.getGeneCount();
				String message = null;
				if (calculatedNumberOfGenes != foundNumberOfGenes) {
					message = "MotifFinderFactory.retrieveMF(" + mfObjFileName + ") found " + foundNumberOfGenes + " genes but the seq.length divided by geneLength+1 (" + (bufferLengthPerGene) + ") equals " + calculatedNumberOfGenes + " instead!";
					Print.println("About to throw RuntimeException: " + message);
					throw new RuntimeException(message);
				}
				int extraCharacters = mf.getSequence().length() % (bufferLengthPerGene);
				if (extraCharacters != 0) {
					message = "MotifFinderFactory.retrieveMF(" + mfObjFileName + ") expected an exact multiple of " + mf.getInternalGeneLength() + "+1 but found " + extraCharacters + " extra characters.";
					Print.println("About to throw RuntimeException: " + message);
					throw new RuntimeException(message);
				}
			}
		} catch (Exception e) {
			// if the file isn't found, then it isn't found
			// also, if it's corrupted, then it's like it wasn't found
			mf = null;
			Print.println("MotifFinderFactory.retrieveMF: Retrieval of '" + filePath + "' failed. Exception: " + e);
		} finally {

			// close the file
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		
		// add a blank line after this section for readability
        Print.println();

		// Null when the file can't be opened or deserialized, which makes callers build from the
		// sequence file instead.
		return mf;
	}

}
