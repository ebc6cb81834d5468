/*
 * Loads a small GFF3 genome into the genome database twice, then checks the stored rows. The
 * reload must replace the first load, leaving one Genome row, two chromosomes and three genes. No
 * chromosome may point at a genome that no longer exists. rows() turns each query result into
 * strings, so every check is a plain list comparison.
 */
package edu.soldelix.bglab.dataImportPreparation;

import static org.junit.Assert.assertEquals;

import edu.soldelix.bglab.TestData;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * GffToSql into the SCOPEGenome database of the MariaDB that .ci/run starts.
 */
public class GffToSqlTest {

	/**
	 * Each row becomes its columns read as strings and joined by single spaces, for example "1 0
	 * acgtacgtacgtacgtacgt".
	 */
	private static List<String> rows(Connection db, String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		ResultSet rs = db.createStatement().executeQuery(sql);
		while (rs.next()) {
			StringBuilder row = new StringBuilder();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				row.append(i > 1 ? " " : "").append(rs.getString(i));
			rows.add(row.toString());
		}
		return rows;
	}

	@Test
	public void storesChromosomesAndGenesAndReplacesAReloadedGenome() throws Exception {
		// chr1's sequence spans two FASTA lines of 10 bases, which must be stored joined as 20
		// bases. g1's name "GEN%3B1" must come back decoded as "GEN;1". Only chr1 carries
		// topology=linear.
		String gff = TestData.write("genome.gff3", "##gff-version 3\n"
				+ "chr1\tsrc\tchromosome\t1\t20\t.\t.\t.\tID=chr1;topology=linear\n"
				+ "chr2\tsrc\tchromosome\t1\t12\t.\t.\t.\tID=chr2\n"
				+ "chr1\tsrc\tgene\t2\t9\t.\t+\t.\tID=g1;Name=GEN%3B1\n"
				+ "chr1\tsrc\tgene\t10\t18\t.\t-\t.\tID=g2;Name=GEN2\n"
				+ "chr2\tsrc\tgene\t3\t11\t.\t-\t.\tID=g3;Name=GEN3\n"
				+ "##FASTA\n>chr1\nacgtacgtac\ngtacgtacgt\n>chr2\nttttggggcccc\n").getPath();
		String[] args = { "-db", "jdbc:mysql://localhost/SCOPEGenome", "-u", "scope", "-p", "scope", "-genus", "Testus",
				"-species", "organismus", "-strain", "T1", "-file", gff, "-genomeDate", "2026-12-01", "-genomeComment",
				"test" };
		GffToSql.main(args);
		// The second, identical run is the reload whose replacement the assertions check.
		GffToSql.main(args);
		try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost/SCOPEGenome", "scope", "scope")) {
			String genome = "(SELECT GenomeID FROM Genome WHERE Genus = 'Testus' AND Strain = 'T1')";
			assertEquals(1, rows(db, "SELECT * FROM Genome WHERE Genus = 'Testus' AND Strain = 'T1'").size());
			// Index follows file order. chr1, marked linear, is stored with Circular 0, and chr2,
			// which has no topology, with Circular 1.
			assertEquals(List.of("1 0 acgtacgtacgtacgtacgt", "2 1 ttttggggcccc"),
					rows(db, "SELECT `Index`, Circular, Sequence FROM Chromosome WHERE GenomeID = " + genome + " ORDER BY 1"));
			// Genes on the "-" strand are stored with Revcomp 1, and the "+" gene with 0. Start
			// and Stop stay as written in the GFF.
			assertEquals(List.of("GEN2 10 18 1", "GEN3 3 11 1", "GEN;1 2 9 0"), rows(db, "SELECT Name, Start, Stop, Revcomp "
					+ "FROM Gene JOIN Chromosome USING (ChromosomeID) WHERE GenomeID = " + genome + " ORDER BY 1"));
			// The first load's chromosomes must have gone with its Genome row.
			assertEquals(List.of("0"), rows(db, "SELECT COUNT(*) FROM Chromosome WHERE GenomeID NOT IN (SELECT GenomeID FROM Genome)"));
		}
	}
}
