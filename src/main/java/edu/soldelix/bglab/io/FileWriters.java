/*
 * Static helpers that write an object's toString text to a file, either replacing the file or
 * appending to it. The array and primitive overloads all lead to the Object[] writer, so they
 * share one layout. Progress logging depends on the static progressFile: it stays off until
 * setProgressFile names a file, and each entry is stamped with CGIScope.globalTimer's elapsed
 * time.
 */
package edu.soldelix.bglab.io;

import edu.soldelix.bglab.beam.CGIScope;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileWriters {
    private static String progressFile = null;

    public static void appendToFile(Object o, String filePath) throws IOException{
        // The file is opened in append mode, so earlier content stays.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(new File(filePath),true))) {
            writer.write(o.toString());
        }
    }
    
    public static void appendToProgressFile(Object o) {
        if (o != null && useProgressFile()) {
            try {
                // An IOException is printed instead of thrown, so a failed progress write does not
                // reach the caller.
                appendToFile(CGIScope.globalTimer.getElapsedTime() + ": " + o.toString() + "\n", progressFile);
            } catch (IOException e) {
                e.printStackTrace(System.err);
            }
        }
    }
    
    public static void setProgressFile(String s) {
        progressFile = s;
        // Deleting the old file means the log starts empty, and the first append creates it again.
        new File(s).delete();
    }

    public static boolean useProgressFile() {
        return progressFile != null;
    }
    
    public static void writeFile(double[] doubles, String filePath)throws IOException{
        // The values are boxed so that they reuse the Object[] line layout.
        Double[] doubleArr= new Double[doubles.length];
        for(int i=0;i<doubles.length;++i){
            doubleArr[i]=doubles[i];
        }
        writeFile(doubleArr, filePath);		
    }

    public static void writeFile(int[] ints, String s)throws IOException{
        Integer[] integers= new Integer[ints.length];
        for(int i=0;i<ints.length;++i){
            integers[i]=ints[i];
        }
        writeFile(integers, s);			
    }
    
    /**	Writes the object array to file. Each different object is written to a new line.*/
    public static void writeFile(Object[] arr,String filePath)throws IOException{
        writeFile(arr,filePath,"");
    }
    
    
    /**	writes o.toString() to file.*/
    public static void writeFile(Object o,String filePath)throws IOException{
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(new File(filePath)))) {
            writer.write(o.toString());
        }
    }

    
    /**	Writes the object array to file, each object on a new line, followed by the suffix.*/
    public static void writeFile(Object[] arr,String filePath,String sfx)throws IOException{
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(new File(filePath)))) {
                for(Object element : arr){
                    writer.write(element+"\n");
                }
                // For example, {1, 2} with suffix "" writes "1\n2\n\n\n": one line per element,
                // then a blank line, the suffix and a newline.
                writer.write("\n"+sfx+"\n");
            }
    }
}
