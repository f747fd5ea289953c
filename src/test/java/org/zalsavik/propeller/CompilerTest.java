package org.zalsavik.propeller;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * COG labels resolve to long addresses, and an error reports its line.
 */
public class CompilerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Compiler compile(String source) throws IOException {
        File src = folder.newFile();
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
        assertEquals(4, c.getCompiledCode()[2]);
    }

    @Test
    public void anErrorReportsItsLine() throws IOException {
        Compiler c = compile("DAT\n"
                + "entry   mov     dira, #1\n"
                + "        jmp     #nowhere\n");
        assertEquals(3, c.getErrorLine());
        assertEquals("Line 3: Symbol not found(nowhere)", c.getErrorString());
    }
}
