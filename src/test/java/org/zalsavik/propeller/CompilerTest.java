/*
 * Compiles small sources with the project's Compiler and reads back the longs it produced. It
 * checks how labels, expressions, res, sections and includes become values, and how errors are
 * reported with their line. compile writes each source to a fresh temporary file and passes the
 * .bin and .lst paths beside it. The checks then read the code, error code and error string from
 * the Compiler object.
 */
package org.zalsavik.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * COG labels resolve to long addresses, and an error reports its line.
 */
public class CompilerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File src;

    /**
     * Constructing the Compiler compiles at once; src is kept so a test can open the listing
     * beside it.
     */
    private Compiler compile(String source) throws IOException {
        src = folder.newFile();
        try (Writer w = new FileWriter(src)) {
            w.write(source);
        }
        return new Compiler(src.getPath(), src.getPath() + ".bin", src.getPath() + ".lst");
    }

    @Test
    public void cogLabelsEncodeAsLongAddresses() throws IOException {
        Compiler c = compile("DAT\n"
                + "entry   mov     dira, #1\n"
                + "loop    xor     outa, #1\n"
                + "        add     count, #1\n"
                + "        djnz    n, #loop\n"
                + "        jmp     #entry\n"
                + "count   long    0\n"
                + "n       long    3\n");
        assertEquals(c.getErrorString(), 0, c.getErrorCode());
        long[] code = c.getCompiledCode();
        // The destination is bits 9 to 17 and the source bits 0 to 8: count is long 5, n is long
        // 6, loop is long 1, dira is register 0x1f6 and entry is long 0.
        assertEquals(5, (code[2] >> 9) & 0x1ff);
        assertEquals(6, (code[3] >> 9) & 0x1ff);
        assertEquals(1, code[3] & 0x1ff);
        assertEquals(0x1f6, (code[0] >> 9) & 0x1ff);
        assertEquals(0, code[4] & 0x1ff);
    }

    @Test
    public void hubLabelsKeepTheirByteAddress() throws IOException {
        Compiler c = compile("        long    0\n"
                + "data    long    7\n"
                + "        long    data\n");
        assertEquals(c.getErrorString(), 0, c.getErrorCode());
        // Without DAT a label keeps its byte address: data is the second long, at byte 4.
        assertEquals(4, c.getCompiledCode()[2]);
    }

    @Test
    public void anErrorReportsItsLine() throws IOException {
        Compiler c = compile("DAT\n"
                + "entry   mov     dira, #1\n"
                + "        jmp     #nowhere\n");
        assertEquals(3, c.getErrorLine());
        assertEquals("Line 3: Symbol not found(nowhere)", c.getErrorString());
        String listing = new String(Files.readAllBytes(new File(src.getPath() + ".lst").toPath()));
        // The same message also goes into the listing file.
        assertTrue(listing, listing.contains("Line 3: Symbol not found(nowhere)"));
    }

    @Test
    public void expressionsNegateMultiplyThenDivideAndReportTheirErrors() throws IOException {
        Compiler c = compile("        long    -7\n"
                + "        long    6*4/8\n"
                + "        long    2*-3+1\n");
        assertEquals(c.getErrorString(), 0, c.getErrorCode());
        long[] code = c.getCompiledCode();
        // 6*4/8 is worked left to right as 24/8 = 3, and 2*-3+1 binds the minus to 3 and
        // multiplies before adding, giving -5.
        assertEquals(0xfffffff9L, code[0] & 0xffffffffL);
        assertEquals(3, code[1]);
        assertEquals(-5, (int) code[2]);
        c = compile("        long    1\n        long    1+\n");
        assertEquals("Line 2: Syntax error in expression", c.getErrorString());
    }

    @Test
    public void resReservesItsLongsAndAnLMMSectionCountsFromItsStart() throws IOException {
        Compiler c = compile("DAT\n"
                + "entry   jmp     #after\n"
                + "        res     2\n"
                + "after   long    7\n"
                + "        .section LMM, code\n"
                + "lab     long    5\n"
                + "        long    lab\n");
        assertEquals(c.getErrorString(), 0, c.getErrorCode());
        long[] code = c.getCompiledCode();
        // res 2 takes longs 1 and 2, so after is long 3; in the LMM section lab counts from the
        // section's start, so long lab stores 0.
        assertEquals(3, code[0] & 0x1ff);
        assertEquals(7, code[3]);
        assertEquals(0, code[5]);
    }

    @Test
    public void anIncludedFileAddsItsCodeAndItsErrors() throws IOException {
        File inc = folder.newFile();
        Files.write(inc.toPath(), "        long    1\n        long    2\n".getBytes());
        Compiler c = compile("        .include " + inc.getPath() + "\n        long    3\n");
        assertEquals(c.getErrorString(), 0, c.getErrorCode());
        // The included longs 1 and 2 come first, so 3 is at index 2.
        assertEquals(3, c.getCompiledCode()[2]);
        Files.write(inc.toPath(), "x       long    1\nx       long    2\n".getBytes());
        c = compile("        .include " + inc.getPath() + "\n        long    3\n");
        // The duplicate symbol is reported with its line inside the included file.
        assertEquals("Line 2: Duplicated symbol(x)", c.getErrorString());
    }
}
