package edu.soldelix.bglab.io;

import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.motif.SequenceComparator;
import edu.soldelix.bglab.util.MoreArrays;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads gene lists, motif files and FASTA headers.
 */
public class FileReaders {
    /**
     * Pairs a gene name with its numeric id; ordering and equality use the id only.
     */
    public static class NameAndID implements Comparable<NameAndID> {
        private final int id;
        private final String name;

        public NameAndID(String name, int id) {
            this.name =name;
            this.id = id;
        }

        public int compareTo(NameAndID o) {
            return this.id - o.id;
        }

        @Override
        public boolean equals(Object obj) {
            // Two entries are equal when they are the same object or carry the same id, whatever
            // their names.
            boolean isEqual = super.equals(obj);
            if (!isEqual) {
                isEqual = this.compareTo((NameAndID)obj) == 0;
            }
            return isEqual;
        }


        public int getId() {
            return id;
        }

        
        public String getName() {
            return name;
        }


        
    }
    
	/**
	 * Joins unknown gene names in the UnknownGeneException message.
	 */
	public static final char GENE_NAME_SEPARATOR=';';
	/**
	 * Caches one name-to-id table per mapping file path for the life of the process; later edits
	 * to that file are not seen.
	 */
	protected static final Map<String, Map<String, String>> idMappingMetaTable = new HashMap<String, Map<String, String>>();	

	/**
	 * Maps gene names to ids, returned in ascending id order without duplicates. As a side effect
	 * it rewrites names: the first slots take the caller's spelling in the same order as the ids,
	 * and the remaining slots become null.
	 */
	public static int[] convertNamesToIDs(String[] names, String filename) throws IOException, UnknownGeneException {
        // 1. Capitalize all gene names and get a distinct list 
        // NOTE: this means that we are assuming unique gene names (case in-dependent)
		String[] geneNames = new String[names.length];
		for (int i = 0; i < names.length; i++) {
		    // Uppercased keys are looked up, so names match the table only when its keys are
		    // uppercase.
		    geneNames[i] = names[i].toUpperCase().trim();
		}
		geneNames = (String[]) MoreArrays.sortAndRemoveDuplicates(geneNames);


        // 2. Call on the hash table builder and get a hash table reference
        Map<String,String> idMappingTable = idMappingMetaTable.get(filename);
        if (idMappingTable == null) {
            // if we didn't have it pre-cached then we'll have to create it
            idMappingTable = MoreArrays.toHashtable(FileReaders.readLines(filename));
            idMappingMetaTable.put(filename, idMappingTable);
        }
        
        // 3. For each gene name, find the id. Store the IDs and deal with non-founds (at least report these)
        String notFounds = "";
        NameAndID[] namesAndIDs = new NameAndID[geneNames.length];
        for (int i = 0; i< geneNames.length; ++i) {
            String geneID = idMappingTable.get(geneNames[i]);
            if (geneID != null) {
                namesAndIDs[i] = new NameAndID(geneNames[i], Integer.parseInt(geneID));
            } else {
                notFounds += geneNames[i] + GENE_NAME_SEPARATOR;
            }
        }
        
        // Every unknown name is reported in one exception, for example "ABC;XYZ" with the trailing
        // separator removed. No ids are returned in that case.
        if (notFounds.length() > 0) {
            throw new UnknownGeneException(notFounds.substring(0, notFounds.length() - 1));
        }
        
        // 4. Sort the arrays so that the ids have ascending order
        Arrays.sort(namesAndIDs);
        namesAndIDs = (NameAndID[])MoreArrays.removeDuplicates(namesAndIDs); // now the names and ids are sorted by id

        int[] geneIDs = new int[namesAndIDs.length];

        // 5. Rewrite the names array in id order; leftover slots are cleared
        String[] oldNames = new String[names.length];
        System.arraycopy(names, 0, oldNames, 0, names.length);
        // Example: names {"abc","ABC","def"} with ABC=7 and DEF=3 return {3,7}, and names becomes
        // {"def","abc",null}.
        for (int i=0;i<namesAndIDs.length;++i){
            names[i] = findName(oldNames,namesAndIDs[i].getName());
            geneIDs[i] = namesAndIDs[i].getId();
        }
        for (int i=namesAndIDs.length; i < names.length;i++){
            names[i] = null;
        }

        return geneIDs;
    }

	/**
	 * Collects every "<letters>,r" or ",R" token on each line, so one line can yield several
	 * motifs. The letters come from alf in either case.
	 */
	public static Motif[] extractMotifs(String motifFile, Alphabet alf)throws IOException{
		BufferedReader in= new BufferedReader(new FileReader(new File(motifFile)));
		ArrayList<Motif> motifs = new ArrayList<Motif>(50);
		String line, chars= new String(alf.getChars());
		Pattern pattern = Pattern.compile("[" + chars + chars.toUpperCase()+ "]+,[rR]");
		boolean flag;
		Matcher matcher;
		while((line= in.readLine())!=null){
			line=line.trim();
			matcher=pattern.matcher(line);
			flag= matcher.find();
			while(flag){
				motifs.add(Motif.parseMotif(matcher.group(), alf));
				flag=matcher.find();
			}
		}
		in.close();
		return motifs.toArray(new Motif[0]);
	}

    /**
     * Case-insensitive, but it does not trim, so a name given with surrounding spaces comes back
     * as "NAME NOT FOUND".
     */
    private static String findName(String[] names, String name) {

        for (String element : names) {
            if (element.equalsIgnoreCase(name)) {
                return element;
            }
        }

        return "NAME NOT FOUND";
    }

    public static int[] readGenes(String filename, String masterFile)throws IOException, UnknownGeneException  {
        return readGenes(filename, null, masterFile);
    }
    
    /**
     * The first line alone decides whether the file holds ids or names. Integer.parseInt rejects
     * spaces, so " 12" is treated as a name.
     */
    public static int[] readGenes(String filename, String key, String masterFile)throws IOException, UnknownGeneException  {
        String[] lines= readLines(filename);
        
        // if there is a key, then only use those lines that match the key
        if (key != null) {
            lines = MoreArrays.filterByKey(lines, key);
        }
        
        if (lines.length == 0) {
            return new int[0];
        }
        
        // check the first line to see if they are ids or names?
        try {
            // this will succeed ok if its ids and cause an exception if its names
            Integer.parseInt(lines[0]);
            return MoreArrays.integersToInts((Integer[]) MoreArrays.sortAndRemoveDuplicates(MoreArrays.stringsToIntegers(lines)));
        } catch (NumberFormatException nfe) {
        }
        // if we make it here then it's names
        return FileReaders.convertNamesToIDs(lines, masterFile); 
    }

    // read all the lines and return them in an array of String lines 
    public static String[] readLines(String file) throws IOException{
            BufferedReader in= new BufferedReader(new FileReader(new File(file)));
            ArrayList<String> lines= new ArrayList<String>();
            String line;
            while((line= in.readLine())!=null){
                    lines.add(line);
            }
            in.close();
            String[] output= new String[lines.size()];
            lines.toArray(output);
            return output;
    }

	public static MotifList readMotifList(String motifFile, String key, boolean defaultFlag, Alphabet alf)throws IOException{
		Motif[] motifs = readMotifs(motifFile, key, defaultFlag, alf);
		// Sorting by sequence before removing duplicates.
		Arrays.sort(motifs, new SequenceComparator());
		return new MotifList((Motif[])MoreArrays.removeDuplicates(motifs));
	}


	
	 //Reads the motifs and groups them by blank lines. 
	 //Returns the resulting list of motif lists.
	public static MotifList[] readMotifLists(String motifFile) throws IOException {
	    BufferedReader in= new BufferedReader(new FileReader(new File(motifFile)));
	    List<MotifList> motifLists=new ArrayList<MotifList>();
	    MotifList motifs = new MotifList(50);
	    String line;
	    while((line= in.readLine())!=null){
	            line=line.trim();
	            if(line.length()>0){
	                    
	                    // A comma at position 0 does not count as a comma-separated entry.
	                    if(line.indexOf(",")>0)
	                            // comma-separated motif entry
	                            motifs.add(Motif.parseMotif(line,Alphabet.DEFAULT));
	                    else
	                            // plain motif
	                            motifs.add(new Motif(line,false,Alphabet.DEFAULT));
	            }else{
	                    if(motifs.size()>0){
	                            motifLists.add(motifs);
	                            // motifs is the same object just added, so the stored group is
	                            // deduplicated.
	                            motifs.removeDuplicates();
	                            motifs = new MotifList(50);
	                    }
	            }
	    }
	    if(motifs.size()>0){
	            motifLists.add(motifs);
	            motifs.removeDuplicates();
	    }
	    in.close();
	    return motifLists.toArray(new MotifList[0]);
	}



	public static Motif[] readMotifs(String filename, boolean defaultFlag, Alphabet alf) throws IOException {
	    return readMotifs(filename, null, defaultFlag, alf);
	}	
	public static Motif[] readMotifs(String filename, String key, boolean defaultFlag, Alphabet alf) throws IOException{
	    String[] lines= readLines(filename);
	    
        if (key != null) {
            try {
                lines = MoreArrays.filterByKey(lines, key);
            } catch(NoSuchElementException nsee) {
                // Rethrown with the key and file name so the caller can tell which lookup failed.
                throw new NoSuchElementException(key + " was not found in " + filename);
            }
        }
        
        if (lines.length == 0) {
            return new Motif[0];
        }
	    
        return stringsToMotifs(lines, defaultFlag, alf);
	}
	
	/**
	 * The comma test uses the untrimmed text; blank entries are skipped, and plain motifs are
	 * lowercased before parsing.
	 */
	public static Motif[] stringsToMotifs(String[] motifs, boolean defaultFlag, Alphabet alf) {	
	    
        ArrayList<Motif> result= new ArrayList<Motif>(motifs.length);
        for (String element : motifs) {
            if (element.indexOf(",") > 0) {
                // comma-separated motif entry
                result.add(Motif.parseMotif(element.trim(), alf));
            } else if (element.trim().length() > 0) {
                // a regular motif
                result.add(new Motif(element.trim().toLowerCase(),defaultFlag, alf));
            }
        }
        
        return result.toArray(new Motif[0]);		
	}

	/** 
	 * Validates the input as a FASTA file. Returns the lines which are the arbitrary descriptions of the FASTA files. 
	 */
	public static String[] validateFasta(Scanner scanner) {
		List<String> result = new ArrayList<String>();
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine().trim();
			if (line.indexOf('>') >= 0) {
				if (line.charAt(0) == '>') {
					result.add(line.substring(1).trim());
				} else {
					throw new IllegalFastaFileException("Unexpected >.");
				}
			} else {
				// Check that the input is in FASTA format
				String[] splitted = line.toLowerCase().split("[^acgtrywsmkhbvdn]", -1); // split by non-nucleotide acid letters, trailing ones too
				if (splitted.length != 1) {
					throw new IllegalFastaFileException("The following line is not in Fasta format:\n" + line);
				}
			}
		}
		String[] strResult = new String[result.size()];
		result.toArray(strResult);
		return strResult;
	}
	
	
}
