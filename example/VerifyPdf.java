/*
 * Verifies each PDF path given on the command line, printing the path with OK, or with the
 * exception message when reading or verification fails.
 */
import java.nio.file.Files;
import java.nio.file.Paths;

import z1.pdf.verify.PdfVerifyUtils;

public class VerifyPdf {

    public static void main(String[] args) {
        for (String file : args) {
            try {
                PdfVerifyUtils.verify(Files.readAllBytes(Paths.get(file)));
                System.out.println(file + " OK");
            } catch (Exception e) {
                System.out.println(file + " " + e.getMessage());
            }
        }
    }
}
