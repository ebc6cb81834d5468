/*
 * Reads a GFF3 file into memory and writes one genome, its contigs or chromosomes, and their genes
 * into SQL tables. The constructor fills option holders from the command line or from an args
 * file. parse fills three sorted maps keyed by feature ID, and store reads those maps to issue the
 * inserts, so parse must run first. Chromosome and contig feature lines must come before the
 * matching ">" sequence section, because a sequence is kept only when its ID is already in the
 * chromosome map. Genes are tied to a chromosome by matching their seqid to the chromosome's ID.
 */
package edu.soldelix.bglab.dataImportPreparation;

import argparser.ArgParser;
import argparser.BooleanHolder;
import argparser.StringHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nix.util.bio.parsers.gff.GFF3Feature;

/**
 * GffToSql parses a gff3 file and stores it into a database. Specifically, Genome, Gene and Chromosome tables are populated.
 * Notes: 
 * 1. This class skips # lines and uses > tags to match sequences to the chromosomes read from the feature lines.
 * 
 */
public class GffToSql {

    // matches a string that ends in digits; group 1 is the trailing number
    private static final Pattern endOfStringNumber = Pattern.compile("^[^0-9]*([0-9]+)$");

    /**
     * Runs parse before store, so the counts printed here are exactly what store will write; a
     * file that fails to parse is not stored, and the process exits with status 1.
     */
    public static void main(String[] args) throws IOException {
        // The constructor exits with status 1 whenever it collects an argument error, so reaching
        // parse means none was found.
        GffToSql processor = new GffToSql(args);
        if (!processor.parse())
            System.exit(1);
        // The sequence count can be lower than the chromosome count when some chromosomes have no
        // ">" section in the file.
        System.out.println("Read in file: " + processor.fileName.value 
           + ". # chromosomes: " + processor.chromosomes.size() 
           + " # sequences: " + processor.chromosomeSequences.size() 
           + " # genes: " + processor.genes.size());
        // store wraps any database failure in a RuntimeException, which then ends main.
        processor.store();    
    }
    
    private final StringHolder argsFile = new StringHolder("");
    /**
     * Holds contig and chromosome features by GFF ID. The sorted order fixes the order of
     * Chromosome inserts and so the fallback index in store.
     */
    private final SortedMap<String, GFF3Feature> chromosomes = new TreeMap<String, GFF3Feature>();
    /**
     * Holds joined sequence lines keyed by the header text after ">". Entries exist only for IDs
     * already present in chromosomes when the header was read.
     */
    private final SortedMap<String, String> chromosomeSequences = new TreeMap<String, String>();
    private final StringHolder dbUrl = new StringHolder();
    private final BooleanHolder debug = new BooleanHolder();
    private final StringHolder fileName = new StringHolder();
    /**
     * Holds gene features by ID. A repeated ID keeps the last feature read.
     */
    private final SortedMap<String, GFF3Feature> genes = new TreeMap<String, GFF3Feature>();
    /**
     * These two options start as empty strings, so they may be left off the command line.
     */
    private final StringHolder genomeComment = new StringHolder("");
    private final StringHolder genomeDate = new StringHolder("");
    private final StringHolder genus = new StringHolder();
    private final StringHolder password = new StringHolder();
    private final StringHolder species = new StringHolder();
    private final StringHolder strain = new StringHolder();
    private final StringHolder userName = new StringHolder();

    /**
     * Options are matched twice. The first pass learns whether -args names a file of arguments,
     * and the second runs over the final list. Every problem is added to errorMessage, which
     * prints help and exits at the end.
     */
    public GffToSql(String args[]) throws IOException {
        String errorMessage = "";
        ArgParser parser = new ArgParser("GffToSql parses a gff3 file and stores it into db");
        parser.addOption("-args %s #file containing other arguments", argsFile);
        parser.addOption("-db %s #db url (e.g. jdbc:mysql://dbhost.example/SCOPEGenome)", dbUrl);
        parser.addOption("-u,-username %s #db username", userName);
            parser.addOption("-p,-password %s #db db password", password);
        parser.addOption("-genus %s #genus name", genus);
        parser.addOption("-species %s #species", species);
        parser.addOption("-strain %s #name of the strain", strain);
        parser.addOption("-file %s #path to the gff3 file", fileName);
        parser.addOption("-genomeDate %s #YYYY-MM-DD format date", genomeDate);
        parser.addOption("-genomeComment %s #comment -- possibly url of data source", genomeComment);
        
        String[] unmatched = parser.matchAllArgs(args, 0, ArgParser.EXIT_ON_ERROR);
        
        if (argsFile.value.length() > 0) {
            // -args and its path make two tokens, so any other token next to them is rejected.
            if (args.length != 2) {
                throw new IllegalArgumentException("args file was passed in -- no further arguments expected on command line");
            }
            // replace the command line with the arguments read from the args file
            args = ArgParser.prependArgs(new File(argsFile.value), new String[]{});
        }

        // check to see if parsing with the argument file results in an adequate arg list
        if (args.length < 18) {
            // The nine options other than -args, each followed by its value, make 18 tokens, so a
            // shorter list cannot hold them all. The error is only recorded here and reported
            // below.
            System.err.println(parser.getHelpMessage());
            errorMessage += "Additional arguments expected on command line.\n";
        }
        
        // Matching again stores options that were read from an args file into the holders.
        unmatched = parser.matchAllArgs(args, 0, ArgParser.EXIT_ON_ERROR);
        
        // Each leftover token, such as a misspelt option, adds its own line to the message.
        if ((unmatched != null) && (unmatched.length > 0)) {
            StringBuilder sb = new StringBuilder();
            System.err.println(parser.getHelpMessage());
            for (String element : unmatched) {
                sb.append("Argument '" + element + "' was not understood.\n");
            }
            errorMessage += sb.toString();
        }     
        
        // Prints every collected message together with the arguments, then exits, so a constructor
        // that returns had no errors.
        if (errorMessage.length() > 0) {
            // hide the db password before echoing the arguments
            String[] shownArgs = args.clone();
            // The loop stops one short of the end because the value follows the flag. For example,
            // [-p, secret] is shown as [-p, ****].
            for (int i = 0; i + 1 < shownArgs.length; i++) {
                if ("-p".equals(shownArgs[i]) || "-password".equals(shownArgs[i])) {
                    shownArgs[i + 1] = "****";
                }
            }
            System.err.println(errorMessage + " Passed in args: " + Arrays.toString(shownArgs));
            System.err.println(parser.getHelpMessage());
            System.exit(1);
        }
    }

    /*
     * >chromosome
     * sequence here
     * ...
     */
    public boolean parse() {
        // Returns false when opening the file or handling any line throws. Features read before
        // the failure stay in the maps.
        BufferedReader file = null;
        boolean isOkay = true;
        try {
            file = new BufferedReader(new FileReader(fileName.value));

            //ignore first line (e.g. ##gff-version 3)
            String line = file.readLine();
            // Lines starting with # are skipped wherever they occur, not only at the top.
            while ((line = file.readLine()) != null) {
                if (line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith(">")) {
                    // The ID is the whole header text after ">". So ">chr1 desc" gives "chr1
                    // desc", which does not match a chromosome with ID "chr1".
                    String id = line.substring(1);
                    // check if we want this chromosome -- we only store non-null entries
                    GFF3Feature feature = chromosomes.get(id);
                    StringBuilder sb = null;
                    if (feature != null) {
                        sb = new StringBuilder();
                    }
                    // collect sequence lines up to the next header or the end of the file
                    while (true) {
                        // The mark is set before each read. When the line read is the next header,
                        // reset returns to it and the outer loop reads it again.
                        file.mark(100);
                        line = file.readLine();
                        if (line == null || line.startsWith(">")) {
                            break;
                        }
                        if (sb != null) {
                            sb.append(line);
                        }
                    }
                    if (sb != null) {
                        chromosomeSequences.put(id, sb.toString());
                    }
                    
                    // go back to the start of the next header
                    file.reset();
                    // Sequence sections are not passed to the feature parser below.
                    continue;
                }
                // Every other non-# line is treated as a feature line. If GFF3Feature throws here,
                // the catch below ends the whole parse.
                GFF3Feature feature = new GFF3Feature(line);
                String id = feature.getId();
                // Contig and chromosome features both become Chromosome rows, while other feature
                // types are not kept.
                if (feature.getType().equals("contig") ||
                      feature.getType().equals("chromosome")) {
                    chromosomes.put(id, feature);
                } else if (feature.getType().equals("gene")) {
                    genes.put(id, feature);
                }
            }
        } catch (Exception ex) {
            System.err.println("Caught exception: " + ex.toString());
            isOkay = false;
        } finally {
            if (file != null) {
                try {
                    file.close();                    
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return isOkay;
    }
    
    /**
     * Replaces the Genome row for this genus, species, strain and date. It then inserts one
     * Chromosome row per map entry and one Gene row per gene on it, using each insert's generated
     * key to link the next level.
     */
    private void store() {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        String sqlString = null;
        try {
            // Loads the MySQL JDBC driver so that DriverManager can handle the db URL.
            Class.forName("com.mysql.jdbc.Driver").newInstance(); 
            conn = DriverManager.getConnection(dbUrl.value, userName.value, password.value);
            System.out.println("Database connection established");

            // delete existing genome data
            sqlString = "DELETE FROM Genome WHERE Genus=?" +
                    " AND Species=?" +
                    " AND Strain=?" +
                    " AND Date=?";            
            // Deleting the matching rows first means rerunning the import for the same genome and
            // date leaves a single Genome row.
            stmt = conn.prepareStatement(sqlString);
            // String.valueOf turns an option left unset (null) into the text "null".
            stmt.setString(1, String.valueOf(genus.value));
            stmt.setString(2, String.valueOf(species.value));
            stmt.setString(3, String.valueOf(strain.value));
            stmt.setString(4, String.valueOf(genomeDate.value));
            stmt.executeUpdate();
            stmt.close();                    
     
            // create the genome row
            sqlString = "INSERT INTO Genome SET Genus=?" +
                    ", Species=?" +
                    ", Strain=?" +
                    ", Date=?" + 
                    ", Comment=?";
            // Asks for generated keys so the new GenomeID can be read back for the Chromosome
            // rows.
            stmt = conn.prepareStatement(sqlString, Statement.RETURN_GENERATED_KEYS);
            stmt.setString(1, String.valueOf(genus.value));
            stmt.setString(2, String.valueOf(species.value));
            stmt.setString(3, String.valueOf(strain.value));
            stmt.setString(4, String.valueOf(genomeDate.value));
            stmt.setString(5, String.valueOf(genomeComment.value));
            stmt.executeUpdate();

            rs = stmt.getGeneratedKeys();
            // Moves to the single generated-key row before reading column 1.
            rs.first();
            int genomeId = rs.getInt(1);  
            rs.close();
            stmt.close();                    
            System.out.println("GenomeId=" + genomeId + " sqlString=" + sqlString);

            int chromosomeNumber = 1; // in case we don't get a good chromosome number from the GFF3Feature
            for (GFF3Feature chromosomeGff3Feature : chromosomes.values()) {
                // For example, "chr12" matches and gives index 12. "chrX" and "chr2a" do not end
                // in digits, so they use the counter instead.
                Matcher matcher = endOfStringNumber.matcher(chromosomeGff3Feature.getId());
                String chromosomeIndex = null;
                if (matcher.matches()) {
                    chromosomeIndex = matcher.group(1);
                } else {
                    // The counter rises for every chromosome, not only for these, so it equals the
                    // 1-based position in sorted ID order.
                    chromosomeIndex = String.valueOf(chromosomeNumber);
                }

                // Circular is 0 only when the topology is exactly "linear". Any other topology, or
                // none at all, gives 1.
                sqlString = "INSERT INTO Chromosome SET GenomeID=" + genomeId + "" +
                    ", Chromosome.Index=" + chromosomeIndex + "" +
                    ", Circular=" + ("linear".equals(chromosomeGff3Feature.getTopology()) ? 0 : 1) + "" +
                    ", Sequence=?";
                // create the chromosome
                stmt = conn.prepareStatement(sqlString, Statement.RETURN_GENERATED_KEYS);
                // A chromosome with no collected sequence has no map entry, so String.valueOf
                // stores the text "null".
                stmt.setString(1, String.valueOf(chromosomeSequences.get(chromosomeGff3Feature.getId())));
                stmt.executeUpdate();
                rs = stmt.getGeneratedKeys();
                rs.first();
                int chromosomeId = rs.getInt(1);
                rs.close();
                stmt.close();                    
                chromosomeNumber += 1;            
                System.out.println("Created chromosome. sqlString=" + sqlString);
                // now we need to find the genes for this chromosome    
                for (GFF3Feature geneGff3Feature : genes.values()) {
                    // Every gene is checked against each chromosome. A gene whose seqid names no
                    // stored chromosome is never inserted.
                    if (geneGff3Feature.getSeqId().equals(chromosomeGff3Feature.getId())) {
                        // create the gene
                        sqlString = "INSERT INTO Gene SET ChromosomeID='" + chromosomeId + "'" +
                                ", Name=?" +
                                ", Start='" + geneGff3Feature.getStart() + "'" +
                                ", Stop='" + geneGff3Feature.getEnd() + "'" +
                                ", Revcomp='" + (geneGff3Feature.getStrand().equals("+") ? "0" : "1") + "'";
                        // Revcomp is 0 only for strand "+", so "-" or "." gives 1. Start and Stop
                        // are copied from the feature as they are.
                        stmt = conn.prepareStatement(sqlString);
                        stmt.setString(1, String.valueOf(geneGff3Feature.getName()));
                        stmt.executeUpdate();
                        stmt.close();  

                        System.out.println("Created gene. usedMemory=" + Runtime.getRuntime().freeMemory()/(1024*1024) + "mb sqlString=" + sqlString);
                    }
                }
            }
        } catch (Exception e) {
            // The last statement text built is attached to the error, pointing to the insert that
            // failed.
            throw new RuntimeException("Caught an exception after sqlString: " + (sqlString != null ? " sqlString=" + sqlString : ""), e);
        } finally {
            // Closing an already-closed JDBC object has no effect, so these calls also cover
            // objects closed on the normal path.
            try {
                if (rs != null) {
                    rs.close();
                    System.out.println("ResultSet closed");
                }
                if (stmt != null) {
                    stmt.close();
                    System.out.println("Statement closed");
                }
                if (conn != null) {
                    conn.close();
                    System.out.println("Database connection terminated");
                }
            } catch (Exception e) { /*ignore close errors*/ }
        }               
    }
}
