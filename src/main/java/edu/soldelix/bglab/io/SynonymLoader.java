/*
 * Reads each synonym file in the root's FASTA/synonyms directory whose name matches the regular
 * expression passed as args[0]. Each line of such a file is one group of gene IDs, and its first
 * ID is the primary one. The groups are merged into one case-insensitive map from every kept ID to
 * a list for its group. Several keys share that one list, so changing a list through one key
 * changes it for all of them. Conflicts between groups are settled along the way. The map then
 * drives the second phase over each geneList "_IDs.txt" file for the same base name. That phase
 * adds the known synonyms under each gene number, writes the result tab-delimited, swaps it in for
 * the original, keeps the original as ".old" and runs SynonymChecker on the base name.
 */
package edu.soldelix.bglab.io;

import edu.soldelix.bglab.GlobalParams;
import edu.soldelix.bglab.util.MiscUtils;
import edu.soldelix.bglab.util.Print;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Synonym loader is responsible for reading synonym files stored in
 * FASTA/synonyms, parsing them, reading, parsing and reformatting the equivalent
 * geneList files, and adding those synonyms to the geneList file
 *
 */
public class SynonymLoader {

    /**
     * A synonym and a gene number separated by spaces or tabs, making up the whole line
     */
    private static final Pattern synonymAndGeneNumberPattern = Pattern.compile( "([^ \t]+)[ \t]+([0-9]+)$" );


    public static void main(final String[] args) throws Exception {
        System.out.println( "SynonymLoader called with these arguments: " + Arrays.toString( args ) );

        final File[] files = new File( GlobalParams.root()+"FASTA/synonyms" ).listFiles( new FileFilter() {
            // The field is initialised when the filter is created, so a call with no arguments
            // fails here with ArrayIndexOutOfBoundsException, before any directory is listed.
            private final String legitSynonymFilePattern = args[0];
            @Override
            public boolean accept( final File file ) {
                // String.matches needs the whole file name to match, not just part of it.
                return  file.isFile() && file.getName().matches( legitSynonymFilePattern );
            }
        } );
        // listFiles returns null when the directory is missing or cannot be read, so null and an
        // empty result are both treated as no match.
        if ( files==null || files.length==0 ) {
            throw new IllegalArgumentException( "No files matched the regular expression pattern passed in: "+args[0] );
        }
        for( final File synonymFile: files ) {
            Print.println( "Processing "+synonymFile.getName() );
            String genusAndSpecies = synonymFile.getName();
            // Removes the last four characters, assuming a ".txt" suffix, so "Mus_musculus.txt"
            // gives "Mus_musculus"; a name shorter than four characters throws here.
            genusAndSpecies = genusAndSpecies.substring( 0, genusAndSpecies.length()-".txt".length() );
            final File geneListDir = new File( GlobalParams.root()+"data/geneLists/" );
            // The base name goes into the regex unescaped, so any regex characters in it act as
            // regex; "Mus_musculus" matches both "Mus_musculus_IDs.txt" and
            // "Mus_musculus_v2_IDs.txt".
            final String geneListIDFilePattern = "^"+genusAndSpecies+".*_IDs[.]txt";
            final File[] geneListFiles = geneListDir.listFiles( new FileFilter() {
                @Override
                public boolean accept( final File file ) {
                    return file.isFile() && file.getName().matches( geneListIDFilePattern );
                }
            } );
            if ( geneListFiles==null || geneListFiles.length==0 ) {
                Print.println( "No geneList files with the pattern '"+geneListIDFilePattern+"' were found in "+geneListDir.getCanonicalPath() );
                // This ends the whole JVM, so synonym files still waiting in the loop are not
                // processed.
                System.exit(-1);
            }

            //read synonym list table, verify and crush it a little bit
            final FileReader synonymsIn = new FileReader( synonymFile );
            // FileReader decodes with the platform default charset.
            LineNumberReader lineReader = new LineNumberReader( synonymsIn );
            //synonyms are separated by tab, '|', ',', ';' or space on single lines, the first one being the primary ID
            String line = null;
            // Holds IDs that two different primaries both listed as synonyms, so that later lines
            // naming them as synonyms also drop them, until one of them shows up as a primary.
            final SortedSet<String> ambiguousSynonyms = new TreeSet<String>( MiscUtils.caseInsensitiveStringComparator ); //synonyms found mapped to more than one primary ID
            // Maps every kept ID, primary or synonym, to the list for its group, where index 0 is
            // always the primary; the comparator makes "abc1" and "ABC1" the same key.
            final SortedMap<String,List<String>> synonymToSynonymsMap = new TreeMap<String,List<String>>( MiscUtils.caseInsensitiveStringComparator );
            int synonymListsCount = 0;
            int synonymsCount = 0;
            int uniquePrimaryIdsCount = 0;
            int removeBecauseSynonymMappedToMultiplePrimaryIds = 0;
            int removedPreviousSynonymBecauseLaterAddedAsPrimaryCount = 0;
            int rejectedSynonymBecauseAlreadyExistsAsPrimaryCount = 0;
            int rejectedSynonymsWithSamePrimaryAndCaseInsensitiveIdentical = 0;

            while( (line=lineReader.readLine())!=null ) {
                synonymListsCount++;
                final List<String> geneIds = new ArrayList<String>( );
                final SortedSet<String> geneIdsSet = new TreeSet<String>( MiscUtils.caseInsensitiveStringComparator );

                // Each separator character splits on its own, so runs of separators give empty
                // tokens, which are skipped below; "ABC1|abc1,,XYZ" gives ABC1, abc1, "", XYZ and
                // keeps [ABC1, XYZ].
                for( String synonym: line.trim().split( "[|\t,; ]" ) ) {
                    synonym = synonym.trim();
                    if ( synonym.length()>0 ) {
                        synonymsCount++;
                        // The line's first spelling of an ID wins, and later case-variants on the
                        // same line are counted and dropped.
                        if ( !geneIdsSet.contains( synonym ) ) {
                            geneIdsSet.add( synonym );
                            geneIds.add( synonym );
                        }
                        else { //case insensitive primary/synonym collisions
                            rejectedSynonymsWithSamePrimaryAndCaseInsensitiveIdentical++;
                        }
                    }
                }

                if ( geneIds.size()>0 ) {
                    // One is taken off for the primary, so duplicates dropped within the line
                    // still count as synonyms.
                    synonymsCount--; //don't count primary id as a synonym
                }

                // This is the list that every surviving ID of this line is mapped to at the end;
                // it becomes the older list only when this line's primary is already a primary.
                List<String> insertionRecord = geneIds;
                // Going backwards means that removing the entry at geneIdIndex never moves entries
                // not yet visited, and the primary at index 0 is settled last, after its own
                // synonyms.
                for( int geneIdIndex=geneIds.size()-1; geneIdIndex>=0; geneIdIndex-- ) {
                    final String geneId = geneIds.get( geneIdIndex );
                    final boolean currentRecordDuplicateIdIsPrimary = geneIdIndex==0;

                    // The lookup ignores case because of the map's comparator.
                    final List<String> previousRecord = synonymToSynonymsMap.get( geneId );
                    if ( previousRecord!=null ) {
                        //we've already seen this geneId, find its position in the previous record
                        int previousRecordDuplicateGeneIndex = -1;
                        // The position is found ignoring case, to match how the map found the key.
                        for( int index=0; index<previousRecord.size(); index++ ) {
                            if ( previousRecord.get( index ).equalsIgnoreCase( geneId ) ) {
                                previousRecordDuplicateGeneIndex = index;
                                break;
                            }
                        }
                        if ( previousRecordDuplicateGeneIndex<0 ) {
                            // Every key in the map should point to a list holding that key, so a
                            // miss here means the map and its lists have gone out of step.
                            throw new RuntimeException( "Could not find geneId duplicate in the previousRecord");
                        }

                        // From here on, the four cases depend on whether the clashing ID is at
                        // index 0, and so a primary, in this line and in the older list.
                        final boolean previousRecordDuplicateIdIsPrimary = previousRecordDuplicateGeneIndex==0;
                        //look at the 4 different scenarios
                        if ( currentRecordDuplicateIdIsPrimary && previousRecordDuplicateIdIsPrimary ) {
                            //both are primary IDs: merge the new synonyms into the previous record
                            final SortedSet<String> previousRecordIdsSet = new TreeSet<String>( MiscUtils.caseInsensitiveStringComparator );
                            // The same primary seen again: this line's remaining synonyms are
                            // appended to the older list unless it already holds them in some
                            // case, and the whole line then maps to that list; "A B" then "a C"
                            // gives [A, B, C].
                            previousRecordIdsSet.addAll( previousRecord );
                            insertionRecord = previousRecord; // all other request synonyms will be added to previousRecord
                            for( int tmpIndex=1; tmpIndex<geneIds.size(); tmpIndex++ ) {
                                final String tmpGeneId = geneIds.get( tmpIndex );
                                if ( !previousRecordIdsSet.contains( tmpGeneId ) ) {
                                    previousRecord.add( tmpGeneId );
                                }
                                else {
                                    rejectedSynonymsWithSamePrimaryAndCaseInsensitiveIdentical++;
                                }
                            }
                        }
                        else if ( currentRecordDuplicateIdIsPrimary ) {
                            // An ID that earlier served as a synonym now leads its own line, so it
                            // is taken out of the other group and becomes a new primary, mapped to
                            // this line's list at the end.
                            uniquePrimaryIdsCount++;
                            removedPreviousSynonymBecauseLaterAddedAsPrimaryCount++;
                            previousRecord.remove( previousRecordDuplicateGeneIndex );
                        }
                        else if ( previousRecordDuplicateIdIsPrimary ) {
                            // A synonym that is already a primary elsewhere is dropped from this
                            // line, and the older group is left as it is.
                            rejectedSynonymBecauseAlreadyExistsAsPrimaryCount++;
                            geneIds.remove( geneIdIndex );
                        }
                        else {
                            //synonym mapped to more than one primary gene: there is no way to tell with which gene it is supposed to be associated
                            removeBecauseSynonymMappedToMultiplePrimaryIds++;
                            // Synonym in both lines; the removed index is above 0, so
                            // geneIds.get(0) below is still this line's primary.
                            geneIds.remove( geneIdIndex );
                            
                            //if the two records have different primary IDs, drop the synonym from the previous record too and mark it ambiguous
                            if ( !previousRecord.get(0).equalsIgnoreCase( geneIds.get(0) )  ) {
                                previousRecord.remove( previousRecordDuplicateGeneIndex );
                                removeBecauseSynonymMappedToMultiplePrimaryIds++;
                                synonymToSynonymsMap.remove( geneId );
                                ambiguousSynonyms.add( geneId );
                            }
                            
                        }
                    }
                    else if ( currentRecordDuplicateIdIsPrimary ) {
                        uniquePrimaryIdsCount++;
                        // The ID is now a key in the map, so any later line that names it as a
                        // synonym falls into the case where its earlier use was as a primary.
                        ambiguousSynonyms.remove( geneId ); //a primary ID is no longer treated as ambiguous
                    }
                    else if ( ambiguousSynonyms.contains( geneId ) ) {
                        // This stops an ID that was already judged ambiguous from coming back as a
                        // fresh synonym just because its map entry was removed.
                        geneIds.remove( geneIdIndex );
                        removeBecauseSynonymMappedToMultiplePrimaryIds++;
                    }
                }

                if (geneIds.size()>0) {
                    for( final String geneId: geneIds ) {
                        // Every surviving ID on the line maps to the same list object, so later
                        // changes to the group show through all its keys.
                        synonymToSynonymsMap.put( geneId, insertionRecord );
                    }
                }
            }
            lineReader.close();
            // The count of unique synonyms takes every map key that is not a primary, so it relies
            // on uniquePrimaryIdsCount matching the primaries still in the map.
            Print.println( "Finished processing "+synonymFile.getName()+"\n" +
                    "# of lines/primary identifiers: "+synonymListsCount+"\n" +
                    "# of unique primary identifiers: "+uniquePrimaryIdsCount+"\n" +
                    "# of synonyms: "+synonymsCount+"\n" +
                    "# of unique synonyms: "+(synonymToSynonymsMap.size()-uniquePrimaryIdsCount)+"\n" +
                    "# of rejected synonyms with same primary which are case insensitive identical: "+rejectedSynonymsWithSamePrimaryAndCaseInsensitiveIdentical+"\n" +
                    "# gene synonyms which were duplicate with previous primary synonyms and were not added: "+rejectedSynonymBecauseAlreadyExistsAsPrimaryCount+ "\n" +
                    "# gene synonyms which were duplicate with later found primary synonyms and were dropped: "+removedPreviousSynonymBecauseLaterAddedAsPrimaryCount+ "\n" +
                    "# unique gene synonyms which were ambiguous: "+ambiguousSynonyms.size() + "\n" +
                    "# gene synonyms which were ambiguous (mapped to more than primary) and removed: "+removeBecauseSynonymMappedToMultiplePrimaryIds + "\n"
            );

            //#########################################################################################################
            //this part reads the entire geneList and merges gene synonyms for each primary ID
            //#########################################################################################################
            for( final File geneListFile: geneListFiles ) {
                Print.println( "Processing "+geneListFile.getName() );
                final FileReader geneIDsIn = new FileReader( geneListFile );
                // The reader from the synonym phase is reused and pointed at the geneList file.
                lineReader = new LineNumberReader( geneIDsIn );
                line = null;
                //we are expecting tab or other whitespace separated file where the second column contains the gene/sequence number
                final SortedMap<String,Integer> synonymGeneNumberMap = new TreeMap<String,Integer>( MiscUtils.caseInsensitiveStringComparator );
                //geneNumberSynonymsMap's list of synonyms always puts the primary/first synonym listed in the geneList file as the first entry in the list
                final SortedMap<Integer,List<String>> geneNumberSynonymsMap = new TreeMap<Integer,List<String>>();
                // overMappedSynonym counts the synonyms rejected because they were already
                // assigned to another gene number.
                int overMappedSynonym = 0;
                int failedSynonymLookupCtr = 0;
                final Set<Integer> geneNumbersWithRemappingErrors = new TreeSet<Integer>();
                while((line=lineReader.readLine())!=null) {
                    line = line.trim();
                    // Blank lines are skipped silently, while lines that do not match the pattern
                    // are reported and skipped.
                    if ( line.length()==0 ) {
                        continue;
                    }
                    final Matcher matcher = synonymAndGeneNumberPattern.matcher( line );
                    if ( !matcher.matches() ) {
                        Print.println( "Problem parsing line "+lineReader.getLineNumber()+" from geneList file '"+geneListFile.getName()+"'. Line: "+line );
                        continue;
                    }
                    final String keySynonym = matcher.group( 1 );
                    // The pattern allows only digits here, but a value too large for an int still
                    // throws NumberFormatException.
                    final Integer geneNumber = Integer.parseInt( matcher.group( 2 ) );
                    // Only the first line for each gene number is kept, and the names on later
                    // lines for that number are not written out again.
                    if ( geneNumberSynonymsMap.containsKey( geneNumber ) ) {
                        //only the first line per gene number is kept as its primary ID
                        continue;
                    }
                    final List<String> synonyms = new ArrayList<String>();
                    synonyms.add( keySynonym );
                    geneNumberSynonymsMap.put( geneNumber, synonyms );
                    // If the same name starts lines for two gene numbers, this put replaces the
                    // stored number with the later one.
                    synonymGeneNumberMap.put( keySynonym, geneNumber );
                }
                lineReader.close();
                // Gene numbers are visited in ascending order, so in a conflict the lower-numbered
                // gene has already claimed the synonym.
                for( Map.Entry<Integer,List<String>> entry: geneNumberSynonymsMap.entrySet() ) {
                    final Integer geneNumber = entry.getKey();
                    final List<String> synonyms = entry.getValue();
                    final String keySynonym = synonyms.get( 0 );
                    // The geneList's own first name is looked up ignoring case, which returns the
                    // whole group, including that name itself.
                    final List<String> synonymList = synonymToSynonymsMap.get( keySynonym );
                    if ( synonymList!=null ) {
                        for( String matchingSynonym: synonymList ) {
                            boolean synonymAlreadyInList = false;
                            for( String synonym: synonyms ) {
                                // This check ignores case, so a synonym that differs only in case
                                // from an entry already listed is not added again.
                                if ( synonym.equalsIgnoreCase( matchingSynonym ) ) {
                                    synonymAlreadyInList = true; // same or at least case-insensitive identical
                                    break;
                                }
                            }
                            if ( !synonymAlreadyInList ) {
                                // The synonym already belongs to a gene number, either from the
                                // geneList file or from an earlier pass of this loop, so it is not
                                // added here.
                                if ( synonymGeneNumberMap.containsKey( matchingSynonym ) ) {
                                    final Integer previousGeneNumber = synonymGeneNumberMap.get( matchingSynonym );
                                    final List<String> previousGeneNumberSynonyms = geneNumberSynonymsMap.get( previousGeneNumber );

                                    //now take care of the remap error, where existing synonym mapped to 1 gene is mapped to a second gene
                                    geneNumbersWithRemappingErrors.add( previousGeneNumber );
                                    // Both gene numbers are recorded, and only the distinct
                                    // numbers are counted in the summary.
                                    geneNumbersWithRemappingErrors.add( geneNumber );
                                    Print.println( ++overMappedSynonym+": Synonym mapped to more than one gene! For keySynonym '"+keySynonym+"' synonym '"+matchingSynonym+
                                                   "' already assigned to gene number "+previousGeneNumber+" along with "+previousGeneNumberSynonyms.toString()+
                                                   " and now found again being assigned to "+geneNumber+" along with "+synonyms.toString()+
                                                   "\n'"+matchingSynonym+"' will NOT be added as a synonym for '"+keySynonym+"'." );
                                    // indexOf and remove match case exactly, and a match at index
                                    // 0 is that gene's primary and is kept; the map still points
                                    // the synonym at previousGeneNumber, so any later gene
                                    // claiming it also conflicts.
                                    if ( previousGeneNumberSynonyms.indexOf( matchingSynonym )>0 ) { 
                                        //a synonym at the first position is the primary ID of its record and stays
                                        previousGeneNumberSynonyms.remove( matchingSynonym );
                                    }
                                    
                                }
                                else {
                                    if ( matchingSynonym.equalsIgnoreCase( keySynonym ) ) {
                                        synonyms.add( 0, matchingSynonym ); //preserve case of original synonym, we are currently parsing a primary ID
                                    }
                                    else {
                                        synonyms.add( matchingSynonym );
                                    }
                                    // This records which gene claimed the synonym, so that a later
                                    // gene with the same synonym is seen as a conflict.
                                    synonymGeneNumberMap.put( matchingSynonym, geneNumber );
                                }
                            }
                        }
                    }
                    else {
                        //no synonyms found for this entry
                        failedSynonymLookupCtr++;
                    }
                }
                // The count of discarded names is the group keys from the synonym file minus the
                // names finally assigned to some gene number.
                Print.println( "Finished pre-processing and sanity checking existing geneList file: "+geneListFile.getName()+ ".\n" +
                               "Found "+synonymGeneNumberMap.size()+" synonyms distributed among "+(geneNumberSynonymsMap.size()-failedSynonymLookupCtr)+" genes plus "+failedSynonymLookupCtr+" other genes without any synonyms.\n" +
                               "There were a total of "+synonymToSynonymsMap.size()+" gene names available from synonym file which means "+(synonymToSynonymsMap.size()-synonymGeneNumberMap.size())+" synonyms were discarded\n"+
                               "Synonyms were mapped to more than one gene across "+geneNumbersWithRemappingErrors.size()+" genes with "+overMappedSynonym+" synonyms.\nThese "
                               +overMappedSynonym+" ambiguous synonyms were not added to the geneList file."
                        );

                //now write it out with a tab delimiter
                final File newFile = new File( geneListFile.getParent(), geneListFile.getName()+".new" );
                // The output is written next to the input, with one "synonym<TAB>geneNumber" line
                // per name, genes in ascending order and each gene's primary first.
                FileWriter geneIDsOut = new FileWriter( newFile );
                for( final Map.Entry<Integer,List<String>> entry: geneNumberSynonymsMap.entrySet() ) {
                    final int geneNumber = entry.getKey();
                    final List<String> synonyms = entry.getValue();
                    for( String synonym: synonyms ) {
                        geneIDsOut.write( synonym+"\t"+geneNumber+"\n" );
                    }
                }
                geneIDsOut.close();


                // The original's full path is captured before the rename so that the new file can
                // be moved to exactly that spot.
                final File currentFile = new File( geneListFile.getCanonicalPath() );
                final File backupFile = new File( geneListFile.getParent(), geneListFile.getName()+".old" );
                // An old backup is deleted first, because File.renameTo can fail when the target
                // already exists on some platforms.
                if (backupFile.exists()) {
                    backupFile.delete();
                }

                // The original is moved to ".old" before ".new" takes its name; if the second
                // rename fails, the data is left in the ".old" file.
                boolean success = geneListFile.renameTo( backupFile );
                if ( !success ) {
                    throw new RuntimeException( "renaming "+geneListFile.getCanonicalPath()+" to "+backupFile.getCanonicalPath()+ " failed!" );
                }
                success = newFile.renameTo( currentFile );
                if ( !success ) {
                    throw new RuntimeException( "renaming "+newFile.getCanonicalPath()+" to "+currentFile.getCanonicalPath()+ " failed!" );
                }

                //run the post check
                SynonymChecker.main( new String[]{ genusAndSpecies } );
            }

            // After this message the loop moves on to the next matching synonym file, which builds
            // a new map of its own.
            Print.println( "\n-------------------------------------------------------------------\nFinished with file '"+synonymFile.getName()+"'\n===================================================================\n" );
        }
    }

}
