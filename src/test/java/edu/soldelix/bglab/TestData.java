package edu.soldelix.bglab;

import edu.soldelix.bglab.io.OrganismLoader;
import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.search.SuffixArrayMotifFinder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

/**
 * One data set for all tests, under a temporary root: 80 random genes of 100 bases, AP1's motif
 * planted in genes 1-10 and CCG's in genes 11-20, loaded by OrganismLoader.
 */
public class TestData {

	public static final String ORGANISM = "Testus_organismus_fixed100";
	public static final String AP1 = "tgactcag";
	public static final String CCG = "ccgcggaa";
	public static final File ROOT;

	static {
		try {
			ROOT = Files.createTempDirectory("scope").toFile();
			GlobalParams.setRoot(ROOT.getPath());
			for (String dir : new String[] { "FASTA/genomes", "data/params", "data/genomes", "data/geneLists",
					"data/motifLists", "data/objs" })
				new File(ROOT, dir).mkdirs();
			Files.copy(new File("data/params/default.param").toPath(), new File(ROOT, "data/params/default.param").toPath());
			Random random = new Random(7);
			StringBuilder fasta = new StringBuilder(), group = new StringBuilder();
			StringBuilder regulons = new StringBuilder();
			for (int i = 1; i <= 80; i++) {
				StringBuilder gene = new StringBuilder();
				for (int j = 0; j < 100; j++)
					gene.append("acgt".charAt(random.nextInt(4)));
				String planted = i <= 10 ? AP1 : i <= 20 ? CCG : null;
				if (planted != null) {
					int p = 10 + random.nextInt(70);
					gene.replace(p, p + planted.length(), planted);
					regulons.append(i <= 10 ? "AP1" : "CCG").append("\tG").append(i).append('\n');
				}
				fasta.append(">G").append(i).append(", syn").append(i).append(" gene\n").append(gene).append('\n');
				if (i <= 10)
					group.append(">G").append(i).append('\n').append(gene).append('\n');
			}
			write("FASTA/genomes/" + ORGANISM + ".fasta", fasta.toString());
			write("ap1.fasta", group.toString());
			OrganismLoader.main(new String[] { "Testus.*" });
			write("data/geneLists/" + ORGANISM + "_regulons.txt", regulons.toString());
			write("data/motifLists/" + ORGANISM + "_regulon_motifs.txt", "AP1\t" + AP1 + ",R\nCCG\t" + CCG + ",R\n");
			write("data/geneLists/keys.txt", "AP1\nCCG\n");
			// MLDriver's scorers read the organism's other sequence sets and motif.core.file.
			for (String set : new String[] { "up800Sequences", "entire_genome", "mRNASequences", "down500Sequences" })
				write("data/genomes/" + ORGANISM + "_" + set + ".raw", String.join("\n", lines("data/genomes/" + ORGANISM + "_upstreamSequences.raw")));
			write("data/params/ml.param", "motif.core.file = cores.txt\n");
			write("data/motifLists/cores.txt", "AP1\ttgactc,R\nCCG\tccgcgg,R\n");
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Writes a file under the root. */
	public static File write(String path, String text) throws IOException {
		File file = new File(ROOT, path);
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	/** @return the lines of a file under the root */
	public static List<String> lines(String path) throws IOException {
		return Files.readAllLines(new File(ROOT, path).toPath());
	}

	/**
	 * @param resultLine a result line, "SCORE;motif,R"
	 * @param planted
	 * @return whether the line's motif matches the planted site on either strand
	 */
	public static boolean matches(String resultLine, String planted) {
		Motif m = Motif.parseMotif(resultLine.substring(resultLine.indexOf(';') + 1), Alphabet.FULL);
		return new SuffixArrayMotifFinder(planted + "$", 0).count(m.setFlag(true)) > 0;
	}
}
