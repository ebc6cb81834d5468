package edu.soldelix.bglab.beam;

import edu.soldelix.bglab.GlobalParams;
import edu.soldelix.bglab.io.FileReaders;
import edu.soldelix.bglab.io.UnknownGeneException;
import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.util.Print;
import edu.soldelix.bglab.util.UberProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.NoSuchElementException;

/** <p>A modified copy of ScoreDriver.  This class reads kMotifLists from a master list,
 * and writes them to a file under the name out.file .  This is for scoring most frequent
 * kmers (used as a null model) or known motifs of a certian class.
 * </p>
 * 
 * @see ScoreDriver
 * 
 */
public class ScoreKnownsDriver extends BeamDriver {
	
	public ScoreKnownsDriver(String threadID, UberProperties properties)throws UnknownGeneException {
		super(threadID,properties);
		// The driver's test id is set to the thread id, so output is keyed by this name.
		this.testID = threadID;
	}

	/** creates a driver identical to the one returned by <code>BeamDriverFactory.buildBeamDriver(String, UberProperties)</code>
	 * except that it's reconfigured to key on the group specified in the array of ints specified. */
	public ScoreKnownsDriver(String id, UberProperties properties, int[] group) {
		super(id, properties, group);
		this.testID = id;
	}

	@Override
	public void run() {
		try{
			String outname = properties.getProperty("out.file");
			// FileWriter opens in append mode, so every driver adds its line to the same out.file,
			// and earlier contents are kept.
			BufferedWriter out = new BufferedWriter(new FileWriter(new File(fileRoot+outname),true));

			// this is adapted to only work with MotifList files
			String motifRoot = GlobalParams.motifFileRoot();
	 		String motifMasterFile = motifRoot + properties.getProperty("seq.group.motif.master");
			Print.println("reading motifs from "+ motifMasterFile);
			String key = getName();
			MotifList knownInstances;
			try{
				knownInstances = FileReaders.readMotifList(motifMasterFile, key, false, Alphabet.DEFAULT);
				Print.println("scoring " + getName() + " against " + knownInstances);
			} 
			catch(NoSuchElementException e){
				out.close();
				return; //this key is NOT in the known motifs file
			}

			scorer.setScore(knownInstances);
			int count = scorer.getMotifFinder().count(knownInstances);
			int geneCount = scorer.getMotifFinder().getGeneCount();
			// Writes one tab-separated line: name, united motifs, count, gene count, and count
			// divided by gene count. For example, 12 and 40 give 0.3. A gene count of 0 yields NaN
			// or Infinity rather than an exception.
			out.write(getName()+"\t"+knownInstances.uniteMotifs()+"\t"+count+"\t"+geneCount+"\t"
				+((double)count/geneCount)+"\n");
		out.close();
		}catch(IOException e){
			// run cannot throw IOException, so the exception is wrapped with the driver name to
			// show which group failed.
			throw new RuntimeException("in " + getName(), e);
		}
	}

}
