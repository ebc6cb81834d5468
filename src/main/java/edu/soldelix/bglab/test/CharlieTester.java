/*
 * Manual drivers: main sends a test message through WebDriver, with args[0] as its first
 * parameter. parseGenbankFile joins sixteen chromosome GenBank files into one raw sequence file,
 * one chromosome per line. stuff loads a parameter file, runs WebDriver on a fixed gene list and
 * prints the motifs stored under "SCOPE".
 */
package edu.soldelix.bglab.test;

import edu.soldelix.bglab.GlobalParams;
import edu.soldelix.bglab.beam.web.WebDriver;
import edu.soldelix.bglab.io.FileReaders;
import edu.soldelix.bglab.io.FileWriters;
import edu.soldelix.bglab.io.UnknownGeneException;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.util.Print;
import edu.soldelix.bglab.util.UberProperties;

import java.io.IOException;

public class CharlieTester {

	public static void main(String[] args) throws Exception {
		WebDriver.sendEmail(args[0], "Woohoo!", "First line.\nSecond line.\tAfter tab.", "test.txt");
	}
	
	
	
	public static void parseGenbankFile() throws IOException {
		String organism = "yeast";
		
		int numChroms = 16;
		
		String[] chromIDs = new String[numChroms];
		String outPath = "./data/genomes/yeast_entire_genome.raw";
		
		// Reserves 150,000,000 characters up front so appending a whole genome does not keep
		// resizing the buffer.
		StringBuilder genome = new StringBuilder(150000000);
		
		// Builds zero-padded two-digit IDs, e.g. 1 gives "01" and 12 gives "12", to match the
		// chr01.gbk-style file names.
		for (int i=1; i<=numChroms; i++) {
			if (i<10) chromIDs[i-1] = "0"+i;
			else chromIDs[i-1] = ""+i;
		}
		
		for (String chromID : chromIDs) {
			String inPath = "/d7/bglab/genomes/" + organism + "/" + "chr" +  chromID + ".gbk";
			Print.println("Processing " + inPath + "...");
			
			String[] lines = FileReaders.readLines(inPath);
			
			boolean inGenome = false;
			
			for(String line : lines) {
				// Skips every line up to and including the first one that contains "ORIGIN"; all
				// lines after it are treated as sequence.
				if(!inGenome) {
					if(line.indexOf("ORIGIN")!=-1) {
						inGenome = true;
					}
				} else {
					for(int k=0; k<line.length(); k++) {
						char c = line.charAt(k);
						// Keeps only lowercase a, c, g and t, so position numbers, spaces,
						// uppercase letters and any other base codes are dropped.
						if(c=='a' || c=='c' || c=='g' || c=='t') {
							genome.append(c);
						} 
					}
				}
			}
			// Ends each chromosome with a newline, so the output file has one line per chromosome
			// in order 01 to 16.
			genome.append("\n");
			Print.println("Done processing " + inPath + "\n");
		}
		
		Print.println("Writing " + outPath + "...");
		FileWriters.writeFile(genome.toString(), outPath);
		Print.println("Done writing " + outPath);
		
	}
	
	public static void stuff() throws IOException, UnknownGeneException{
		String fileName = GlobalParams.paramFileRoot()+"Smurfus_simpletonus.param";
		UberProperties properties = new UberProperties(UberProperties.DEFAULT_PROPERTIES, fileName);
		
		String group = "somesmurf somesmurfelse smurfknowswhat";
		WebDriver driver = new WebDriver("CharlieTester", "", properties, group);
		driver.run();
		Motif[] m = driver.getResults("SCOPE");
		Print.printArray(m);

	}

	
}
