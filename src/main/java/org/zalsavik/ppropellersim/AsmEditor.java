/*
 * A bold monospaced text area for assembly source. It returns its text one line at a time and
 * selects a line by its zero-based index.
 */
package org.zalsavik.ppropellersim;

import java.awt.Font;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

public class AsmEditor extends JTextArea {
    public AsmEditor() {
        setFont(new Font("Monospaced",Font.BOLD, 12));
        setDragEnabled(true);
    }
    public void loadCode(String source) {
    }
    public String[] getCode() {
        int linecounter=getLineCount(),i;
        int y;
        String ml[]=new String[linecounter];
        for (i=0;i<linecounter;i++) 
        try {
            // Each entry runs from a line's start offset to its end offset, so every line except
            // the last keeps its trailing newline. An offset lookup that fails gives an empty
            // entry.
            y=getLineStartOffset(i);
            ml[i]=getText(y, getLineEndOffset(i)-y);
        } catch (BadLocationException e) {
            ml[i]="";
        }
        return ml;
    }
    public void selectLine(int line) {
        if (line>getLineCount()) {
            return;
        }
        try {
            setCaretPosition(getLineStartOffset(line));
            moveCaretPosition(getLineEndOffset(line));
        } catch (BadLocationException e) {}
    }
}
