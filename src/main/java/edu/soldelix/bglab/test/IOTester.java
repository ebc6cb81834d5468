/*
 * Manual checks of FileReaders that print what they read: name-to-ID conversion from a fixed list
 * file, motifs read from test.txt under the key "re", and motifs extracted from motifs.txt. main
 * runs only the test.txt read.
 */
package edu.soldelix.bglab.test;

import edu.soldelix.bglab.io.FileReaders;
import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.util.Print;

import java.io.IOException;

public class IOTester {

	public static void main(String[] args) throws Exception {
		testFileReaders2();
	}
	
	
	public static void testConvertNamesToIDs() throws Exception{
		String filename = "/d7/bglab/java/GA/version2/geneLists/yeastIDs.txt";
		// Mixes real-looking gene names with junk entries so unmatched names show up in the
		// printed result.
		String[] names = {"ACH1","ADE5asd,7","HBS1","dasdffdaf","ddd"};
		Print.printArray(FileReaders.convertNamesToIDs(names,filename));
	}
	
	public static void testFileReaders2() throws Exception{
		final String file = "test.txt";
		final String key = "re";
		Print.println("genes:");
		// The motifs are read with the default alphabet, with the boolean argument set to true.
		Print.printArray(FileReaders.readMotifs(file, key, true,Alphabet.DEFAULT));
		
	}
	
	public static void testReadMotifs() throws IOException {
		final String filename = "motifs.txt";

		Motif[] motifs = FileReaders.extractMotifs(filename, Alphabet.FULL);

		Print.printArray(motifs);


	}
}
